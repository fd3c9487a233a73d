/*
 * Provides the shared TV Compose widgets: the logo, a section header, a glass panel, a focusable
 * card, chips, buttons and a text field, all styled from the theme colours, gradients and the
 * neonGlow helper. Each interactive widget keeps its own remembered focused flag, which its
 * onFocusChanged modifier updates. Glow, border, scale and text colour are then derived from that
 * flag on the next recomposition, so callers pass only content and callbacks. The only ambient
 * value read is LocalReadableChips, in FocusableCard. Modifier order carries meaning throughout:
 * glow before clip so it is not cut, background after clip so it is rounded, and padding last so
 * it insets only the content.
 */
package com.velvarex.tv.ui.widgets

import androidx.compose.animation.core.animateFloatAsState
import androidx.compose.animation.core.tween
import androidx.compose.foundation.BorderStroke
import androidx.compose.foundation.background
import androidx.compose.foundation.border
import androidx.compose.foundation.clickable
import androidx.compose.foundation.interaction.MutableInteractionSource
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.BoxScope
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.size
import androidx.compose.foundation.layout.width
import androidx.compose.foundation.shape.CircleShape
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.foundation.text.BasicTextField
import androidx.compose.material.icons.Icons
import androidx.compose.material.icons.rounded.Bolt
import androidx.compose.runtime.Composable
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.setValue
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.draw.clip
import androidx.compose.ui.draw.shadow
import androidx.compose.ui.focus.onFocusChanged
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.graphics.SolidColor
import androidx.compose.ui.graphics.graphicsLayer
import androidx.compose.ui.graphics.vector.ImageVector
import androidx.compose.ui.text.TextStyle
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.text.input.PasswordVisualTransformation
import androidx.compose.ui.text.input.VisualTransformation
import androidx.compose.ui.text.style.TextOverflow
import androidx.compose.ui.unit.Dp
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp
import androidx.tv.material3.Icon
import androidx.tv.material3.Text
import com.velvarex.tv.ui.theme.LocalReadableChips
import com.velvarex.tv.ui.theme.ChipFocusBg
import com.velvarex.tv.ui.theme.Flash
import com.velvarex.tv.ui.theme.flashGradient
import com.velvarex.tv.ui.theme.Glass
import com.velvarex.tv.ui.theme.GlassHi
import com.velvarex.tv.ui.theme.Neon
import com.velvarex.tv.ui.theme.neonGlow
import com.velvarex.tv.ui.theme.neonGradient
import com.velvarex.tv.ui.theme.White38
import com.velvarex.tv.ui.theme.White70

/** The Flash STB 8K logo: a glowing bolt next to (or above) "Flash STB 8K" in the flash gradient. */
@Composable
fun FlashLogo(size: Float, stacked: Boolean = false) {
    // One size value drives every measure, in dp for the graphics and in sp for the text. For size
    // 20 the box is 28dp, the bolt is 25dp, the glow radius is 10dp and the text is 20sp. The two
    // branches differ only in Column versus Row and in the axis of the spacer.
    if (stacked) {
        Column(verticalArrangement = Arrangement.Top, horizontalAlignment = Alignment.CenterHorizontally) {
            Box(
                modifier = Modifier
                    .size(size.dp * 1.4f)
                    .neonGlow(Flash, (size * 0.5f).dp, CircleShape),
                contentAlignment = Alignment.Center,
            ) {
                Icon(Icons.Rounded.Bolt, null, Modifier.size(size.dp * 1.25f), tint = Flash)
            }
            Spacer(Modifier.height(6.dp))
            Text(
                "Flash STB 8K",
                style = TextStyle(
                    brush = flashGradient(),
                    fontSize = size.sp,
                    fontWeight = FontWeight.Black,
                    letterSpacing = 1.5.sp,
                ),
            )
        }
    } else {
        Row(verticalAlignment = Alignment.CenterVertically) {
            Box(
                modifier = Modifier
                    .size(size.dp * 1.4f)
                    .neonGlow(Flash, (size * 0.5f).dp, CircleShape),
                contentAlignment = Alignment.Center,
            ) {
                Icon(Icons.Rounded.Bolt, null, Modifier.size(size.dp * 1.25f), tint = Flash)
            }
            Spacer(Modifier.width(6.dp))
            Text(
                "Flash STB 8K",
                style = TextStyle(
                    brush = flashGradient(),
                    fontSize = size.sp,
                    fontWeight = FontWeight.Black,
                    letterSpacing = 1.5.sp,
                ),
            )
        }
    }
}

