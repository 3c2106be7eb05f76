/*
 * Pairs a display title with a vector icon for one navigation entry.
 */
package com.sellatra.app.ui.screens

import androidx.compose.ui.graphics.vector.ImageVector

data class NavigationItem(
    val title: String,
    val icon: ImageVector
)
