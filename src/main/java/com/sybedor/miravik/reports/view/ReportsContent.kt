/*
 * Draws the saved-reports screen: a top bar, a lazy list of section headers, swipeable report rows
 * and empty-state text, with up to three dialogs declared alongside it. Remembered local state
 * controls two of the dialogs. showConfirm opens the delete confirmation, and showNewReport opens
 * the new-report form, whose typed text lives in vinInput and troubleCodeInput. The third dialog
 * is opened only by the caller's isInternetRequiredDialogVisible flag and is closed through
 * onErrorDismissed. A row's DeleteAction and the confirm dialog's SaveButton receive the same two
 * Ref boxes and showConfirm, which is how the chosen row reaches onDelete.
 */
package com.sybedor.miravik.reports.view

import androidx.compose.foundation.background
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.lazy.LazyListState
import androidx.compose.material3.AlertDialog
import androidx.compose.material3.TextButton
import com.sybedor.miravik.reports.common.ReportType
import kotlin.jvm.internal.Ref
import app.ui.fonts.AppColors
import androidx.compose.foundation.layout.IntrinsicSize
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.lazy.LazyColumn
import androidx.compose.foundation.lazy.items
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.setValue
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.text.style.TextAlign
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp
import reports.view.HeaderWithDiagonalCut
import app.ui.fonts.AppFonts

/**
 * Renders each list item by its type; header clicks go to onToggleFilter and row clicks to
 * onItemClick through ReportRow; a row's swipe action asks before onDelete.
 */