/** A neon accent bar + icon + bold upper-case title used above sections. */
@Composable
fun SectionHeader(
    icon: ImageVector,
    title: String,
    modifier: Modifier = Modifier,
    trailing: (@Composable () -> Unit)? = null,
) {
    Row(modifier = modifier, verticalAlignment = Alignment.CenterVertically) {
        // The accent bar applies neonGlow ahead of clip, so clip does not trim it. The gradient
        // comes after clip, so it fills the rounded 4dp shape.
        Box(
            Modifier
                .width(4.dp)
                .height(22.dp)
                .neonGlow(Neon, 10.dp, RoundedCornerShape(4.dp))
                .clip(RoundedCornerShape(4.dp))
                .background(neonGradient()),
        )
        Spacer(Modifier.width(10.dp))
        Icon(icon, null, Modifier.size(20.dp), tint = Neon)
        Spacer(Modifier.width(8.dp))
        Text(
            title.uppercase(),
            color = Color.White,
            fontSize = 18.sp,
            fontWeight = FontWeight.ExtraBold,
            letterSpacing = 1.5.sp,
        )
        // The weighted spacer takes whatever width the Row has left, which pushes the trailing
        // slot to the far end. With no trailing slot, the header stays packed to the start.
        if (trailing != null) {
            Spacer(Modifier.weight(1f))
            trailing()
        }
    }
}

/** Frosted / translucent rounded panel. */
@Composable
fun GlassPanel(
    modifier: Modifier = Modifier,
    corner: Dp = 18.dp,
    fill: Color = Glass.copy(alpha = 0.55f),
    borderColor: Color = Neon.copy(alpha = 0.18f),
    padding: Dp = 16.dp,
    content: @Composable () -> Unit,
) {
    // The chain runs clip, background, border, then padding, so the padding insets only the
    // content and never the fill or the 1dp border.
    val shape = RoundedCornerShape(corner)
    Box(
        modifier = modifier
            .clip(shape)
            .background(fill)
            .border(BorderStroke(1.dp, borderColor), shape)
            .padding(padding),
    ) { content() }
}

/**
 * TV-focusable card that scales up on focus and draws a focus ring
 * (3dp in the [cornerRadius] shape). [onFocus] runs when the card gains focus.
 * [focusOverlay] (optional) draws inside the card, only while focused.
 *
 * With [LocalReadableChips] set, the neon glow is replaced by a soft shadow
 * and the ring uses the chip focus colour; scale + ring thickness are unchanged.
 */
@Composable
fun FocusableCard(
    onClick: () -> Unit,
    modifier: Modifier = Modifier,
    cornerRadius: Dp = 12.dp,
    onFocus: () -> Unit = {},
    focusOverlay: (@Composable BoxScope.() -> Unit)? = null,
    content: @Composable () -> Unit,
) {
    // The value is true while the card has focus. It drives the scale, the glow, the ring and the
    // overlay together.
    var focused by remember { mutableStateOf(false) }
    // The scale animates over 120ms and is applied in graphicsLayer, so it changes only how the
    // card is drawn and not its layout size. A 200dp card appears 212dp wide without moving its
    // neighbours.
    val scale = animateFloatAsState(if (focused) 1.06f else 1f, tween(120), label = "cardScale")
    val shape = RoundedCornerShape(cornerRadius)
    val readable = LocalReadableChips.current
    // graphicsLayer comes first, so the glow and ring scale with the card. clip comes last, so it
    // cuts the content and overlay but not the glow drawn before it.
    Box(
        modifier = modifier
            .graphicsLayer { scaleX = scale.value; scaleY = scale.value }
            .onFocusChanged { if (it.isFocused && !focused) onFocus(); focused = it.isFocused }
            .clickable(interactionSource = remember { MutableInteractionSource() }, indication = null, onClick = onClick)
            .then(
                when {
                    // The readable mode swaps the neon glow for a 3dp shadow with clip = false, so
                    // the shadow can fall outside the shape.
                    readable && focused -> Modifier.shadow(elevation = 3.dp, shape = shape, clip = false)
                    focused -> Modifier.neonGlow(Neon.copy(alpha = 0.35f), 16.dp, shape)
                    else -> Modifier
                }
            )
            .border(
                BorderStroke(
                    if (focused) 3.dp else 0.dp,
                    when {
                        // While the card is unfocused the border stays in the chain with 0dp width
                        // and a transparent colour, so nothing is drawn.
                        !focused -> Color.Transparent
                        readable -> ChipFocusBg
                        else -> Neon
                    },
                ),
                shape,
            )
            .clip(shape),
    ) {
        // The overlay is composed after the content, so it draws on top. It exists only while
        // focused and is absent whenever focusOverlay is null.
        content()
        if (focused && focusOverlay != null) focusOverlay()
    }
}

