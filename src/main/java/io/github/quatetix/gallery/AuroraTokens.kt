/*
 * Two fixed color palettes, dark and light, each defining the same eight roles: background,
 * surface, elevated, accent, text, secondary, border and the color drawn on the accent.
 */
package io.github.quatetix.gallery

import androidx.compose.ui.graphics.Color

object AuroraTokens {
    val darkBackground = Color(0xFF0B1424)
    val darkSurface = Color(0xFF111E32)
    val darkElevated = Color(0xFF18263B)
    val darkAccent = Color(0xFF3488F6)
    val darkText = Color(0xFFF2F6FC)
    val darkSecondary = Color(0xFF9CAEC5)
    val darkBorder = Color(0xFF30435E)
    /**
     * The dark on-accent color has the same value as the dark background.
     */
    val darkOnAccent = Color(0xFF0B1424)

    val lightBackground = Color(0xFFF2F6FC)
    val lightSurface = Color(0xFFFFFFFF)
    val lightElevated = Color(0xFFE5ECF6)
    val lightAccent = Color(0xFF155CB3)
    val lightText = Color(0xFF152238)
    val lightSecondary = Color(0xFF495D77)
    val lightBorder = Color(0xFFBDCADD)
    val lightOnAccent = Color(0xFFFFFFFF)
}
