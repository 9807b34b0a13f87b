/*
 * Holds the fixed icon, label and section-header content that the book detail, home, login, mine
 * and shelf screens pass into Material 3 slots. Each value is a composable lambda that captures
 * nothing, so it is built once when its holder object is first touched and the same instance is
 * handed over on every recomposition. The screens only read these values and never change them.
 * Colours come from the app theme, and text set to Color.Unspecified takes the colour of the
 * button or dialog around it.
 */
package com.drarilix.chuantu.ui.screens

import androidx.compose.foundation.layout.RowScope
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.size
import androidx.compose.foundation.lazy.LazyItemScope
import androidx.compose.material.icons.Icons
import androidx.compose.material.icons.automirrored.outlined.ArrowBack
import androidx.compose.material.icons.outlined.CloudSync
import androidx.compose.material.icons.outlined.Headphones
import androidx.compose.material.icons.outlined.Info
import androidx.compose.material.icons.outlined.Language
import androidx.compose.material.icons.outlined.Logout
import androidx.compose.material.icons.outlined.MenuBook
import androidx.compose.material.icons.outlined.PhoneAndroid
import androidx.compose.material.icons.outlined.Search
import androidx.compose.material3.Icon
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.ui.Modifier
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp
import com.drarilix.chuantu.ui.components.SectionHeader
import com.drarilix.chuantu.ui.theme.brand
import com.drarilix.chuantu.ui.theme.ink
import com.drarilix.chuantu.ui.theme.inkSoft
import com.drarilix.chuantu.ui.theme.moss

// Stateless composable lambdas shared by the screens, one holder per screen.
internal object ScreenComposables {
    /**
     * Navigation and action icons for the book detail screen. The text passed to each Icon is its
     * accessibility description ("back" and "listen").
     */
    internal object BookDetail {
        internal val backIcon: @Composable (() -> Unit) = {
            Icon(
                Icons.AutoMirrored.Outlined.ArrowBack,
                "返回",
                tint = ink,
            )
        }

        /**
         * Tinted with the brand colour so the listen action stands apart from the ink-coloured
         * back arrow.
         */
        internal val listenIcon: @Composable (() -> Unit) = {
            Icon(
                Icons.Outlined.Headphones,
                "听书",
                tint = brand,
            )
        }
    }

    /**
     * Search field placeholder, search icon and the editor's picks header for the home screen.
     */
    internal object Home {
        internal val searchPlaceholder: @Composable (() -> Unit) = {
            Text(
                "搜书名、作者、标签",
                color = inkSoft,
                fontSize = 13.sp,
            )
        }

        /**
         * The null description marks the icon as decorative, so accessibility services skip it and
         * only the placeholder text describes the field.
         */
        internal val searchIcon: @Composable (() -> Unit) = {
            Icon(
                Icons.Outlined.Search,
                null,
                tint = inkSoft,
            )
        }

        internal val weeklyNote: @Composable (() -> Unit) = {
            Text(
                "每周更新",
                color = inkSoft,
                fontSize = 11.sp,
            )
        }

        /**
         * Runs as a lazy list item and fills SectionHeader's trailing slot with weeklyNote, the
         * small "weekly update" note. The value is read when the item composes, not when this
         * object is built, so the order of the two fields does not matter.
         */
        internal val featuredHeader: @Composable LazyItemScope.() -> Unit = {
            SectionHeader("编辑推荐", ScreenComposables.Home.weeklyNote)
        }
    }

    /**
     * Same back arrow as the book detail screen, kept in its own holder.
     */
    internal object Login {
        internal val backIcon: @Composable (() -> Unit) = {
            Icon(
                Icons.AutoMirrored.Outlined.ArrowBack,
                "返回",
                tint = ink,
            )
        }
    }

    /**
     * Button labels, settings row icons and dialog texts for the mine screen.
     */
    internal object Mine {
        /**
         * RowScope matches the content slot of Material buttons, and Color.Unspecified lets the
         * button's own content colour apply.
         */
        internal val loginLabel: @Composable RowScope.() -> Unit = {
            Text(
                "登录",
                fontSize = 13.sp,
                color = Color.Unspecified,
            )
        }

