/*
 * Renders a save text button that first hides the dialog by setting showDialog to false. It then
 * calls onSubmit only when both the selected id and the selected type holders are non-null.
 */
package com.sybedor.miravik.reports.view

import androidx.compose.material3.TextButton
import androidx.compose.runtime.Composable
import androidx.compose.runtime.MutableState
import com.sybedor.miravik.reports.common.ReportType
import components.ButtonLabels
import kotlin.jvm.internal.Ref

internal class SaveButton(
    private val selectedId: Ref.ObjectRef<String?>,
    private val selectedType: Ref.ObjectRef<ReportType?>,
    private val showDialog: MutableState<Boolean>,
    private val onSubmit: (String, ReportType) -> Unit
) {
    @Composable
    fun ButtonContent() {
        TextButton(
            onClick = {
                showDialog.value = false
                val id = selectedId.element
                if (id != null) {
                    val type = selectedType.element
                    if (type != null) {
                        onSubmit(id, type)
                    }
                }
            },
            content = ButtonLabels.save()
        )
    }
}
