package de.fenvizo.ui.theme

import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.Typography
import androidx.compose.material3.darkColorScheme
import androidx.compose.material3.lightColorScheme
import androidx.compose.runtime.Composable
import androidx.compose.runtime.CompositionLocalProvider
import androidx.compose.runtime.ReadOnlyComposable
import androidx.compose.runtime.staticCompositionLocalOf

private val LocalDesign = staticCompositionLocalOf { Designs.all.first() }

/** The design in effect where it is read. */
object Design {
    val current: FenviZoDesign
        @Composable @ReadOnlyComposable get() = LocalDesign.current
}

/** Provides [design] to [content], with a Material theme in its colours and fonts. */
@Composable
fun FenviZoTheme(design: FenviZoDesign, content: @Composable () -> Unit) {
    val colors = if (design.light) {
        lightColorScheme(
            primary = design.accent, onPrimary = design.onAccent,
            background = design.background, onBackground = design.text,
            surface = design.surface, onSurface = design.text,
            surfaceVariant = design.surfaceDeep, onSurfaceVariant = design.textSoft,
            outline = design.line,
        )
    } else {
        darkColorScheme(
            primary = design.accent, onPrimary = design.onAccent,
            background = design.background, onBackground = design.text,
            surface = design.surface, onSurface = design.text,
            surfaceVariant = design.surfaceDeep, onSurfaceVariant = design.textSoft,
            outline = design.line,
        )
    }
    val base = Typography()
    val typography = base.copy(
        headlineLarge = base.headlineLarge.copy(fontFamily = design.displayFont),
        headlineMedium = base.headlineMedium.copy(fontFamily = design.displayFont),
        headlineSmall = base.headlineSmall.copy(fontFamily = design.displayFont),
        titleLarge = base.titleLarge.copy(fontFamily = design.displayFont),
        bodyLarge = base.bodyLarge.copy(fontFamily = design.bodyFont),
        bodyMedium = base.bodyMedium.copy(fontFamily = design.bodyFont),
        bodySmall = base.bodySmall.copy(fontFamily = design.bodyFont),
        labelLarge = base.labelLarge.copy(fontFamily = design.displayFont),
        labelMedium = base.labelMedium.copy(fontFamily = design.displayFont),
    )
    CompositionLocalProvider(LocalDesign provides design) {
        MaterialTheme(colorScheme = colors, typography = typography, content = content)
    }
}
