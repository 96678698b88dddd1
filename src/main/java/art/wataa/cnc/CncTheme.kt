/*
 * Builds a teal Material 3 theme and chooses the light or dark colour scheme from the system
 * dark-mode setting. Nine teal shades feed both schemes, while the neutral and error colours are
 * written as literals. CncTheme wraps its content in MaterialTheme, so descendants read these
 * colours through MaterialTheme.colorScheme.
 */
package art.wataa.cnc

import androidx.compose.foundation.isSystemInDarkTheme
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.darkColorScheme
import androidx.compose.material3.lightColorScheme
import androidx.compose.runtime.Composable
import androidx.compose.ui.graphics.Color

/**
 * The teal shades run from lightest to darkest as the number rises. Each value is packed ARGB with
 * alpha FF, so every colour is fully opaque.
 */
private val teal50 = Color(0xFFE0F2F1)
private val teal100 = Color(0xFFB2DFDB)
private val teal200 = Color(0xFF80CBC4)
private val teal300 = Color(0xFF4DB6AC)
private val teal400 = Color(0xFF26A69A)
private val teal500 = Color(0xFF009688)
private val teal700 = Color(0xFF00796B)
private val teal800 = Color(0xFF00695C)
private val teal900 = Color(0xFF004D40)

/**
 * The light scheme puts light teal50 text on dark teal800 primary and secondary colours to keep
 * contrast high. Containers use the pale teal100 to teal300 shades with dark teal900 text.
 */
private val CncLightColors = lightColorScheme(
    primary = teal800,
    onPrimary = teal50,
    primaryContainer = teal100,
    onPrimaryContainer = teal900,
    inversePrimary = teal200,
    secondary = teal800,
    onSecondary = teal50,
    secondaryContainer = teal200,
    onSecondaryContainer = teal900,
    tertiary = teal900,
    onTertiary = teal50,
    tertiaryContainer = teal300,
    onTertiaryContainer = teal900,
    background = Color(0xFFF5F6F7),
    onBackground = Color(0xFF202428),
    surface = Color.White,
    onSurface = Color(0xFF202428),
    surfaceVariant = Color(0xFFE9ECEF),
    onSurfaceVariant = Color(0xFF485159),
    surfaceTint = teal500,
    inverseSurface = Color(0xFF282D32),
    inverseOnSurface = Color(0xFFF5F6F7),
    error = Color(0xFFB3261E),
    onError = Color.White,
    errorContainer = Color(0xFFF9DEDC),
    onErrorContainer = Color(0xFF410E0B),
    outline = Color(0xFF69737C),
    outlineVariant = Color(0xFFCDD4DA),
    scrim = Color.Black,
    surfaceBright = Color.White,
    surfaceContainer = Color.White,
    surfaceContainerHigh = Color(0xFFEFF1F3),
    surfaceContainerHighest = Color(0xFFE7EAED),
    surfaceContainerLow = Color(0xFFFCFCFD),
    surfaceContainerLowest = Color.White,
    surfaceDim = Color(0xFFDFE3E6)
)

/**
 * The dark scheme reverses the light pairing: pale teal100 primary carries teal900 text, and the
 * deeper teal700 and teal800 containers carry teal50 text over near-black surfaces. inversePrimary
 * is teal800, the same colour as the light scheme's primary.
 */
private val CncDarkColors = darkColorScheme(
    primary = teal100,
    onPrimary = teal900,
    primaryContainer = teal700,
    onPrimaryContainer = teal50,
    inversePrimary = teal800,
    secondary = teal200,
    onSecondary = teal900,
    secondaryContainer = teal800,
    onSecondaryContainer = teal50,
    tertiary = teal300,
    onTertiary = teal900,
    tertiaryContainer = teal700,
    onTertiaryContainer = teal50,
    background = Color(0xFF131518),
    onBackground = Color(0xFFF0F1F4),
    surface = Color(0xFF202328),
    onSurface = Color(0xFFF0F1F4),
    surfaceVariant = Color(0xFF30353B),
    onSurfaceVariant = Color(0xFFC1C8CF),
    surfaceTint = teal400,
    inverseSurface = Color(0xFFE9ECEF),
    inverseOnSurface = Color(0xFF282D32),
    error = Color(0xFFF2B8B5),
    onError = Color(0xFF601410),
    errorContainer = Color(0xFF8C1D18),
    onErrorContainer = Color(0xFFF9DEDC),
    outline = Color(0xFFA2ABB4),
    outlineVariant = Color(0xFF454D55),
    scrim = Color.Black,
    surfaceBright = Color(0xFF363B41),
    surfaceContainer = Color(0xFF202328),
    surfaceContainerHigh = Color(0xFF282C31),
    surfaceContainerHighest = Color(0xFF33383E),
    surfaceContainerLow = Color(0xFF191C20),
    surfaceContainerLowest = Color(0xFF101215),
    surfaceDim = Color(0xFF131518)
)

/**
 * The scheme is chosen from isSystemInDarkTheme each time this composes. Both schemes are fixed,
 * so no wallpaper-based dynamic colour is used.
 */
@Composable
fun CncTheme(content: @Composable () -> Unit) {
    MaterialTheme(
        colorScheme = if (isSystemInDarkTheme()) CncDarkColors else CncLightColors,
        content = content
    )
}
