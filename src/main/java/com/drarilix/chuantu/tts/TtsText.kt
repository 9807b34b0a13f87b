/*
 * Splits a paragraph into text-to-speech reading units without changing the text, and records each
 * unit's [start, end) range in the paragraph. pieces cuts after sentence-ending characters,
 * extending each cut over the END and CLOSERS characters that follow. splitLong then re-cuts any
 * block longer than MAX_LEN at a '，' or '、', and blank blocks are dropped last, so the ranges can
 * have gaps.
 */
package com.drarilix.chuantu.tts

/**
 * TTS 朗读用的「朗读单元」切分。
 *
 *  - 按句末标点分块（。！？… !? ；; 等），紧随的闭合符并入当前块；
 *  - 过长的块再按逗号/顿号切分。
 *
 * 只计算分块区间，正文不改动。
 */
object TtsText {

    /** 自然句末（命中即切块，连着的多个句末字符并入同一块，如 "?!" "…。"）。 */
    private val END = charArrayOf('。', '！', '？', '…', '!', '?', '；', ';')

    /** 引号/括号等闭合符：紧跟句末之后时一并归入当前块，避免切出只有引号的碎块。 */
    private val CLOSERS = charArrayOf('”', '’', '」', '』', '）', ')', '"')

    /** 单个朗读单元：正文片段在源文本（段落）中的字符区间 [start, end)。 */
    data class Piece(val text: String, val start: Int, val end: Int)

    /**
     * 把一段正文按标点切成朗读单元。[Piece.text] 保留原样（含前后空白），
     * [Piece.start]/[Piece.end] 为它在 [paragraph] 中的字符区间。
     */
    fun pieces(paragraph: String): List<Piece> {
        if (paragraph.isBlank()) return emptyList()
        val out = ArrayList<Piece>()
        var begin = 0
        var i = 0
        while (i < paragraph.length) {
            val c = paragraph[i]
            if (c in END) {
                // 吞掉连续的句末字符与紧随其后的闭合符（"？」"、"…”"）。
                var j = i + 1
                // Example: in "好吗？」他说" the scan stops at '？' (index 2), and j skips past '」' to 4,
                // giving the piece "好吗？」" with range [0, 4); the next block starts at 4.
                while (j < paragraph.length &&
                    (paragraph[j] in END || paragraph[j] in CLOSERS)
                ) j++
                out.add(Piece(paragraph.substring(begin, j), begin, j))
                begin = j
                i = j
            } else {
                i++
            }
        }
        // Text after the last sentence end becomes a final piece that reaches paragraph.length,
        // and so does a whole paragraph with no sentence end.
        if (begin < paragraph.length) {
            out.add(Piece(paragraph.substring(begin), begin, paragraph.length))
        }
        // 超长块再按逗号/顿号切分，切点映射回原区间；去掉空白块。
        return out.flatMap { splitLong(it) }.filter { it.text.isNotBlank() }
    }

    /** 单块最大长度，超过时按逗号/顿号再切。 */
    private const val MAX_LEN = 90

    private fun splitLong(piece: Piece): List<Piece> {
        if (piece.text.length <= MAX_LEN) return listOf(piece)
        val out = ArrayList<Piece>()
        var localStart = 0
        while (localStart < piece.text.length) {
            var localEnd = minOf(localStart + MAX_LEN, piece.text.length)
            if (localEnd < piece.text.length) {
                val sub = piece.text
                // 往回找最近的逗号/顿号作为切点，找不到（或太靠前）就硬切。
                val soft = maxOf(
                    sub.lastIndexOf('，', localEnd),
                    sub.lastIndexOf('、', localEnd),
                )
                // lastIndexOf searches backward from localEnd inclusive, and a comma is used only
                // if it lies more than 20 chars past localStart; soft + 1 keeps the comma in this
                // chunk. Example: for length 150 with a comma at 60, the chunks are [0, 61) then
                // [61, 150).
                if (soft > localStart + 20) localEnd = soft + 1
            }
            // 防止完全不前进造成死循环。
            if (localEnd <= localStart) localEnd = minOf(localStart + MAX_LEN, piece.text.length)
            out.add(
                Piece(
                    text = piece.text.substring(localStart, localEnd),
                    start = piece.start + localStart,
                    end = piece.start + localEnd,
                )
            )
            localStart = localEnd
        }
        return out
    }

    /** 仅取各朗读单元去掉首尾空白后的文本。 */
    fun sentences(paragraph: String): List<String> =
        pieces(paragraph).map { it.text.trim() }
}
