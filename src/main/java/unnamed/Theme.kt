/*
 * Wraps composable content in a MaterialTheme with a fixed light color scheme and default Material
 * 3 typography, so composables inside that read MaterialTheme.colorScheme get these colors.
 */
package unnamed

import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.Typography
import androidx.compose.material3.lightColorScheme
import androidx.compose.runtime.Composable
import androidx.compose.ui.graphics.Color

/**
 * Only the listed color roles are set; lightColorScheme fills every other role with its light
 * defaults. The scheme is rebuilt on each recomposition, and there is no dark variant.
 */
@Composable
fun WaChatTheme(content: @Composable () -> Unit) {
    // Simple light theme.
    MaterialTheme(
        colorScheme = lightColorScheme(
            primary = Color(0xFFFF2C5C),
            onPrimary = Color.White,
            primaryContainer = Color(0xFFF7F7F7),
            onPrimaryContainer = Color.Black,
            secondary = Color.Black,
            onSecondary = Color.White,
            secondaryContainer = Color(0xFFE0E0E0),
            onSecondaryContainer = Color.Black,
            background = Color.White,
            onBackground = Color.Black,
            surface = Color.White,
            onSurface = Color.Black,
            surfaceVariant = Color(0xFFF2F2F4),
            onSurfaceVariant = Color.Black,
            outline = Color(0xFFE0E0E0),
            surfaceContainer = Color(0xFFF7F7F7)
        ),
        typography = Typography(),
        content = content
    )
}
