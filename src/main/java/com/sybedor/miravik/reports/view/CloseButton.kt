/*
 * Renders a close text button with a transparent container and the app's content color. A click
 * only sets the shared showDialog state to false and calls nothing else.
 */
package com.sybedor.miravik.reports.view

import androidx.compose.material3.ButtonDefaults
import androidx.compose.material3.TextButton
import androidx.compose.runtime.Composable
import androidx.compose.runtime.MutableState
import androidx.compose.ui.graphics.Color
import components.ButtonLabels
import app.ui.fonts.AppColors

internal class CloseButton(
    private val showDialog: MutableState<Boolean>
) {
    @Composable
    fun ButtonContent() {
        val colors = ButtonDefaults.buttonColors(
            containerColor = Color.Transparent,
            contentColor = AppColors.contentColor()
        )

        // Because showDialog is a MutableState, writing false here recomposes every composable
        // that reads it.
        TextButton(
            onClick = { showDialog.value = false },
            colors = colors,
            content = ButtonLabels.close()
        )
    }
}
