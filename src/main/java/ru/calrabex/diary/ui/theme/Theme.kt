/*
 * Supplies the diary app's visual theme to Compose content. One `darkTheme` flag picks a matching
 * pair: a custom `DiaryPalette` published through `LocalDiaryPalette`, and a Material 3 color
 * scheme passed to `MaterialTheme`. `MaterialTheme` also receives rounded shapes and a typography
 * set with adjusted sizes. Inside that, the default content color is set from the chosen scheme.
 * Screens wrapped in `DiaryTheme` can read both the Material scheme and the custom palette.
 */
package ru.calrabex.diary.ui.theme

import androidx.compose.foundation.isSystemInDarkTheme
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.material3.LocalContentColor
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.Shapes
import androidx.compose.material3.Typography
import androidx.compose.material3.darkColorScheme
import androidx.compose.material3.lightColorScheme
import androidx.compose.runtime.Composable
import androidx.compose.runtime.CompositionLocalProvider
import androidx.compose.runtime.staticCompositionLocalOf
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.text.font.FontFamily
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp

/**
 * The nine colors are passed by position, so their order must match the `DiaryPalette`
 * constructor's parameter order. Swapping two entries compiles but changes which role gets which
 * color. The third and fourth entries are the same in both palettes.
 */
private val LightPalette = DiaryPalette(
    Color(0xFF143D35),
    Color(0xFFF2FCF7),
    Color(0xFFA6E1CF),
    Color(0xFF143D35),
    Color(0xFFE0F0E9),
    Color(0xFFEDF5F1),
    Color(0xFF427A67),
    Color(0xFF9B6545),
    Color(0xFF607B94),
)

/**
 * This is the dark counterpart of `LightPalette`, with the same nine positions in the same order.
 * Positions 3 and 4 are identical to the light palette, so only the other seven differ between
 * modes.
 */
private val DarkPalette = DiaryPalette(
    Color(0xFFCDEBE1),
    Color(0xFF143D35),
    Color(0xFFA6E1CF),
    Color(0xFF143D35),
    Color(0xFF2C4038),
    Color(0xFF263A32),
    Color(0xFFA6CDBE),
    Color(0xFFD9B39A),
    Color(0xFFAFBFCE),
)

/**
 * Any composable that reads this outside a `DiaryTheme` gets `LightPalette` rather than an error.
 * Because it is a static composition local, swapping the provided palette recomposes everything
 * below the provider, not only the readers. That trade-off suits a value that changes only when
 * the theme mode flips.
 */
val LocalDiaryPalette = staticCompositionLocalOf { LightPalette }

/**
 * Light Material 3 scheme with every listed role set explicitly. Any role not named here keeps the
 * `lightColorScheme` default. The `surfaceContainer*` roles grow darker from `Lowest` (white)
 * through `Low`, the base, `High` and `Highest`, so raised containers read as tinted steps.
 */
private val Light = lightColorScheme(
    primary = Color(0xFF2E6A5A),
    onPrimary = Color.White,
    primaryContainer = Color(0xFFCDEBE1),
    onPrimaryContainer = Color(0xFF143D35),
    inversePrimary = Color(0xFFA6E1CF),
    secondary = Color(0xFF526B61),
    onSecondary = Color.White,
    secondaryContainer = Color(0xFFE0F0E9),
    onSecondaryContainer = Color(0xFF304B40),
    tertiary = Color(0xFF82563C),
    onTertiary = Color.White,
    tertiaryContainer = Color(0xFFF6E2D5),
    onTertiaryContainer = Color(0xFF573A28),
    background = Color(0xFFF1F6F3),
    onBackground = Color(0xFF21312B),
    surface = Color(0xFFFCFFFD),
    onSurface = Color(0xFF21312B),
    surfaceVariant = Color(0xFFE2ECE6),
    onSurfaceVariant = Color(0xFF54675D),
    surfaceTint = Color(0xFF2E6A5A),
    inverseSurface = Color(0xFF263C32),
    inverseOnSurface = Color(0xFFEEF7F1),
    error = Color(0xFFA43C35),
    onError = Color.White,
    errorContainer = Color(0xFFFBE1DC),
    onErrorContainer = Color(0xFF6E211C),
    outline = Color(0xFF7B8D82),
    outlineVariant = Color(0xFFD7E4DC),
    scrim = Color.Black,
    surfaceBright = Color(0xFFFCFFFD),
    surfaceDim = Color(0xFFDCE8E0),
    surfaceContainer = Color(0xFFEAF2ED),
    surfaceContainerHigh = Color(0xFFE1EDE6),
    surfaceContainerHighest = Color(0xFFD8E7DE),
    surfaceContainerLow = Color(0xFFFCFFFD),
    surfaceContainerLowest = Color.White,
)

