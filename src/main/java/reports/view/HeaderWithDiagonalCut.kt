/*
 * Draws a clickable, full-width header bar with an expand/collapse arrow on the left, a centered
 * title, and a small triangle erased from its top-right corner. The bar draws into its own
 * offscreen layer, so the Canvas can punch a transparent notch through the header background and
 * leave everything else untouched.
 */
package reports.view

import androidx.compose.foundation.Canvas
import androidx.compose.foundation.background
import androidx.compose.foundation.clickable
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.size
import androidx.compose.foundation.layout.width
import androidx.compose.material.icons.Icons
import androidx.compose.material.icons.filled.KeyboardArrowDown
import androidx.compose.material.icons.filled.KeyboardArrowUp
import androidx.compose.material3.Icon
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.draw.clipToBounds
import androidx.compose.ui.graphics.BlendMode
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.graphics.CompositingStrategy
import androidx.compose.ui.graphics.Path
import androidx.compose.ui.graphics.graphicsLayer
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.text.style.TextAlign
import androidx.compose.ui.unit.Dp
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp
import app.ui.fonts.AppColors
import app.ui.fonts.AppFonts

/**
 * The caller owns the expanded state; a tap anywhere on the bar calls onClick, and cutSize is the
 * length of both legs of the corner triangle.
 */
@Composable
fun HeaderWithDiagonalCut(
    titleText: String,
    expanded: Boolean,
    onClick: () -> Unit,
    modifier: Modifier = Modifier,
    height: Dp = 32.dp,
    cutSize: Dp = 12.dp
) {
    // Arrow points up while expanded, showing that a tap will collapse.
    val icon = if (expanded) Icons.Default.KeyboardArrowUp else Icons.Default.KeyboardArrowDown

    // Offscreen compositing must precede background so that BlendMode.Clear in the Canvas erases
    // this layer's pixels and shows through to what lies behind, instead of acting on the wider
    // window content.
    Box(
        modifier = modifier
            .fillMaxWidth()
            .height(height)
            .graphicsLayer { compositingStrategy = CompositingStrategy.Offscreen }
            .background(AppColors.headerBackground())
            .clipToBounds()
            .clickable { onClick() },
        contentAlignment = Alignment.TopStart
    ) {
        // subtle triangle cut
        Canvas(modifier = Modifier.matchParentSize()) {
            val w = size.width
            val t = size.height
            // Converted with the current density, so 12.dp becomes 24px at density 2.
            val cut = cutSize.toPx()

            // With w = 300 and cut = 24, the vertices are (300,0), (276,0) and (300,24), a right
            // triangle in the top-right corner.
            val p = Path().apply {
                moveTo(w, 0f)
                lineTo(w - cut, 0f)
                lineTo(w, cut)
                close()
            }

            // Clear zeroes every pixel the path covers, whatever color is given.
            drawPath(
                path = p,
                color = AppColors.cutColor(), // ignored due to Clear
                blendMode = BlendMode.Clear
            )
        }

        // left arrow + centered title
        Row(
            modifier = Modifier.fillMaxSize().padding(horizontal = 0.dp),
            horizontalArrangement = Arrangement.Start,
            verticalAlignment = Alignment.CenterVertically
        ) {
            Icon(
                imageVector = icon, contentDescription = if (expanded) "Collapse" else "Expand",
                tint = Color.White,
                modifier = Modifier.size(40.dp)
            )

            // Weight gives the title all the width left between the icon and the spacer.
            Box(modifier = Modifier.weight(1f), contentAlignment = Alignment.Center) {
                Text(
                    text = titleText,
                    color = Color.White,
                    fontSize = 18.sp,
                    fontFamily = AppFonts.fontFamily,
                    fontWeight = FontWeight.Medium,
                    textAlign = TextAlign.Center
                )
            }
            // Matches the 40dp icon, so the title is centered on the whole bar.
            Spacer(Modifier.width(40.dp))

        }
    }
}
