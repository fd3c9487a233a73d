package com.velvarex.tv.ui

import androidx.compose.ui.focus.FocusRequester
import androidx.compose.ui.platform.SoftwareKeyboardController

/**
 * Moves focus to the field and opens the software keyboard, if one is available.
 */
internal suspend fun requestGlassFieldFocus(
    focus: FocusRequester,
    keyboard: SoftwareKeyboardController?,
) {
    // Focus comes first so the keyboard opens for this field; with a null controller only focus is
    // requested.
    focus.requestFocus()
    keyboard?.show()
}