/**
 * Dark scheme built role for role alongside `Light`. Here the container steps run the other way:
 * `Lowest` is darkest, and each higher step is lighter.
 */
private val Dark = darkColorScheme(
    primary = Color(0xFFA6E1CF),
    onPrimary = Color(0xFF143D35),
    primaryContainer = Color(0xFF2E5144),
    onPrimaryContainer = Color(0xFFD4EEE3),
    inversePrimary = Color(0xFF2E6A5A),
    secondary = Color(0xFFB9CEC3),
    onSecondary = Color(0xFF293C32),
    secondaryContainer = Color(0xFF2C4038),
    onSecondaryContainer = Color(0xFFDDECE3),
    tertiary = Color(0xFFE6AB86),
    onTertiary = Color(0xFF4A3021),
    tertiaryContainer = Color(0xFF5A4132),
    onTertiaryContainer = Color(0xFFF5DDCD),
    background = Color(0xFF111B17),
    onBackground = Color(0xFFEAF2ED),
    surface = Color(0xFF1D2B24),
    onSurface = Color(0xFFEAF2ED),
    surfaceVariant = Color(0xFF34463B),
    onSurfaceVariant = Color(0xFFB7C9BD),
    surfaceTint = Color(0xFFA6E1CF),
    inverseSurface = Color(0xFFE2EFE6),
    inverseOnSurface = Color(0xFF273B2E),
    error = Color(0xFFF5B6AB),
    onError = Color(0xFF601C16),
    errorContainer = Color(0xFF7D2B24),
    onErrorContainer = Color(0xFFFFDAD3),
    outline = Color(0xFF8A9E90),
    outlineVariant = Color(0xFF35493C),
    scrim = Color.Black,
    surfaceBright = Color(0xFF3B4E42),
    surfaceDim = Color(0xFF111B17),
    surfaceContainer = Color(0xFF24342A),
    surfaceContainerHigh = Color(0xFF2B3D31),
    surfaceContainerHighest = Color(0xFF35483A),
    surfaceContainerLow = Color(0xFF1D2B24),
    surfaceContainerLowest = Color(0xFF0D1712),
)

/**
 * The default follows the system setting. Callers can pass an explicit value to force a mode, for
 * example in previews.
 */
