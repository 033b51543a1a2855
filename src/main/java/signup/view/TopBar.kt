/*
 * Draws a bar of fixed 56dp height in AppColors.topBarColor. The back button and the title are
 * both placed with align inside one Box, so they share the same space rather than sitting side by
 * side. As a result the title is centred on the whole bar, not on the space to the right of the
 * arrow.
 */
package signup.view

import androidx.compose.foundation.background
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.layout.padding
import androidx.compose.material.icons.Icons
import androidx.compose.material.icons.automirrored.filled.ArrowBack
import androidx.compose.material3.Icon
import androidx.compose.material3.IconButton
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp
import app.ui.fonts.AppColors
import app.ui.fonts.AppFonts

/**
 * Title bar of the account screens: a back arrow on the left (calls onBackClick) and the title centred.
 */
@Composable
fun TopBar(title: String, onBackClick: () -> Unit) {
    Box(
        modifier = Modifier
            .fillMaxWidth()
            .height(56.dp)
            .background(AppColors.topBarColor)
    ) {
        // CenterStart puts the button against the start edge, and the 4dp start padding moves it
        // slightly inward from that edge.
        IconButton(
            onClick = onBackClick,
            modifier = Modifier.align(Alignment.CenterStart).padding(start = 4.dp)
        ) {
            Icon(
                imageVector = Icons.AutoMirrored.Filled.ArrowBack,
                contentDescription = "Back",
                tint = AppColors.primaryText
            )
        }
        // The title and the arrow's tint both use AppColors.primaryText, so the two match against
        // the bar's background.
        Text(
            text = title,
            modifier = Modifier.align(Alignment.Center),
            color = AppColors.primaryText,
            fontSize = 20.sp,
            fontWeight = FontWeight.Medium,
            fontFamily = AppFonts.fontFamily
        )
    }
}
