/*
 * Holds a top bar's display settings, title, search text and callbacks in one immutable value.
 */
package unnamed

import androidx.compose.ui.text.input.TextFieldValue

/**
 * Defaults show search and refresh with no-op callbacks; only onClear is nullable and absent by
 * default.
 */
data class TopBarConfig(
    val showSearch: Boolean = true,
    val showRefresh: Boolean = true,
    val overrideSearchHide: Boolean = true,
    val title: String = "WaChat",
    val searchQuery: TextFieldValue = TextFieldValue(""),
    val onSearchQueryChange: (TextFieldValue) -> Unit = {},
    val onClear: (() -> Unit)? = null,
    val onRefresh: () -> Unit = {}
)
