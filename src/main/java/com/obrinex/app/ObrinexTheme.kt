/*
 * Defines a dark and a light palette of the app's own colour roles and picks one from the system
 * dark-mode setting. The chosen palette is exposed in two ways: through a Material 3 colour scheme
 * and through the LocalVc composition local. A subset of roles fills Material's primary,
 * background, surface, variant and outline slots, so Material components and code reading
 * LocalVc.current draw from the same palette. Bubble, badge, link and offline roles are reachable
 * only through LocalVc.
 */
package com.obrinex.app

import androidx.compose.foundation.isSystemInDarkTheme
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.darkColorScheme
import androidx.compose.material3.lightColorScheme
import androidx.compose.runtime.Composable
import androidx.compose.runtime.CompositionLocalProvider
import androidx.compose.runtime.staticCompositionLocalOf
import androidx.compose.ui.graphics.Color

/** The dark palette; [LightVc] gives the same roles their light colours. */
val DarkVc = VcColors(
    bg = Color(0xFF181B28), panel = Color(0xFF1A1B1D), row = Color(0xFF232428),
    border = Color(0xFF2B365F), text = Color(0xFFF8F8F8), text2 = Color(0xFFC8D8E8),
    dim = Color(0xFF7D8BC2), accent = Color(0xFF18C99F), onAccent = Color(0xFF0F1923),
    btn2Bg = Color(0xFF242E52), btn2Text = Color(0xFFDDE8FF), btn2Border = Color(0xFF2B288E),
    bubbleVisitor = Color(0xFF282A30), bubbleVisitorText = Color(0xFFE4EAF0), bubbleAi = Color(0xFF1A223D),
    bubbleAiText = Color(0xFFC8D8E8), bubbleAgent = Color(0xFF0F3A2E), bubbleAgentText = Color(0xFFC9FBE9),
    badgeAiBg = Color(0xFF1A223D), badgeAiText = Color(0xFF7D8BC2), badgePendingBg = Color(0xFF3A1825),
    badgePendingText = Color(0xFFFFC9D6), badgeHumanBg = Color(0xFF0F3A2E), badgeHumanText = Color(0xFF58E5D8),
    linkBg = Color(0xFF2A2150), linkText = Color(0xFFC9B8FF), offline = Color(0xFF5A2B33),
)

/**
 * Used when the system is not in dark mode; its onAccent is white, the inverse of the dark
 * palette's near-black onAccent, to match the lighter accent green.
 */
val LightVc = VcColors(
    bg = Color(0xFFF2F4F8), panel = Color(0xFFFFFFFF), row = Color(0xFFEEF1F7),
    border = Color(0xFFDDE3EE), text = Color(0xFF1A1B1D), text2 = Color(0xFF2B365F),
    dim = Color(0xFF6B7699), accent = Color(0xFF12A985), onAccent = Color(0xFFFFFFFF),
    btn2Bg = Color(0xFFE3E9FF), btn2Text = Color(0xFF2B365F), btn2Border = Color(0xFFC7D0EE),
    bubbleVisitor = Color(0xFFEEF0F4), bubbleVisitorText = Color(0xFF1A1B1D), bubbleAi = Color(0xFFE3E9FF),
    bubbleAiText = Color(0xFF2B365F), bubbleAgent = Color(0xFFD9F5EC), bubbleAgentText = Color(0xFF0F3A2E),
    badgeAiBg = Color(0xFFE3E9FF), badgeAiText = Color(0xFF4A5690), badgePendingBg = Color(0xFFFFE1E8),
    badgePendingText = Color(0xFF9C2747), badgeHumanBg = Color(0xFFD9F5EC), badgeHumanText = Color(0xFF0E7A5F),
    linkBg = Color(0xFFECE6FF), linkText = Color(0xFF5A3DB8), offline = Color(0xFFC9A0A8),
)

/**
 * Composables read outside ObrinexTheme get the dark palette. Being static, changing the provided
 * value recomposes all of content instead of only its readers.
 */
val LocalVc = staticCompositionLocalOf { DarkVc }

/**
 * Wrap the UI root in this so that everything inside sees one palette from both
 * MaterialTheme.colorScheme and LocalVc.current.
 */
@Composable
fun ObrinexTheme(content: @Composable () -> Unit) {
    // This is re-read from the configuration, so toggling system dark mode recomposes here and
    // swaps both palettes together.
    val dark = isSystemInDarkTheme()
    val vc = if (dark) DarkVc else LightVc
    // Both branches map the same roles; the builders differ only in the defaults for slots left
    // unset, such as secondary and error. For example, primary becomes 0xFF18C99F in dark mode and
    // 0xFF12A985 in light mode.
    val scheme = if (dark) darkColorScheme(
        primary = vc.accent, onPrimary = vc.onAccent,
        background = vc.bg, onBackground = vc.text, surface = vc.panel, onSurface = vc.text,
        surfaceVariant = vc.row, onSurfaceVariant = vc.text2, outline = vc.border
    ) else lightColorScheme(
        primary = vc.accent, onPrimary = vc.onAccent,
        background = vc.bg, onBackground = vc.text, surface = vc.panel, onSurface = vc.text,
        surfaceVariant = vc.row, onSurfaceVariant = vc.text2, outline = vc.border
    )
    // The provider sits inside MaterialTheme, so content sees both the Material scheme and
    // LocalVc.
    MaterialTheme(colorScheme = scheme) { CompositionLocalProvider(LocalVc provides vc) { content() } }
}
