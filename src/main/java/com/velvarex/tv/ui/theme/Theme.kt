/*
 * Holds the app's shared color tokens, a dark TV Material color scheme built from them, and
 * composition locals for screen-wide flags. Screens can read the tokens directly as top-level
 * values. FlashTheme hands FlashColors to MaterialTheme so tv-material components use it. The
 * locals fall back to their defaults wherever no provider sits above the reader.
 */
package com.velvarex.tv.ui.theme

import androidx.compose.runtime.Composable
import androidx.compose.runtime.staticCompositionLocalOf
import androidx.compose.ui.geometry.Offset
import androidx.compose.ui.graphics.Brush
import androidx.compose.ui.graphics.Color
import androidx.tv.material3.MaterialTheme
import androidx.tv.material3.darkColorScheme

// ── Native design tokens ────────────────────────────────
val Bg0 = Color(0xFF04060E)
val Bg1 = Color(0xFF080C18)
val Bg2 = Color(0xFF0C1220)

val Glass = Color(0xFF121A2B)
val GlassHi = Color(0xFF1B2740)

val Neon = Color(0xFF29E7FF)
val NeonBlue = Color(0xFF3D8BFF)
val Violet = Color(0xFF9A6BFF)
val Flash = Color(0xFF3DFFC0)
val Danger = Color(0xFFFF4D6D)

val White70 = Color(0xB3FFFFFF)
val White54 = Color(0x8AFFFFFF)
val White38 = Color(0x61FFFFFF)
val White24 = Color(0x3DFFFFFF)
val White12 = Color(0x1FFFFFFF)

// ── Top-bar / remote key accents ────────────────────────
val KeyRed = Color(0xFFE53935)
val KeyGreen = Color(0xFF43A047)
val KeyYellow = Color(0xFFFDD835)
val KeyBlue = Color(0xFF1E88E5)

// Chip carrier colors.
val ChipBlue = Color(0xFF1E5FA6)
val ChipBlueSel = Color(0xFF1E5FA6)
val ChipEdge = Color(0x4DFFFFFF)
val ChipEdgeSel = Color(0xD9FFFFFF)
val ChipFocusBg = Color(0xFFEAF2F8)
val ChipFocusInk = Color(0xFF08101F)
val ChipFocusNum = Color(0xFF20456E)
val ChipNum = Color(0xFFFFFFFF)
val ChipBlueLo = Color(0xFF123F73)
val ChipFocusLo = Color(0xFFD5DEE8)
val ChipNumBg = Color(0xFF1D62A8)

val BgDark0 = Color(0xFF010206)
val BgDark1 = Color(0xFF03050C)
val BgDark2 = Color(0xFF050810)

// ── Atmospheric state ───────────────────────────────────
val LocalReadableChips = staticCompositionLocalOf { true }
val LocalOverlayActive = staticCompositionLocalOf { false }
val LocalClassicUi = staticCompositionLocalOf { false }

// Flat-token aliases.
val Bg = Bg0
val Surface = Glass
val SurfaceHi = GlassHi
val Accent = Neon
val AccentDim = NeonBlue
val TextHi = Color(0xFFF1F5F9)
val TextDim = White54

/**
 * Surface maps to Bg1, not the Surface alias (Glass); the Glass tone reaches the scheme only
 * through surfaceVariant and border.
 */
val FlashColors = darkColorScheme(
    primary = Accent,
    onPrimary = Color(0xFF00252B),
    secondary = Violet,
    background = Bg,
    onBackground = Color.White,
    surface = Bg1,
    onSurface = Color.White,
    surfaceVariant = SurfaceHi,
    onSurfaceVariant = White54,
    border = GlassHi,
)

@Composable
fun FlashTheme(content: @Composable () -> Unit) {
    // Only colors are overridden; typography and shapes keep the tv-material defaults.
    MaterialTheme(colorScheme = FlashColors, content = content)
}

// Diagonal brand gradients.
fun neonGradient() = Brush.linearGradient(listOf(Neon, Violet), Offset.Zero, Offset.Infinite)
fun flashGradient() = Brush.linearGradient(listOf(Flash, Neon), Offset.Zero, Offset.Infinite)

// True when the device exposes the four color keys. Default true.
val LocalHasColorKeys = staticCompositionLocalOf { true }

// Action that returns focus to the category rail; null when there is no
// deeper focus to escape to.
val LocalBackToCategories = staticCompositionLocalOf<(() -> Unit)?> { null }
