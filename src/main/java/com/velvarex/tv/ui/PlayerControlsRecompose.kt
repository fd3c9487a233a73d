package com.velvarex.tv.ui

import androidx.compose.runtime.Composer
import androidx.compose.ui.Modifier
import androidx.compose.ui.focus.FocusRequester
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.input.key.KeyEvent

/** Recompose callback: hands the captured arguments and the composer back to [recomposePlayerControls]. */
internal class PlayerControlsRecompose(
    private val modifier: Modifier,
    private val title: String,
    private val subtitle: String,
    private val badge: String?,
    private val isLive: Boolean,
    private val isSelected: Boolean,
    private val tint: Color,
    private val onClick: () -> Unit,
    private val isFocused: Boolean,
    private val startColor: Color,
    private val endColor: Color,
    private val showProgress: Boolean,
    private val focusRequester: FocusRequester?,
    private val isEnabled: Boolean,
    private val onLeft: (() -> Unit)?,
    private val onRight: (() -> Unit)?,
    private val onUp: (() -> Unit)?,
    private val onDown: (() -> Unit)?,
    private val onBack: (() -> Unit)?,
    private val onKey: ((KeyEvent) -> Boolean)?,
    private val onPrevious: (() -> Unit)?,
    private val onNext: (() -> Unit)?,
    private val onClose: (() -> Unit)?,
    private val index: Int,
    private val total: Int,
    private val rowIndex: Int,
    private val columnIndex: Int,
) : Function2<Composer, Int, Unit> {

    /**
     * Arguments must stay in exactly the order recomposePlayerControls declares. Many neighbours
     * share a type (Color, Boolean, nullable lambdas, Int), so a swap still compiles and quietly
     * crosses values. The composer and changed flags always go last.
     */
    override fun invoke(composer: Composer, changed: Int) {
        recomposePlayerControls(
            modifier,
            title,
            subtitle,
            badge,
            isLive,
            isSelected,
            tint,
            onClick,
            isFocused,
            startColor,
            endColor,
            showProgress,
            focusRequester,
            isEnabled,
            onLeft,
            onRight,
            onUp,
            onDown,
            onBack,
            onKey,
            onPrevious,
            onNext,
            onClose,
            index,
            total,
            rowIndex,
            columnIndex,
            composer,
            changed,
        )
    }
}