        /**
         * A compact logout row: a 16 dp icon, a 4 dp gap, then 12 sp text, all in the soft ink
         * colour so the action stays low-key.
         */
        internal val logoutLabel: @Composable RowScope.() -> Unit = {
            Icon(
                Icons.Outlined.Logout,
                null,
                tint = inkSoft,
                modifier = Modifier.size(16.dp),
            )
            Spacer(modifier = Modifier.size(4.dp))
            Text(
                "退出",
                fontSize = 12.sp,
                color = inkSoft,
            )
        }

        /**
         * Leading icons for the settings entries. All use moss and no description, so each entry's
         * own text is what gets announced.
         */
        internal val syncIcon: @Composable (() -> Unit) = {
            Icon(
                Icons.Outlined.CloudSync,
                null,
                tint = moss,
            )
        }

        internal val phoneIcon: @Composable (() -> Unit) = {
            Icon(
                Icons.Outlined.PhoneAndroid,
                null,
                tint = moss,
            )
        }

        internal val serverIcon: @Composable (() -> Unit) = {
            Icon(
                Icons.Outlined.Language,
                null,
                tint = moss,
            )
        }

        internal val listenIcon: @Composable (() -> Unit) = {
            Icon(
                Icons.Outlined.Headphones,
                null,
                tint = moss,
            )
        }

        internal val sourceIcon: @Composable (() -> Unit) = {
            Icon(
                Icons.Outlined.MenuBook,
                null,
                tint = moss,
            )
        }

        internal val aboutIcon: @Composable (() -> Unit) = {
            Icon(
                Icons.Outlined.Info,
                null,
                tint = moss,
            )
        }

        /**
         * Save and cancel labels for the server address dialog, whose title is serverDialogTitle.
         */
        internal val saveLabel: @Composable RowScope.() -> Unit = {
            Text(
                "保存",
                color = Color.Unspecified,
            )
        }

        internal val cancelLabel: @Composable RowScope.() -> Unit = {
            Text(
                "取消",
                color = Color.Unspecified,
            )
        }

        internal val serverDialogTitle: @Composable (() -> Unit) = {
            Text(
                "服务地址",
                fontSize = 16.sp,
                color = Color.Unspecified,
            )
        }

        /**
         * Confirm and cancel labels for the phone binding dialog. This cancel is a separate
         * instance from cancelLabel, with the same look.
         */
        internal val confirmBindLabel: @Composable RowScope.() -> Unit = {
            Text(
                "确认绑定",
                color = Color.Unspecified,
            )
        }

        internal val bindCancelLabel: @Composable RowScope.() -> Unit = {
            Text(
                "取消",
                color = Color.Unspecified,
            )
        }

        /**
         * Dialog titles use 16 sp, while the field labels below use 12 sp.
         */
        internal val bindDialogTitle: @Composable (() -> Unit) = {
            Text(
                "绑定手机号",
                fontSize = 16.sp,
                color = Color.Unspecified,
            )
        }

        /**
         * Labels for the phone number and verification code fields of the binding dialog.
         */
        internal val phoneFieldLabel: @Composable (() -> Unit) = {
            Text(
                "手机号",
                fontSize = 12.sp,
                color = Color.Unspecified,
            )
        }

        internal val codeFieldLabel: @Composable (() -> Unit) = {
            Text(
                "验证码",
                fontSize = 12.sp,
                color = Color.Unspecified,
            )
        }
    }

    /**
     * Headers for the shelf's three lazy list sections: continue reading, favourites and recently
     * read. None of them passes a trailing slot.
     */
    internal object Shelf {
        internal val continueHeader: @Composable LazyItemScope.() -> Unit = {
            SectionHeader("继续阅读")
        }

        internal val favouritesHeader: @Composable LazyItemScope.() -> Unit = {
            SectionHeader("我的收藏")
        }

        internal val recentHeader: @Composable LazyItemScope.() -> Unit = {
            SectionHeader("最近阅读")
        }
    }
}