/** A compact pill-shaped chip; [active] fills it with the neon gradient. */
@Composable
fun NeonChip(text: String, active: Boolean, onClick: () -> Unit, modifier: Modifier = Modifier) {
    // The chip glows when it is active or focused. The focused border colour applies only in the
    // inactive branch, because the active branch paints the gradient with no border.
    var focused by remember { mutableStateOf(false) }
    val shape = RoundedCornerShape(30.dp)
    Box(
        modifier = modifier
            .onFocusChanged { focused = it.isFocused }
            .clickable(onClick = onClick)
            .then(if (active || focused) Modifier.neonGlow(Neon, 14.dp, shape) else Modifier)
            .clip(shape)
            .then(
                if (active) Modifier.background(neonGradient())
                else Modifier
                    .background(GlassHi.copy(alpha = 0.5f))
                    .border(BorderStroke(1.dp, if (focused) Neon else Neon.copy(alpha = 0.22f)), shape),
            ),
        contentAlignment = Alignment.Center,
    ) {
        // Black text sits on the active gradient and White70 on the glass fill. A single line with
        // an ellipsis keeps the pill height fixed.
        Text(
            text = text,
            modifier = Modifier.padding(horizontal = 18.dp, vertical = 10.dp),
            color = if (active) Color.Black else White70,
            fontSize = 13.sp,
            fontWeight = FontWeight.Bold,
            maxLines = 1,
            overflow = TextOverflow.Ellipsis,
        )
    }
}

/** Solid neon-gradient button with an optional leading icon. */
@Composable
fun NeonButton(
    text: String,
    onClick: () -> Unit,
    modifier: Modifier = Modifier,
    icon: ImageVector? = null,
    fontSize: Int = 16,
    weight: FontWeight = FontWeight.ExtraBold,
    hPad: Dp = 26.dp,
    vPad: Dp = 12.dp,
) {
    var focused by remember { mutableStateOf(false) }
    val shape = RoundedCornerShape(12.dp)
    // brighter, wider glow and a white ring while focused
    val glowColor = if (focused) Neon else Neon.copy(alpha = 0.6f)
    // The glow is always present and focus only strengthens it, from 60% alpha at 14dp to full
    // alpha at 22dp.
    val glowRadius = if (focused) 22.dp else 14.dp
    // The white 2.5dp ring is added after the gradient background, so it draws over the rounded
    // fill. hPad and vPad come last, so they size the button around its text.
    Box(
        modifier = modifier
            .onFocusChanged { focused = it.isFocused }
            .clickable(onClick = onClick)
            .neonGlow(glowColor, glowRadius, shape)
            .clip(shape)
            .background(neonGradient())
            .then(if (focused) Modifier.border(BorderStroke(2.5.dp, Color.White), shape) else Modifier)
            .padding(horizontal = hPad, vertical = vPad),
        contentAlignment = Alignment.Center,
    ) {
        Row(verticalAlignment = Alignment.CenterVertically) {
            // With no icon, the row holds only the text and no leading spacer.
            if (icon != null) {
                Icon(icon, null, Modifier.size(22.dp), tint = Color.Black)
                Spacer(Modifier.width(8.dp))
            }
            Text(text, color = Color.Black, fontSize = fontSize.sp, fontWeight = weight)
        }
    }
}

