package reports.view

import androidx.compose.material.icons.Icons
import androidx.compose.material.icons.filled.Add
import androidx.compose.material3.Icon
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.ui.graphics.Color

/** Fixed title, text and icon slots of the saved-reports screen's dialogs and top bar. */
object AppDialogSlots {
    private fun text(value: String): @Composable () -> Unit = { Text(text = value) }

    fun addDialogTitle(): @Composable () -> Unit = text("Add Report")

    fun deleteDialogTitle(): @Composable () -> Unit = text("Delete Reports")

    fun deleteDialogText(): @Composable () -> Unit = text("Delete all saved reports?")

    /**
     * The delete dialog is closed only by its caller (through showConfirm), so it has no dismiss
     * button of its own.
     */
    fun deleteDialogDismissButton(): (@Composable () -> Unit)? = null

    fun reportDialogTitle(): @Composable () -> Unit = text("Send Report")

    fun reportDialogText(): @Composable () -> Unit = text("Send this report by e-mail?")

    fun addIcon(): @Composable () -> Unit = {
        Icon(imageVector = Icons.Default.Add, contentDescription = "Add", tint = Color.White)
    }
}
