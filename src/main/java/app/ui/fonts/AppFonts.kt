package app.ui.fonts

import androidx.compose.ui.text.font.FontFamily

/** The font family of the Compose screens; the app bundles no font files, so it is the platform sans-serif. */
object AppFonts {
    val fontFamily: FontFamily = FontFamily.SansSerif

    fun primary(): FontFamily = fontFamily
}
