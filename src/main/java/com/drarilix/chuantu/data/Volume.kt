/*
 * One volume of a book's table of contents.
 */
package com.drarilix.chuantu.data

data class Volume(val title: String = "")
