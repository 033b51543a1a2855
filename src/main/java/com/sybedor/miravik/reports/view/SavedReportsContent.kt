/*
 * Draws the saved-reports screen: a top bar with back, title and add controls, a divider, and a
 * scrolling list of ReportItem rows built from the given reports. Three AlertDialogs are declared
 * before the bar. The add dialog and the per-report e-mail dialog are driven by local remembered
 * flags, while the delete-all confirmation appears only when the caller passes showConfirm as
 * true. Text typed into the add dialog and the report picked through a row's e-mail icon are held
 * in remembered state and handed back through SaveDialog's onConfirmback and through onAddReport.
 */
package com.sybedor.miravik.reports.view

import androidx.compose.foundation.Image
import androidx.compose.foundation.background
import androidx.compose.foundation.clickable
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.size
import androidx.compose.foundation.lazy.LazyColumn
import androidx.compose.foundation.lazy.items
import androidx.compose.foundation.lazy.rememberLazyListState
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.material3.AlertDialog
import androidx.compose.material3.HorizontalDivider
import androidx.compose.material3.IconButton
import androidx.compose.material3.Text
import androidx.compose.material3.TextButton
import androidx.compose.runtime.Composable
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.setValue
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.res.painterResource
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp
import reports.view.AppDialogSlots
import com.sybedor.miravik.reports.model.Report
import components.ButtonLabels
import app.ui.fonts.AppColors
import app.ui.fonts.AppFonts

/**
 * Holds only UI state; the report list and the delete confirmation flag come from the caller, and
 * every change to data goes out through the callback parameters.
 */
