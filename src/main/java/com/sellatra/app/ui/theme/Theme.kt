/*
 * Wraps content in a Material 3 theme that always uses the dark scheme, and tints the hosting
 * window's status and navigation bars to its background.
 */
package com.sellatra.app.ui.theme

import android.app.Activity
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.darkColorScheme
import androidx.compose.runtime.Composable
import androidx.compose.runtime.SideEffect
import androidx.compose.ui.graphics.toArgb
import androidx.compose.ui.platform.LocalView
import androidx.core.view.WindowCompat

private val DarkColorScheme = darkColorScheme(
    primary = PrimaryBlue,
    onPrimary = TextWhite,
    secondary = DarkBlue,
    onSecondary = TextWhite,
    background = BackgroundBlack,
    onBackground = TextWhite,
    surface = SurfaceGray,
    onSurface = TextWhite
)

@Composable
fun FalaAITheme(
    content: @Composable () -> Unit
) {
    val view = LocalView.current
    // Previews in edit mode have no Activity window, so bar tinting is skipped.
    if (!view.isInEditMode) {
        SideEffect {
            // The cast throws if the view's context is not an Activity.
            val window = (view.context as Activity).window
            window.statusBarColor = DarkColorScheme.background.toArgb()
            window.navigationBarColor = DarkColorScheme.background.toArgb()
            // False keeps status bar icons light, readable on the dark background.
            WindowCompat.getInsetsController(window, view).isAppearanceLightStatusBars = false
        }
    }

    MaterialTheme(
        colorScheme = DarkColorScheme,
        content = content
    )
}
