/*
 * Lays out the header as one Column of three parts: a full-width Box that only places the close
 * button, then two centred Rows for the title and the line under it. The composable keeps no state
 * of its own. It hands onDismiss straight to the button and never calls it itself, so what closing
 * does is up to the caller.
 */
package signup

import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.padding
import androidx.compose.material3.Text
import androidx.compose.material3.TextButton
import androidx.compose.runtime.Composable
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.text.style.TextAlign
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp

/**
 * Header of the home screen's sign-up sheet: a close button at the top end, then the title and
 * the line under it. Tapping close calls onDismiss. Text is white, for the sheet's dark header.
 */
@Composable
fun bottomSheetHeaderContent(onDismiss: () -> Unit) {
    Column {
        // The Box must fill the width so that align(TopEnd) can push the button to the right edge.
        // A Box that only wraps the button would leave the alignment with no effect.
        Box(modifier = Modifier.fillMaxWidth()) {
            TextButton(
                onClick = onDismiss,
                modifier = Modifier.align(Alignment.TopEnd)
            ) {
                Text(text = "✕", color = Color.White, fontSize = 20.sp)
            }
        }
        Row(
            modifier = Modifier.fillMaxWidth().padding(bottom = 16.dp),
            horizontalArrangement = Arrangement.Center,
            verticalAlignment = Alignment.Top
        ) {
            Text(
                text = "Create an account",
                color = Color.White,
                fontSize = 32.sp,
                fontWeight = FontWeight.Medium
            )
        }
        // The padding calls add up in order. The horizontal 32dp keeps the long line wrapped away
        // from the sheet's sides, and the bottom 32dp separates the header from the content below
        // it.
        Row(
            modifier = Modifier.fillMaxWidth().padding(horizontal = 32.dp).padding(bottom = 32.dp),
            horizontalArrangement = Arrangement.Center,
            verticalAlignment = Alignment.Top
        ) {
            // Arrangement.Center centres the Text within the Row. Once the sentence wraps onto
            // several lines, it is textAlign that centres each line.
            Text(
                text = "Sign up to save your reports and settings across devices.",
                color = Color.White,
                fontSize = 16.sp,
                fontWeight = FontWeight.Normal,
                textAlign = TextAlign.Center
            )
        }
    }
}
