package app.ui.fonts

import androidx.compose.ui.graphics.Color

/**
 * The app's Compose colour palette (the same values as the XML colours bd_blue, black_text,
 * black_light, gray_61, gray_88 and delete_red), for screens drawn with Compose: the reports
 * screens and the account / sign-up screens (light text on the dark background).
 * Some callers read a colour as a property, others call it as a function; both give the same value.
 */
object AppColors {
    private val brandBlue = Color(0xFF0072BC)
    private val darkBackground = Color(0xFF333333)
    private val grey = Color(0xFF9C9C9C)
    private val lightGrey = Color(0xFFE0E0E0)
    private val darkText = Color(0xFF212121)
    private val deleteRed = Color(0xFFE53935)

    val topBarColor: Color = brandBlue
    val secondaryTextColor: Color = grey
    val borderColor: Color = lightGrey
    val inputTextColor: Color = darkText

    /** Screen background behind the report rows (white text is drawn on it). */
    fun backgroundColor(): Color = darkBackground
    fun background(): Color = darkBackground
    fun topBar(): Color = brandBlue
    fun headerBackground(): Color = brandBlue
    fun divider(): Color = grey
    /** Text colour of the plain text buttons on the white dialogs. */
    fun contentColor(): Color = brandBlue
    fun deleteColor(): Color = deleteRed
    /** Colour of the corner cut of a section header; it is drawn with BlendMode.Clear, so only its alpha counts. */
    fun cutColor(): Color = Color.Black

    // Account, sign-in and sign-up screens.
    val accent: Color = brandBlue
    val divider: Color = grey
    val primaryText: Color = Color.White
    val readOnlyTextColor: Color = grey
    val secondaryText: Color = grey
    val surface: Color = darkBackground

    fun accent(): Color = brandBlue
    fun accentColor(): Color = brandBlue
    fun buttonContainer(): Color = brandBlue
    fun captionTextColor(): Color = grey
    fun cardColor(): Color = Color(0xFF424242)
    fun disabledButtonColor(): Color = grey
    fun disabledColor(): Color = grey
    fun errorText(): Color = deleteRed
    fun lightColor(): Color = Color.White
    fun linkColor(): Color = Color(0xFF4FA8E0)
    fun mutedColor(): Color = grey
    fun primary(): Color = brandBlue
    fun primaryColor(): Color = brandBlue
    fun secondary(): Color = Color(0xFF424242)
    fun secondaryTextColor(): Color = grey
    fun sheetBackgroundColor(): Color = darkBackground
}
