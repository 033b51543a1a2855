/*
 * Shows a fixed, two-part heading for account sign-up: a large title row above a smaller, centered
 * explanatory message, both white and set in the app font family. Neither the text nor the styling
 * is configurable, so any change to the wording or size must be made here.
 */
package signup.view

import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.IntrinsicSize
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.layout.padding
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.text.style.TextAlign
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp
import app.ui.fonts.AppFonts

/**
 * Takes no parameters and emits its content without a surrounding modifier, so the caller controls
 * placement through whatever layout contains it.
 */
@Composable
fun SettingsCreateAccountHeaderContent() {
    Column {

        // IntrinsicSize.Min sizes the row to its children's minimum intrinsic height, which is the
        // single line of title text, and the 16dp bottom padding separates the title from the
        // message.
        Row(
            modifier             = Modifier.
                fillMaxWidth().height(IntrinsicSize.Min).
                padding(bottom = 16.dp),
            horizontalArrangement = Arrangement.Center,
            verticalAlignment    = Alignment.Top
        ) {
            Text(
                text       = "Create an account",
                color      = Color.White,
                fontSize   = 32.sp,
                fontFamily = AppFonts.fontFamily,
                fontWeight = FontWeight.Medium
            )
        }

        // The 32dp horizontal padding narrows the space for the message so it wraps before
        // reaching the edges, and the 32dp bottom padding leaves room below the whole header.
        Row(
            modifier             = Modifier.
                fillMaxWidth().padding(horizontal = 32.dp, vertical = 0.dp).padding(bottom = 32.dp),
            horizontalArrangement = Arrangement.Center,
            verticalAlignment    = Alignment.Top
        ) {
            // horizontalArrangement centers only the Text node inside the row, so textAlign Center
            // is also needed to center each wrapped line.
            Text(
                text       = "You're using Guest Mode. Sign up to manage your account and save settings across devices.",
                color      = Color.White,
                fontSize   = 16.sp,
                fontFamily = AppFonts.fontFamily,
                fontWeight = FontWeight.Normal,
                textAlign  = TextAlign.Center
            )
        }

    }

}
