/*
 * Wraps the given content in MaterialTheme with a color scheme chosen by the system dark-mode
 * setting. The colors come from AuroraTokens, with a light and a dark variant of each. Many roles
 * share one token: secondary mirrors primary, and the container and variant roles reuse the
 * elevated token. The surface container levels use only three tokens, so some adjacent levels
 * share a color.
 */
package io.github.quatetix.gallery

import androidx.compose.foundation.isSystemInDarkTheme
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.darkColorScheme
import androidx.compose.material3.lightColorScheme
import androidx.compose.runtime.Composable
import androidx.compose.ui.graphics.Color

@Composable
fun AuroraTheme(content: @Composable () -> Unit) {
    // This is read on each composition, so a system theme switch recomposes with the other scheme.
    val dark = isSystemInDarkTheme()
    MaterialTheme(
        colorScheme = if (dark) {
            // The ladder runs from darkest to most raised: Lowest and Dim use the background, Low
            // and the base container use the surface, and High and Highest use the elevated token.
            darkColorScheme(
                primary = AuroraTokens.darkAccent,
                onPrimary = AuroraTokens.darkOnAccent,
                secondary = AuroraTokens.darkAccent,
                onSecondary = AuroraTokens.darkOnAccent,
                secondaryContainer = AuroraTokens.darkElevated,
                onSecondaryContainer = AuroraTokens.darkText,
                background = AuroraTokens.darkBackground,
                onBackground = AuroraTokens.darkText,
                surface = AuroraTokens.darkSurface,
                onSurface = AuroraTokens.darkText,
                surfaceVariant = AuroraTokens.darkElevated,
                onSurfaceVariant = AuroraTokens.darkSecondary,
                error = Color(0xFFF07178),
                outline = AuroraTokens.darkBorder,
                surfaceBright = AuroraTokens.darkElevated,
                surfaceContainer = AuroraTokens.darkSurface,
                surfaceContainerHigh = AuroraTokens.darkElevated,
                surfaceContainerHighest = AuroraTokens.darkElevated,
                surfaceContainerLow = AuroraTokens.darkSurface,
                surfaceContainerLowest = AuroraTokens.darkBackground,
                surfaceDim = AuroraTokens.darkBackground,
            )
        } else {
            // This mirrors the dark mapping role for role, except surfaceBright, which uses the
            // surface token here but the elevated token in the dark scheme.
            lightColorScheme(
                primary = AuroraTokens.lightAccent,
                onPrimary = AuroraTokens.lightOnAccent,
                secondary = AuroraTokens.lightAccent,
                onSecondary = AuroraTokens.lightOnAccent,
                secondaryContainer = AuroraTokens.lightElevated,
                onSecondaryContainer = AuroraTokens.lightText,
                background = AuroraTokens.lightBackground,
                onBackground = AuroraTokens.lightText,
                surface = AuroraTokens.lightSurface,
                onSurface = AuroraTokens.lightText,
                surfaceVariant = AuroraTokens.lightElevated,
                onSurfaceVariant = AuroraTokens.lightSecondary,
                error = Color(0xFFB13242),
                outline = AuroraTokens.lightBorder,
                surfaceBright = AuroraTokens.lightSurface,
                surfaceContainer = AuroraTokens.lightSurface,
                surfaceContainerHigh = AuroraTokens.lightElevated,
                surfaceContainerHighest = AuroraTokens.lightElevated,
                surfaceContainerLow = AuroraTokens.lightSurface,
                surfaceContainerLowest = AuroraTokens.lightBackground,
                surfaceDim = AuroraTokens.lightBackground,
            )
        },
        content = content,
    )
}
