/*
 * Wraps composable content in a fixed light Material 3 color scheme built from three shared
 * top-level colors plus literal tones.
 */
package app.evrorio.ui

import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.lightColorScheme
import androidx.compose.runtime.Composable
import androidx.compose.ui.graphics.Color

/**
 * These are top-level and public, so other composables can reuse them; Paper fills both background
 * and surface, and Ink colors text on both.
 */
val Forest = Color(0xFF176454)
val Paper = Color(0xFFF7F5EF)
val Ink = Color(0xFF243D36)

@Composable
fun SchoolbagTheme(content: @Composable () -> Unit) {
    // Only colorScheme is passed, so typography and shapes keep MaterialTheme's defaults.
    MaterialTheme(
        colorScheme = lightColorScheme(
            primary = Forest,
            onPrimary = Color.White,
            primaryContainer = Color(0xFFDEEBDE),
            secondary = Color(0xFF8B6434),
            secondaryContainer = Color(0xFFF3E4CB),
            background = Paper,
            onBackground = Ink,
            surface = Paper,
            onSurface = Ink,
            outline = Color(0xFF818C83),
            outlineVariant = Color(0xFFDDE1D6),
            surfaceContainer = Color(0xFFF0EEE6),
            surfaceContainerHigh = Color(0xFFEAE8DF),
        ),
        content = content,
    )
}
