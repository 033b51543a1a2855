/*
 * Renders a default-styled text button with the confirm label that calls onConfirm on each click
 * and keeps no state of its own.
 */
package com.sybedor.miravik.reports.view

import androidx.compose.material3.TextButton
import androidx.compose.runtime.Composable
import components.ButtonLabels

internal class ConfirmButton(
    private val onConfirm: () -> Unit
) {
    @Composable
    fun ButtonContent() {
        TextButton(
            onClick = { onConfirm() },
            content = ButtonLabels.confirm()
        )
    }
}
