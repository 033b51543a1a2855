package components

import androidx.compose.foundation.layout.RowScope
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable

/** Label slots for the text buttons of the report dialogs (TextButton's content). */
object ButtonLabels {
    private fun label(text: String): @Composable RowScope.() -> Unit = { Text(text = text) }

    fun cancel(): @Composable RowScope.() -> Unit = label("Cancel")
    fun close(): @Composable RowScope.() -> Unit = label("Close")
    fun confirm(): @Composable RowScope.() -> Unit = label("Confirm")
    fun save(): @Composable RowScope.() -> Unit = label("Save")
}
