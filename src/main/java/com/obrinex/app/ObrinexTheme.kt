package com.obrinex.app

import androidx.compose.foundation.isSystemInDarkTheme
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.darkColorScheme
import androidx.compose.material3.lightColorScheme
import androidx.compose.runtime.Composable
import androidx.compose.runtime.CompositionLocalProvider
import androidx.compose.runtime.staticCompositionLocalOf
import androidx.compose.ui.graphics.Color

/**
 * Values are positional, so each slot must match the VcColors parameter order, and LightVc must
 * keep the same slot order so a role maps to the matching colour in either palette.
 */
val DarkVc = VcColors(
    Color(0xFF181B28), Color(0xFF1A1B1D), Color(0xFF232428),
    Color(0xFF2B365F), Color(0xFFF8F8F8), Color(0xFFC8D8E8),
    Color(0xFF7D8BC2), Color(0xFF18C99F), Color(0xFF0F1923),
    Color(0xFF242E52), Color(0xFFDDE8FF), Color(0xFF2B288E),
    Color(0xFF282A30), Color(0xFFE4EAF0), Color(0xFF1A223D),
    Color(0xFFC8D8E8), Color(0xFF0F3A2E), Color(0xFFC9FBE9),
    Color(0xFF1A223D), Color(0xFF7D8BC2), Color(0xFF3A1825),
    Color(0xFFFFC9D6), Color(0xFF0F3A2E), Color(0xFF58E5D8),
    Color(0xFF2A2150), Color(0xFFC9B8FF), Color(0xFF5A2B33)
)

val LightVc = VcColors(
    Color(0xFFF2F4F8), Color(0xFFFFFFFF), Color(0xFFEEF1F7),
    Color(0xFFDDE3EE), Color(0xFF1A1B1D), Color(0xFF2B365F),
    Color(0xFF6B7699), Color(0xFF12A985), Color(0xFFFFFFFF),
    Color(0xFFE3E9FF), Color(0xFF2B365F), Color(0xFFC7D0EE),
    Color(0xFFEEF0F4), Color(0xFF1A1B1D), Color(0xFFE3E9FF),
    Color(0xFF2B365F), Color(0xFFD9F5EC), Color(0xFF0F3A2E),
    Color(0xFFE3E9FF), Color(0xFF4A5690), Color(0xFFFFE1E8),
    Color(0xFF9C2747), Color(0xFFD9F5EC), Color(0xFF0E7A5F),
    Color(0xFFECE6FF), Color(0xFF5A3DB8), Color(0xFFC9A0A8)
)

/**
 * Composables read outside ObrinexTheme get the dark palette. Being static, changing the provided
 * value recomposes all of content instead of only its readers.
 */
val LocalVc = staticCompositionLocalOf { DarkVc }

@Composable
fun ObrinexTheme(content: @Composable () -> Unit) {
    val dark = isSystemInDarkTheme()
    val vc = if (dark) DarkVc else LightVc
    // Both branches map the same roles; the dark and light builders differ only in the defaults
    // for roles not set here.
    val scheme = if (dark) darkColorScheme(
        primary = vc.accent, onPrimary = vc.onAccent,
        background = vc.bg, onBackground = vc.text, surface = vc.panel, onSurface = vc.text,
        surfaceVariant = vc.row, onSurfaceVariant = vc.text2, outline = vc.border
    ) else lightColorScheme(
        primary = vc.accent, onPrimary = vc.onAccent,
        background = vc.bg, onBackground = vc.text, surface = vc.panel, onSurface = vc.text,
        surfaceVariant = vc.row, onSurfaceVariant = vc.text2, outline = vc.border
    )
    // Provides the palette alongside the Material scheme so both draw from the same colours.
    MaterialTheme(colorScheme = scheme) { CompositionLocalProvider(LocalVc provides vc) { content() } }
}
