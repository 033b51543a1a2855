/*
 * Draws a text-only action button on a solid background color, stretched to its parent's height
 * and only as wide as its label needs. The caller supplies the label, click handler and colors.
 * The font family comes from AppFonts.
 */
package reports.view

import androidx.compose.foundation.background
import androidx.compose.foundation.clickable
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.IntrinsicSize
import androidx.compose.foundation.layout.fillMaxHeight
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.width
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

@Composable
fun ActionIcon(
    text: String,
    onClick: () -> Unit,
    background: Color,
    modifier: Modifier = Modifier,
    contentDescription: String? = null,
    contentColor: Color = Color.White
) {
    // width(IntrinsicSize.Min) sizes the box to the label's minimum intrinsic width plus its 16dp
    // side padding. fillMaxHeight makes the box take the parent's full height, and the box centers
    // the label in it.
    Box(
        modifier = modifier
            .fillMaxHeight()
            .width(IntrinsicSize.Min)
            .background(background),
        contentAlignment = Alignment.Center
    ) {
        // Because clickable comes after padding in the chain, only the text's own bounds respond
        // to taps. The 16dp and 10dp padding ring is not clickable.
        Text(
            text = text,
            modifier = Modifier
                .padding(start = 16.dp, top = 10.dp, end = 16.dp, bottom = 10.dp)
                .clickable { onClick() }
                .background(background),
            color = contentColor,
            fontSize = 14.sp,
            fontWeight = FontWeight.Medium,
            fontFamily = AppFonts.fontFamily,
            textAlign = TextAlign.Center,
        )
    }
}
