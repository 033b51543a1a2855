package app.editaccount.ui

import androidx.compose.foundation.background
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.material3.CircularProgressIndicator
import androidx.compose.runtime.Composable
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import app.ui.fonts.AppColors

/**
 * Composable content used by the edit account screen.
 */
object EditAccountComposables {

    /**
     * Full-screen loading content: a progress indicator centered on the
     * background color.
     */
    val contentLambda: @Composable () -> Unit = {
        Column(
            modifier = Modifier
                .fillMaxSize()
                .background(AppColors.backgroundColor()),
            verticalArrangement = Arrangement.Center,
            horizontalAlignment = Alignment.CenterHorizontally,
        ) {
            // With no progress value given, the indicator is indeterminate. It keeps spinning
            // until the caller swaps this content for the loaded screen.
            CircularProgressIndicator()
        }
    }
}
