package com.example.ui.theme

import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.lightColorScheme
import androidx.compose.runtime.Composable
import androidx.compose.ui.graphics.Color

// The app's colours. Ink and muted text stay readable on ivory, white and linen; amber carries ink
// text, slate and the status colours carry white or ivory text.
val amberBrand = Color(0xFFE3A92B)
val borderLinen = Color(0xFFE2DACB)
val canvasIvory = Color(0xFFFAF6EE)
val darkSlate = Color(0xFF27313D)
val statusAlert = Color(0xFFB3261E)
val statusSuccess = Color(0xFF2E7D4F)
val surfaceWhite = Color(0xFFFFFFFF)
val textInk = Color(0xFF1C2128)
val textMuted = Color(0xFF5C6470)

private val PelteroColorScheme = lightColorScheme(
    primary = amberBrand,
    onPrimary = textInk,
    secondary = darkSlate,
    onSecondary = canvasIvory,
    tertiary = statusSuccess,
    onTertiary = Color.White,
    background = canvasIvory,
    onBackground = textInk,
    surface = surfaceWhite,
    onSurface = textInk,
    surfaceVariant = canvasIvory,
    onSurfaceVariant = textMuted,
    outline = borderLinen,
    error = statusAlert,
    onError = Color.White
)

@Composable
fun MyApplicationTheme(content: @Composable () -> Unit) {
    MaterialTheme(colorScheme = PelteroColorScheme, content = content)
}
