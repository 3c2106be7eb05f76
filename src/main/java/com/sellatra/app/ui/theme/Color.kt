/*
 * Declares fixed opaque ARGB colors; the theme builds its dark scheme from the blue, black, gray
 * and white ones.
 */
package com.sellatra.app.ui.theme

import androidx.compose.ui.graphics.Color

val PrimaryBlue = Color(0xFF1E88FF)
val DarkBlue = Color(0xFF1565C0)
val BackgroundBlack = Color(0xFF111111)
val SurfaceGray = Color(0xFF2B2B2B)
val TextWhite = Color(0xFFFFFFFF)
val TextGray = Color(0xFF808080)
val TextMuted = Color(0xFFE0E0E0)
val GreenActive = Color(0xFF4CAF50)
val RedBlocked = Color(0xFFF44336)