@Composable
fun ReportsContent(
    isGenerateReportProgressIndicatorVisible: Boolean,
    reports: List<ReportListItem>,
    onItemClick: (String, ReportType) -> Unit,
    onToggleFilter: (ReportType) -> Unit,
    onUpdate: () -> Unit,
    onGenerate: (String, String) -> Unit,
    onDelete: (String, ReportType) -> Unit,
    isInternetRequiredDialogVisible: Boolean,
    onErrorDismissed: () -> Unit,
    pageScrollState: LazyListState
) {
    // The swiped row's id and type, set by its delete action and read by the delete dialog; remembered,
    // as opening the dialog recomposes this function.
    val deleteTarget = remember { Ref.ObjectRef<String?>() }
    val pendingDelete = remember { Ref.ObjectRef<ReportType?>() }
    // The Ref boxes are not Compose state, so writing them alone redraws nothing. The confirm
    // dialog appears only once showConfirm becomes true.
    val showConfirm = remember { mutableStateOf(false) }
    val showNewReport = remember { mutableStateOf(false) }
    // Nothing here resets these two strings when the form is dismissed or after onGenerate, so
    // reopening New shows the last typed values.
    var vinInput by remember { mutableStateOf("") }
    var troubleCodeInput by remember { mutableStateOf("") }

    // Dismissing by tapping outside only hides the dialog. The Ref boxes keep the last target
    // until a delete action writes them again.
    if (showConfirm.value) {
        AlertDialog(
            onDismissRequest = { showConfirm.value = false },
            confirmButton = { SaveButton(deleteTarget, pendingDelete, showConfirm, onDelete).ButtonContent() },
            dismissButton = { CancelButton(showConfirm).ButtonContent() },
            text = { Text(text = "Delete this report?") }
        )
    }
    if (showNewReport.value) {
        AlertDialog(
            onDismissRequest = { showNewReport.value = false },
            confirmButton = {
                ConfirmButton(onConfirm = {
                    if (isSearchInputValid(vinInput, troubleCodeInput)) {
                        // Only when isSearchInputValid accepts both strings does the form close
                        // and onGenerate get them, VIN first. Otherwise the tap does nothing and
                        // the form stays open with no message.
                        showNewReport.value = false
                        onGenerate(vinInput, troubleCodeInput)
                    }
                }).ButtonContent()
            },
            dismissButton = { CloseButton(showNewReport).ButtonContent() },
            text = {
                Column {
                    // Each keystroke writes the delegated state, which recomposes the dialog and
                    // feeds the new text back in as value.
                    InputField(value = vinInput, onValueChanged = { vinInput = it }, placeHolder = "VIN")
                    InputField(value = troubleCodeInput, onValueChanged = { troubleCodeInput = it }, placeHolder = "Trouble code")
                }
            }
        )
    }
    // Both an outside tap and Dismiss only call onErrorDismissed. The dialog stays up until the
    // caller passes false.
    if (isInternetRequiredDialogVisible) {
        AlertDialog(
            onDismissRequest = { onErrorDismissed() },
            confirmButton = { TextButton(onClick = { onErrorDismissed() }) { Text(text = "Dismiss") } },
            text = { Text(text = "No Internet, please try later") }
        )
    }

    // The dialogs above are declared outside this wrapper. The overlay's isLoading flag covers
    // only the top bar and the list.
    LoadingOverlay(isLoading = isGenerateReportProgressIndicatorVisible) {
    Column(modifier = Modifier.fillMaxSize().background(AppColors.backgroundColor())) {
    Row(
        modifier = Modifier.fillMaxWidth().height(48.dp).background(AppColors.topBar()),
        verticalAlignment = Alignment.CenterVertically
    ) {
        // Back calls onUpdate and nothing else.
        TextButton(onClick = { onUpdate() }) { Text(text = "Back", color = Color.White) }
        Text(
            text = "Saved Reports",
            modifier = Modifier.weight(1f),
            color = Color.White,
            fontSize = 18.sp,
            fontFamily = AppFonts.fontFamily,
            textAlign = TextAlign.Center
        )
        // New only opens the form. Generation starts from the form's confirm button, and only
        // after validation.
        TextButton(onClick = { showNewReport.value = true }) { Text(text = "New", color = Color.White) }
    }
    // No key is given, so each lazy slot is identified by its index in reports.
    LazyColumn(state = pageScrollState) {
        // There is one slot per element, in list order. An empty reports list shows no
        // placeholder, because empty-state text appears only when the list holds a NoReportsItem.
        items(reports) { item ->
            when (item) {

                is ReportListItem.SectionHeaderItem -> {
                    // Clicks are wrapped in ReportItemClick with onToggleFilter and this header.
                    // The expanded look reads item.isExpanded, so a toggle shows only once the
                    // caller passes a new list.
                    Row(
                        modifier = Modifier
                            .fillMaxWidth()
                            .padding(start = 8.dp, top = 8.dp, end = 8.dp, bottom = 16.dp),
                        horizontalArrangement = Arrangement.Start,
                        verticalAlignment = Alignment.Top
                    ) {
                        //REPORT HEADER
                        HeaderWithDiagonalCut(
                            titleText = item.text,
                            expanded = item.isExpanded,
                            onClick = ReportItemClick(onToggleFilter, item),
                            height = 30.dp,
                            cutSize = 10.dp
                        )
                    }
                }

                is ReportListItem.RowItem -> {
                    // IntrinsicSize.Min fixes the row height at its children's minimum intrinsic
                    // height. This gives children that fill the height, such as swipe actions, a
                    // bounded size.
                    Row(
                        modifier = Modifier
                            .fillMaxWidth()
                            .height(IntrinsicSize.Min)
                            .padding(start = 24.dp, top = 0.dp, end = 24.dp, bottom = 16.dp),
                        horizontalArrangement = Arrangement.Start,
                        verticalAlignment = Alignment.Top
                    ) {
                        // isOpen is always passed as false; this function holds no per-row
                        // revealed state.
                        SwipeableItemWithActions(
                            isOpen = false,
                            Actions = {
                                with(DeleteAction(deleteTarget, pendingDelete, showConfirm, item)) {
                                    // The row item given here is the only source of the id and
                                    // type that the confirm dialog later passes to onDelete.
                                    DeleteActionContent()
                                }
                            },
                            Content = {
                                ReportRow(item, onItemClick).RowContent()
                            }
                        )
                    }
                }
                is ReportListItem.NoReportsItem -> {
                    // The empty-state row uses the same padding as section headers, not the deeper
                    // row indent.
                    Row(
                        modifier = Modifier
                            .fillMaxWidth()
                            .padding(start = 8.dp, top = 8.dp, end = 8.dp, bottom = 16.dp),
                        horizontalArrangement = Arrangement.Start,
                        verticalAlignment = Alignment.Top
                    ) {
                        Text(
                            modifier = Modifier.fillMaxWidth(),
                            text = item.text,
                            color = Color.White,
                            fontSize = 14.sp,
                            fontFamily = AppFonts.fontFamily,
                            fontWeight = FontWeight.Normal,
                            textAlign = TextAlign.Center
                        )
                    }
                }
            }
        }
    }
    }
    }
}
