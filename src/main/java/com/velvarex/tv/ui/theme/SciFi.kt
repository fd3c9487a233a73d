/*
 * Paints an animated backdrop: a vertical gradient under three radial glow orbs. One 0..1 value
 * that runs back and forth drives the orbs' drift and opacity. When LocalReadableChips is true,
 * the darker palette is used and the orbs are dimmed. A modifier extension fakes a neon glow with
 * a tinted, unclipped shadow.
 */
package com.velvarex.tv.ui.theme

import androidx.compose.animation.core.LinearEasing
import androidx.compose.animation.core.RepeatMode
import androidx.compose.animation.core.animateFloat
import androidx.compose.animation.core.infiniteRepeatable
import androidx.compose.animation.core.rememberInfiniteTransition
import androidx.compose.animation.core.tween
import androidx.compose.foundation.Canvas
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.runtime.Composable
import androidx.compose.runtime.getValue
import androidx.compose.ui.Modifier
import androidx.compose.ui.draw.shadow
import androidx.compose.ui.geometry.Offset
import androidx.compose.ui.graphics.Brush
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.graphics.Shape
import androidx.compose.ui.graphics.drawscope.DrawScope
import androidx.compose.ui.unit.Dp
import androidx.compose.ui.unit.dp

/** Animated vertical-gradient backdrop (bg-0..2) + three drifting radial glow orbs. */
@Composable
fun SciFiBackground(modifier: Modifier = Modifier) {
    val inf = rememberInfiniteTransition(label = "orbs")
    // t rises linearly from 0 to 1 over 12 s and then runs back, so the orbs drift smoothly
    // instead of jumping.
    val t by inf.animateFloat(
        initialValue = 0f, targetValue = 1f,
        animationSpec = infiniteRepeatable(tween(12000, easing = LinearEasing), RepeatMode.Reverse),
        label = "t",
    )
    // In readable-chips mode use the darker palette and dim the orbs, keeping
    // their geometry and animation.
    val readable = LocalReadableChips.current
    // Multiplies each orb's opacity; for example, Neon at t = 1 has opacity 0.28, which drops to
    // about 0.146 in readable mode.
    val dim = if (readable) 0.52f else 1f
    val c0 = if (readable) listOf(BgDark0, BgDark1, BgDark2) else listOf(Bg0, Bg1, Bg2)
    Canvas(modifier.fillMaxSize()) {
        drawRect(Brush.verticalGradient(c0))
        orb(Neon, 520.dp, -0.9f + t * 0.1f, -0.9f, (0.22f + t * 0.06f) * dim)
        // Violet's opacity uses 1 - t, so it brightens while the other two orbs fade.
        orb(Violet, 560.dp, 1.0f, -0.4f + t * 0.15f, (0.20f + (1f - t) * 0.05f) * dim)
        orb(NeonBlue, 480.dp, -0.6f, 1.0f, (0.16f + t * 0.05f) * dim)
    }
}

/** Radial glow orb; alignX/alignY map -1..1 onto the canvas width/height. */
private fun DrawScope.orb(color: Color, diameter: Dp, alignX: Float, alignY: Float, opacity: Float) {
    val r = diameter.toPx() / 2f
    // Maps -1 to the left or top edge and 1 to the right or bottom edge; for example, alignX -0.9
    // on a 1000 px wide canvas gives x = 50.
    val center = Offset((alignX + 1f) / 2f * size.width, (alignY + 1f) / 2f * size.height)
    // The gradient fades to fully transparent at radius r, so the orb has no hard edge; opacity is
    // clamped to 0..1 first.
    drawCircle(
        brush = Brush.radialGradient(
            colors = listOf(color.copy(alpha = opacity.coerceIn(0f, 1f)), color.copy(alpha = 0f)),
            center = center, radius = r,
        ),
        radius = r, center = center,
    )
}

/** Neon glow via an elevation shadow tinted in the given color. */
fun Modifier.neonGlow(color: Color, radius: Dp, shape: Shape): Modifier =
    this.shadow(elevation = radius, shape = shape, clip = false, ambientColor = color, spotColor = color)
