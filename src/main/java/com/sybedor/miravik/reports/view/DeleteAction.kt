/*
 * Builds a row's delete action as a full-height icon in the delete color. A click stores the row's
 * id and report type in the shared ObjectRef holders, then sets showDialog to true. The holders
 * are plain references, not Compose state, so writing them triggers no recomposition; only the
 * showDialog write does.
 */
package com.sybedor.miravik.reports.view

import androidx.compose.foundation.layout.RowScope
import androidx.compose.foundation.layout.fillMaxHeight
import androidx.compose.runtime.Composable
import androidx.compose.runtime.MutableState
import androidx.compose.ui.Modifier
import com.sybedor.miravik.reports.common.ReportType
import reports.view.ActionIcon
import kotlin.jvm.internal.Ref
import app.ui.fonts.AppColors

internal class DeleteAction(
    private val selectedId: Ref.ObjectRef<String?>,
    private val selectedType: Ref.ObjectRef<ReportType?>,
    private val showDialog: MutableState<Boolean>,
    private val item: ReportListItem
) {
    @Composable
    fun RowScope.DeleteActionContent() {
        // A new OpenDeleteDialog instance becomes the click handler on each recomposition.
        ActionIcon(
            text = "Delete",
            contentDescription = "Delete",
            onClick = OpenDeleteDialog(),
            background = AppColors.deleteColor(),
            modifier = Modifier.fillMaxHeight()
        )
    }
    // Remembers the swiped row and opens the delete confirmation dialog.
    private inner class OpenDeleteDialog() : () -> Unit {
        override fun invoke() {
            // Both casts assume item is a RowItem. Any other ReportListItem throws
            // ClassCastException when the icon is clicked.
            selectedId.element = (item as ReportListItem.RowItem).id
            selectedType.element = (item as ReportListItem.RowItem).reportType
            // This is set last so that the id and type are already stored when the dialog turns
            // visible.
            showDialog.value = true
        }
    }
}