@Composable
fun DiaryTheme(
    darkTheme: Boolean = isSystemInDarkTheme(),
    content: @Composable () -> Unit,
) {
    // A fresh baseline `Typography()` is the source for every `copy` below. Styles not overridden
    // keep the library defaults; `titleSmall` and `labelSmall` are two such styles.
    val typography = Typography()
    // The same flag also chooses the Material scheme. This keeps the custom palette and the scheme
    // in the same mode.
    val palette = if (darkTheme) DarkPalette else LightPalette

    // The palette is provided outside `MaterialTheme`, so both it and the Material values reach
    // `content`.
    CompositionLocalProvider(LocalDiaryPalette provides palette) {
        // Corner radii rise in steps from 10 dp to 28 dp. Display and headline styles get
        // `SansSerif`, `SemiBold` and negative letter spacing that tightens as size grows:
        // `headlineSmall` at 24 sp gets -0.3 sp, while `displayLarge` at 52 sp (line height 56 sp)
        // gets -2 sp. Title, body and label styles change only size, line height or weight.
        MaterialTheme(
            colorScheme = if (darkTheme) Dark else Light,
            shapes = Shapes(
                extraSmall = RoundedCornerShape(10.dp),
                small = RoundedCornerShape(14.dp),
                medium = RoundedCornerShape(18.dp),
                large = RoundedCornerShape(24.dp),
                extraLarge = RoundedCornerShape(28.dp),
            ),
            typography = typography.copy(
                displayLarge = typography.displayLarge.copy(
                    fontSize = 52.sp,
                    lineHeight = 56.sp,
                    fontWeight = FontWeight.SemiBold,
                    fontFamily = FontFamily.SansSerif,
                    letterSpacing = (-2).sp,
                ),
                displayMedium = typography.displayMedium.copy(
                    fontSize = 44.sp,
                    lineHeight = 48.sp,
                    fontWeight = FontWeight.SemiBold,
                    fontFamily = FontFamily.SansSerif,
                    letterSpacing = (-1.5).sp,
                ),
                displaySmall = typography.displaySmall.copy(
                    fontSize = 36.sp,
                    lineHeight = 42.sp,
                    fontWeight = FontWeight.SemiBold,
                    fontFamily = FontFamily.SansSerif,
                    letterSpacing = (-1).sp,
                ),
                headlineLarge = typography.headlineLarge.copy(
                    fontSize = 32.sp,
                    lineHeight = 38.sp,
                    fontWeight = FontWeight.SemiBold,
                    fontFamily = FontFamily.SansSerif,
                    letterSpacing = (-0.8).sp,
                ),
                headlineMedium = typography.headlineMedium.copy(
                    fontSize = 28.sp,
                    lineHeight = 34.sp,
                    fontWeight = FontWeight.SemiBold,
                    fontFamily = FontFamily.SansSerif,
                    letterSpacing = (-0.6).sp,
                ),
                headlineSmall = typography.headlineSmall.copy(
                    fontSize = 24.sp,
                    lineHeight = 30.sp,
                    fontWeight = FontWeight.SemiBold,
                    fontFamily = FontFamily.SansSerif,
                    letterSpacing = (-0.3).sp,
                ),
                titleLarge = typography.titleLarge.copy(
                    fontSize = 22.sp,
                    lineHeight = 28.sp,
                    fontWeight = FontWeight.SemiBold,
                ),
                titleMedium = typography.titleMedium.copy(
                    fontSize = 16.sp,
                    lineHeight = 22.sp,
                    fontWeight = FontWeight.SemiBold,
                ),
                bodyLarge = typography.bodyLarge.copy(
                    fontSize = 16.sp,
                    lineHeight = 24.sp,
                ),
                bodyMedium = typography.bodyMedium.copy(
                    fontSize = 14.sp,
                    lineHeight = 20.sp,
                ),
                bodySmall = typography.bodySmall.copy(
                    fontSize = 12.sp,
                    lineHeight = 18.sp,
                ),
                labelLarge = typography.labelLarge.copy(
                    fontSize = 14.sp,
                    lineHeight = 20.sp,
                    fontWeight = FontWeight.Medium,
                ),
                labelMedium = typography.labelMedium.copy(
                    fontSize = 12.sp,
                    lineHeight = 16.sp,
                    fontWeight = FontWeight.Medium,
                ),
            ),
        ) {
            // This read of `MaterialTheme.colorScheme` must stay inside the `MaterialTheme`
            // lambda; outside it, the read would return the enclosing or default scheme instead of
            // the one chosen above. `Text` and icons without an explicit color then draw in
            // `onBackground`.
            CompositionLocalProvider(
                LocalContentColor provides MaterialTheme.colorScheme.onBackground,
                content = content,
            )
        }
    }
}
