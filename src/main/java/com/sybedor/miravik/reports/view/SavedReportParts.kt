/*
 * Builds the pieces of the saved-reports screen: the add dialog's save button and input fields,
 * and one row per saved report. None of them keeps state. Values come in as parameters and user
 * actions leave through callbacks, so the caller owns all text and dialog visibility. The delete
 * action arrives as a bare Button, so the caller must tie it to the row's report.
 */
package com.sybedor.miravik.reports.view

import androidx.compose.foundation.clickable
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.padding
import androidx.compose.material.icons.Icons
import androidx.compose.material.icons.filled.Delete
import androidx.compose.material.icons.filled.Email
import androidx.compose.material3.Icon
import androidx.compose.material3.IconButton
import androidx.compose.material3.Text
import androidx.compose.material3.TextButton
import androidx.compose.runtime.Composable
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp
import com.sybedor.miravik.reports.model.Report
import components.ButtonLabels
import java.text.DateFormat
import java.util.Date

/** Action buttons of a saved-report row. */
enum class Button { DELETE }

/** Save button of the add-report dialog: closes the dialog, then hands on the file name and recipients. */
@Composable
fun SaveDialog(
    onConfirmback: (String, String) -> Unit,
    fileName: String,
    onShowAddDialog: () -> Unit,
    emailRecipients: String,
    emailComment: String
) {
    // Hides the dialog, then hands on the values. A non-empty comment goes on a new line after the
    // recipients: recipients "R" and comment "C" give "R\nC", while an empty comment gives "R"
    // alone.
    TextButton(
        onClick = {
            onShowAddDialog()
            onConfirmback(fileName, if (emailComment.isEmpty()) emailRecipients else "$emailRecipients\n$emailComment")
        },
        content = ButtonLabels.save()
    )
}

/** Input fields of the add-report dialog. */
@Composable
fun ReportFields(
    emailRecipients: String,
    onEmailRecipientsChange: (String) -> Unit,
    emailComment: String,
    onCommentChange: (String) -> Unit,
    fileName: String,
    onFileNameChange: (String) -> Unit
) {
    // Each field shows the caller's value and reports edits through its callback, so typing
    // changes nothing unless the caller updates the value.
    Column {
        InputField(value = fileName, onValueChanged = onFileNameChange, placeHolder = "File name")
        InputField(value = emailRecipients, onValueChanged = onEmailRecipientsChange, placeHolder = "E-mail recipients")
        InputField(value = emailComment, onValueChanged = onCommentChange, placeHolder = "Comment")
    }
}

/** One saved report: its date (tap opens it), an e-mail icon and a delete icon. */
@Composable
fun ReportItem(
    report: Report,
    onItemClick: (Report) -> Unit,
    onEmailIconClick: (String) -> Unit,
    onItemAction: (Button) -> Unit
) {
    // Uses the device's default locale and time zone, so one report's title can read differently
    // on differently set devices.
    val title = DateFormat.getDateTimeInstance().format(Date(report.timestampMillis))
    Row(
        modifier = Modifier.fillMaxWidth().padding(horizontal = 16.dp, vertical = 8.dp),
        verticalAlignment = Alignment.CenterVertically
    ) {
        // weight(1f) gives the text all width left after the two icons, which pushes them to the
        // row's end. Only the text opens the report, not the whole row.
        Text(
            text = title,
            modifier = Modifier.weight(1f).clickable { onItemClick(report) },
            color = Color.White,
            fontSize = 16.sp
        )
        // The file name comes from the id: id 42 gives "Report-42.pdf".
        IconButton(onClick = { onEmailIconClick("Report-${report.id}.pdf") }) {
            Icon(imageVector = Icons.Default.Email, contentDescription = "E-mail", tint = Color.White)
        }
        // Only the button is passed, so the caller must bind the row's report.
        IconButton(onClick = { onItemAction(Button.DELETE) }) {
            Icon(imageVector = Icons.Default.Delete, contentDescription = "Delete", tint = Color.White)
        }
    }
}