@Composable
fun ReportsContent(
    reports: List<Report>,
    showConfirm: Boolean,
    onBack: () -> Unit,
    onItemClick: (Report) -> Unit,
    onItemAction: (Report, Button) -> Unit,
    onDeleteAllReports: () -> Unit,
    onConfirmback: (String, String) -> Unit,
    onAddReport: (Report?, String) -> Unit
) {
   // Remembered so the list keeps its scroll position across recompositions.
   val listState = rememberLazyListState()
   // Kept as a MutableState object, not only as a delegate, so CancelButton can be handed the
   // state itself rather than a copied Boolean.
   val addDialogState = remember { mutableStateOf(false) }
   var showAddDialog by addDialogState
   // These three fields are remembered at screen level, outside the dialog's if block, and nothing
   // shown clears them, so typed text is still there when the add dialog is reopened.
   var fileName by remember { mutableStateOf("") }
   var emailRecipients by remember { mutableStateOf("") }
   var emailComment by remember { mutableStateOf("") }
   // Same pattern as addDialogState: the raw state object is passed to CloseButton and the
   // delegate below is used for reads and writes here.
   val reportDialogState = remember { mutableStateOf(false) }
   var showReportDialog by reportDialogState
   // Set when the e-mail icon of a report item is clicked
   var selectedReport by remember { mutableStateOf<Report?>(null) }
   // Receives the name that ReportItem passes to its e-mail icon callback; it is sent to
   // onAddReport together with selectedReport.
   var reportFileName by remember { mutableStateOf("") }
   Column(
        modifier = Modifier
            .fillMaxSize()
            .background(AppColors.background()),
        verticalArrangement = Arrangement.Top,
        horizontalAlignment = Alignment.Start
    ) {
       // Tapping outside the dialog sets the flag to false, which removes the dialog on the next
       // recomposition.
       if (showAddDialog) {
           AlertDialog(
               onDismissRequest = { showAddDialog = false },
               confirmButton = {
                   SaveDialog(
                       onConfirmback = onConfirmback,
                       fileName = fileName,
                       onShowAddDialog = { showAddDialog = false },
                       emailRecipients = emailRecipients,
                       emailComment = emailComment
                   )
               },
               dismissButton = {
                   CancelButton(addDialogState).ButtonContent()
               },
               title = AppDialogSlots.addDialogTitle(),
               text = {
                   ReportFields(
                       emailRecipients = emailRecipients,
                       onEmailRecipientsChange = { emailRecipients = it },
                       emailComment = emailComment,
                       onCommentChange = { emailComment = it },
                       fileName = fileName,
                       onFileNameChange = { fileName = it }
                   )
               },
               shape = RoundedCornerShape(8.dp),
               containerColor = Color.White
           )
       }
       // The dismiss request lambda is empty, so tapping outside does not close this dialog; it
       // stays until the caller sets showConfirm to false.
       if (showConfirm) {
           AlertDialog(
               onDismissRequest = { },
               confirmButton = {
                   ConfirmButton(onConfirm = onDeleteAllReports).ButtonContent()
               },
               dismissButton = AppDialogSlots.deleteDialogDismissButton(),
               title= AppDialogSlots.deleteDialogTitle(),
               text = AppDialogSlots.deleteDialogText(),
               containerColor = Color.White)
       }
       if (showReportDialog) {
           // Confirming first hides the dialog and then calls onAddReport. selectedReport is
           // passed as nullable because its type allows null, although the e-mail icon handler
           // sets it before opening the dialog.
           AlertDialog(
               onDismissRequest = { showReportDialog = false },
               confirmButton = {
                   TextButton(
                       onClick = {
                           showReportDialog = false
                           onAddReport(selectedReport, reportFileName)
                       },
                       content = ButtonLabels.save()
                   )
               },
               dismissButton = {
                   CloseButton(reportDialogState).ButtonContent()
               },
               title = AppDialogSlots.reportDialogTitle(),
               text = AppDialogSlots.reportDialogText(),
               containerColor = Color.White
           )
       }
       // Top Bar
       Row(
           modifier = Modifier
               .fillMaxWidth()
               .height(48.dp)
               .background(AppColors.topBar())
       ) {
           // Aligned to the bottom of the 48 dp row with a 10 dp bottom inset, so the three
           // children sit close to the lower edge of the bar.
           Box(
               modifier = Modifier
                   .fillMaxWidth()
                   .padding(start = 20.dp, end = 20.dp, bottom = 10.dp)
                   .align(Alignment.Bottom)
           ) {
               // Left slot of the bar; a click only invokes onBack, and leaving the screen is up
               // to the caller.
               Image(
                   painter = painterResource(2131231787),
                   contentDescription = "Back",
                   modifier = Modifier
                       .size(24.dp)
                       .align(Alignment.CenterStart)
                       .clickable { onBack() }
               )
               // Centred in the same Box as the back icon and the add button, so the title stays
               // centred whatever the widths of the two icons.
               Text(
                   text = "Saved Reports",
                   modifier = Modifier.align(Alignment.Center),
                   color = Color.White,
                   fontSize = 18.sp,
                   fontWeight = FontWeight.Normal,
                   fontFamily = AppFonts.primary()
               )
               // Right slot of the bar; it opens the add dialog by setting the local flag.
               IconButton(
                   onClick = { showAddDialog = true },
                   modifier = Modifier
                       .align(Alignment.CenterEnd)
                       .clickable { showAddDialog = true },
                   content = AppDialogSlots.addIcon()
               )
           }
       }
       // Wrapped in a Row so the divider draws as its own full-width line between the bar and the
       // list.
       Row {
           HorizontalDivider(thickness = 2.dp, color = AppColors.divider())
       }
       // LazyColumn with reports
       LazyColumn(
           state = listState
       ) {
           // Items carry no key, so rows are matched by position. Each row's lambdas capture its
           // own report, so the e-mail handler and onItemAction always refer to the report shown
           // in that row.
           items(reports) { report ->
               ReportItem(
                   report = report,
                   onItemClick = onItemClick,
                   onEmailIconClick = { name ->
                       selectedReport = report
                       reportFileName = name
                       showReportDialog = true
                   },
                   onItemAction = { button -> onItemAction(report, button) }
               )
           }
       }
   }
}
