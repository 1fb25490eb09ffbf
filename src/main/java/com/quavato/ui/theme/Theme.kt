/*
 * Wraps composable content in a Material 3 light color scheme built from three fixed colors plus a
 * white surface.
 */
package com.quavato.ui.theme

import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.lightColorScheme
import androidx.compose.runtime.Composable
import androidx.compose.ui.graphics.Color

/**
 * Hex values are ARGB; the leading FF makes each color fully opaque.
 */
private val Blue = Color(0xFF1769FF)
private val Dark = Color(0xFF101828)
private val Background = Color(0xFFF6F8FC)

@Composable
fun AnuritTheme(content: @Composable () -> Unit) {
    // Roles not set here keep their lightColorScheme defaults.
    MaterialTheme(
        colorScheme = lightColorScheme(
            primary = Blue,
            secondary = Dark,
            background = Background,
            surface = Color.White
        ),
        content = content
    )
}
