package br.com.telvedor.recepcao.ui.theme

import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.darkColorScheme
import androidx.compose.material3.lightColorScheme
import androidx.compose.runtime.Composable
import androidx.compose.ui.graphics.Color
import br.com.telvedor.recepcao.data.model.ThemeMode

private val DarkColors = darkColorScheme(
    primary = ClayLight,
    onPrimary = ClayDark,
    secondary = ForestLight,
    onSecondary = Ink,
    secondaryContainer = SlateSoft,
    onSecondaryContainer = Cloud,
    errorContainer = ClayDark,
    onErrorContainer = Cloud,
    background = SandDark,
    onBackground = Cloud,
    surface = Slate,
    onSurface = Cloud,
    surfaceVariant = SlateSoft,
    onSurfaceVariant = Cloud,
    error = ClayLight,
)

private val LightColors = lightColorScheme(
    primary = Clay,
    onPrimary = Color.White,
    secondary = Forest,
    onSecondary = Color.White,
    secondaryContainer = Cloud,
    onSecondaryContainer = Ink,
    errorContainer = ClayLight,
    onErrorContainer = Ink,
    background = Sand,
    onBackground = Ink,
    surface = SandLight,
    onSurface = Ink,
    surfaceVariant = Cloud,
    onSurfaceVariant = Mist,
    error = ClayDark,
)

/**
 * Picks the dark or light scheme from the saved mode; there is no system-default option.
 */
@Composable
fun RecepcaoTheme(themeMode: ThemeMode, content: @Composable () -> Unit) {
    MaterialTheme(colorScheme = if (themeMode == ThemeMode.Dark) DarkColors else LightColors, content = content)
}
