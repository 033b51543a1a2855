/*
 * Builds a bottom sheet drawn as two stacked rounded surfaces, with the caller's content placed
 * inside the inner one. The inner surface is shifted 6dp downward, so a thin strip of the outer
 * container color shows above it. The scrollable body and the drag handle are provided by
 * StackedHeaderScrollContent.
 */
package signup.view

import androidx.compose.foundation.layout.ColumnScope
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.offset
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.material3.Surface
import androidx.compose.runtime.Composable
import androidx.compose.ui.Modifier
import androidx.compose.ui.draw.clip
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.unit.Dp
import androidx.compose.ui.unit.dp
import app.ui.fonts.AppColors

/**
 * Both corner radii are applied only to the top corners, so the sheet keeps square bottom edges.
 */
@Composable
fun StackedHeaderBottomSheet(
    modifier: Modifier = Modifier,
    containerColor: Color = AppColors.surface, // outer rounded container
    outerCornerRadius: Dp = 34.dp,
    innerColor: Color = AppColors.accent,      // inner rounded header body
    innerCornerRadius: Dp = 30.dp,
    content: @Composable ColumnScope.() -> Unit
) {
    // With two arguments, RoundedCornerShape sets topStart and topEnd, and the bottom corners stay
    // at zero.
    Surface(
        modifier = modifier.fillMaxWidth(),
        shape = RoundedCornerShape(outerCornerRadius, outerCornerRadius),
        color = containerColor
    ) {

        // offset moves only where the inner surface is drawn, not its measured size, so the outer
        // surface is measured as though the inner one were not shifted.
        Surface(
            modifier = Modifier
                .fillMaxWidth()
                .offset(y = 6.dp)
                .clip(RoundedCornerShape(innerCornerRadius, innerCornerRadius)),
            shape = RoundedCornerShape(innerCornerRadius, innerCornerRadius),
            color = innerColor,
            tonalElevation = 4.dp,
        ) {
            // The caller's lambda runs inside this inner surface, below the drag handle that
            // StackedHeaderScrollContent adds.
            StackedHeaderScrollContent(content = content)
        }

    }
}