/**
 * The full-width action button of the licence and service screens: the neon gradient while it
 * can be pressed, a dim glass fill while [enabled] is false or a call is [busy]; then presses are
 * ignored.
 */
@Composable
fun ConnectButton(label: String, busy: Boolean, enabled: Boolean = true, onClick: () -> Unit) {
    // The flag is tracked even when the button is not live, so the white ring still follows focus
    // while the fill is dim.
    var focused by remember { mutableStateOf(false) }
    val shape = RoundedCornerShape(14.dp)
    // The button is live only when enabled and not busy. Being live turns on clicks, the glow and
    // the gradient together, so a busy button ignores presses and looks dim.
    val live = enabled && !busy
    Box(
        modifier = Modifier
            .fillMaxWidth()
            .onFocusChanged { focused = it.isFocused }
            .clickable(enabled = live, onClick = onClick)
            .then(if (live) Modifier.neonGlow(Neon.copy(alpha = if (focused) 1f else 0.5f), 16.dp, shape) else Modifier)
            .clip(shape)
            .then(if (live) Modifier.background(neonGradient()) else Modifier.background(GlassHi))
            .then(if (focused) Modifier.border(BorderStroke(2.5.dp, Color.White), shape) else Modifier)
            .padding(vertical = 14.dp),
        contentAlignment = Alignment.Center,
    ) {
        // The label is black on the live gradient and White38 on the dim glass fill.
        Text(
            label,
            color = if (live) Color.Black else White38,
            fontSize = 15.sp, fontWeight = FontWeight.ExtraBold, letterSpacing = 1.5.sp,
        )
    }
}

/**
 * A labelled text field on glass; [modifier] (e.g. a focus requester) applies to the whole field.
 * [password] (on by default for a field labelled "Password…") hides the text.
 */
@Composable
fun GlassField(
    label: String,
    value: String,
    onValueChange: (String) -> Unit,
    placeholder: String = "",
    password: Boolean = label.startsWith("Password"),
    modifier: Modifier = Modifier,
) {
    // The flag is set from the BasicTextField's own focus, not from the Column. It only restyles
    // the border inside the decoration box.
    var focused by remember { mutableStateOf(false) }
    val shape = RoundedCornerShape(14.dp)
    // The caller's modifier is applied to the whole Column with fillMaxWidth appended, so a focus
    // requester passed in here targets the Column rather than the inner text field.
    Column(modifier.fillMaxWidth()) {
        Text(label.uppercase(), color = White70, fontSize = 11.sp, fontWeight = FontWeight.Bold, letterSpacing = 1.4.sp)
        Spacer(Modifier.height(6.dp))
        // The default for password is computed from label with a case-sensitive startsWith.
        // "Password" and "Password again" hide the text, while "New password" shows it.
        BasicTextField(
            value = value,
            onValueChange = onValueChange,
            singleLine = true,
            textStyle = TextStyle(color = Color.White, fontSize = 15.sp),
            cursorBrush = SolidColor(Neon),
            visualTransformation = if (password) PasswordVisualTransformation() else VisualTransformation.None,
            modifier = Modifier.fillMaxWidth().onFocusChanged { focused = it.isFocused },
        ) { inner ->
            // The ring thickens and turns full neon while the field has focus.
            Box(
                Modifier.fillMaxWidth()
                    .background(GlassHi.copy(alpha = 0.6f), shape)
                    .border(BorderStroke(if (focused) 2.dp else 1.dp, if (focused) Neon else Neon.copy(alpha = 0.22f)), shape)
                    .padding(horizontal = 14.dp, vertical = 13.dp),
            ) {
                // The placeholder appears only while the value is empty and a placeholder was
                // given. It is composed before inner(), so the editable text and cursor draw on
                // top of it in the same Box.
                if (value.isEmpty() && placeholder.isNotEmpty()) Text(placeholder, color = White38, fontSize = 15.sp)
                inner()
            }
        }
    }
}
