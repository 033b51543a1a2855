/*
 * Builds the account editing screen in Jetpack Compose: a top bar with an optional Save action,
 * editable first and last name fields, a locked email row, and Delete Account, optional Change
 * Password and Log Out buttons stacked at the bottom. The caller decides everything: it passes the
 * current values and the flags that show the Save button, the password button and the two deletion
 * dialogs, and it gets every edit and click back through callbacks. Name edits live in local
 * remembered state and are passed to the caller on each keystroke. Both deletion dialogs reuse one
 * generic dialog composable that only shows text and forwards its two clicks.
 */
package app.editaccount.ui

import androidx.compose.foundation.background
import androidx.compose.foundation.border
import androidx.compose.foundation.clickable
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.material.icons.Icons
import androidx.compose.material.icons.filled.Lock
import androidx.compose.material3.AlertDialog
import androidx.compose.material3.Button
import androidx.compose.material3.ButtonColors
import androidx.compose.material3.ButtonDefaults
import androidx.compose.material3.HorizontalDivider
import androidx.compose.material3.Icon
import androidx.compose.material3.IconButton
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.setValue
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.platform.LocalConfiguration
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.text.input.ImeAction
import androidx.compose.ui.text.style.TextAlign
import androidx.compose.ui.text.style.TextOverflow
import androidx.compose.ui.unit.Dp
import androidx.compose.ui.unit.TextUnit
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp
import app.ui.fonts.AppColors
import app.ui.fonts.AppFonts
import createaccount.FieldTitle
import signup.view.InputField
import signup.view.TopBar

/**
 * Read-only field that displays text inside a bordered row next to a lock icon,
 * indicating the value cannot be edited here.
 */
@Composable
fun lockableInputField(
    value: String,
    horizontalPadding: Dp,
) {
    // Sizes come from the current screen dimensions in dp, so the field's spacing and height
    // follow the device's size.
    val configuration = LocalConfiguration.current
    val screenHeightDp: Dp = (configuration.screenHeightDp).dp
    val screenWidthDp: Dp = (configuration.screenWidthDp).dp
    var verticalPadding: Dp = screenHeightDp * 0.001f
    var verticalPadMin: Dp = (6f).dp
    // The bottom gap is 0.1% of screen height but never less than 6dp; on an 800dp-tall screen
    // 0.8dp is raised to 6dp.
    if (verticalPadding < verticalPadMin) {
        verticalPadding = verticalPadMin
    }

    // The white rounded border is drawn after the padding, so it outlines only the text and lock
    // icon, not the outer margins.
    Row(
        modifier =
            Modifier
                .fillMaxWidth()
                .padding(horizontal = horizontalPadding)
                .padding(bottom = verticalPadding)
                .border(1.dp, Color.White, shape = RoundedCornerShape(4.dp)),
        horizontalArrangement = Arrangement.Start,
        verticalAlignment = Alignment.CenterVertically,
    ) {
        var primaryText: Color = AppColors.primaryText
        var maxFontSize: TextUnit = 20.sp
        var textAlignment: TextAlign = TextAlign.Left
        var overflowBehavior: TextOverflow = TextOverflow.Ellipsis
        var maxLines: Int = 1
        // weight(1f) gives the text all width left after the icon, and one line with ellipsis cuts
        // a long value short instead of wrapping. Its height is 3% of screen height capped at
        // 30dp: 800dp gives 24dp, while 1200dp would give 36dp and is held to 30dp.
        Text(
            text = value,
            modifier =
                Modifier
                    .fillMaxWidth()
                    .padding(8.dp).padding(end = 0.dp)
                    .height((screenHeightDp * 0.03f).coerceAtMost(30.dp))
                    .weight(1f),
            color = primaryText,
            fontSize = maxFontSize,
            fontWeight = FontWeight.Normal,
            fontFamily = AppFonts.fontFamily,
            textAlign = textAlignment,
            overflow = overflowBehavior,
            maxLines = maxLines,
        )

        // The lock icon marks the value as not editable here; this row has no text input, so the
        // value can only change through the value argument.
        IconButton(
            onClick = { },
        ) {
            Icon(imageVector = Icons.Filled.Lock, contentDescription = null)
        }
    }
}

/**
 * The dialog's own dismiss request does nothing, so tapping outside or pressing back leaves it
 * open; it goes away only when the caller stops composing it. Confirm and cancel are plain
 * clickable texts, not Material buttons.
 */
@Composable
/**
 * Generic confirmation dialog used for account deletion confirmations.
 */
fun accountDeletionDialog(
    dialogTitle: String,
    dialogText: String,
    confirmationButtonText: String,
    cancellationButtonText: String,
    onConfirmationClick: () -> Unit,
    onCancelClick: () -> Unit,
) {
    AlertDialog(
        onDismissRequest = { },
        confirmButton = {
            Row(
                modifier = Modifier.fillMaxWidth(),
                horizontalArrangement = Arrangement.Center,
                verticalAlignment = Alignment.Top,
            ) {
                // The confirm text calls onConfirmationClick directly; this composable holds no
                // state, so any closing or follow-up work belongs to that callback.
                Text(text = confirmationButtonText, modifier = Modifier.clickable(onClick = onConfirmationClick))
            }
        },
        modifier = Modifier.padding(top = 0.dp),
        dismissButton = {
            Row(
                modifier = Modifier.fillMaxWidth(),
                horizontalArrangement = Arrangement.Center,
                verticalAlignment = Alignment.Top,
            ) {
                Text(text = cancellationButtonText, modifier = Modifier.clickable(onClick = onCancelClick))
            }
        },
        title = {
            Row(
                modifier = Modifier.fillMaxWidth(),
                horizontalArrangement = Arrangement.Center,
                verticalAlignment = Alignment.Top,
            ) {
                var titleSize: TextUnit = 18.sp
                var medium: FontWeight = FontWeight.Medium
                Text(
                    text = dialogTitle,
                    fontSize = titleSize,
                    fontWeight = medium,
                    fontFamily = AppFonts.fontFamily,
                )
            }
        },
        text = {
            Column(verticalArrangement = Arrangement.Top, horizontalAlignment = Alignment.Start) {
                // The body is set in the secondary text colour at 16sp, smaller than the 18sp
                // medium-weight title above it.
                Row(
                    modifier = Modifier.padding(top = 0.dp),
                    horizontalArrangement = Arrangement.Start,
                    verticalAlignment = Alignment.Top,
                ) {
                    var secondaryText: Color = AppColors.secondaryText
                    var bodySize: TextUnit = 16.sp
                    var normal: FontWeight = FontWeight.Normal
                    Text(
                        text = dialogText,
                        color = secondaryText,
                        fontSize = bodySize,
                        fontWeight = normal,
                        fontFamily = AppFonts.fontFamily,
                    )
                }
            }
        },
        containerColor = Color.White,
    )
}

@Composable
fun editAccountForm(
    emailText: String,
    firstName: String?,
    lastName: String?,
    showSaveButton: Boolean,
    showChangePasswordButton: Boolean,
    showDeleteAccountDialog: Boolean,
    showThirdPartyDeleteDialog: Boolean,

    // Callbacks
    onBackClick: () -> Unit,
    onChangePasswordSubmission: () -> Unit,
    onLogoutClick: () -> Unit,
    onFirstNameChange: (String) -> Unit,
    onLastNameChange: (String) -> Unit,
    onSaveButtonClick: () -> Unit,
    onDeleteAccountButtonClick: () -> Unit,
    onDeleteAccountDialogYesClick: () -> Unit,
    onDeleteAccountDialogCancelClick: () -> Unit,
    onDeleteThirdPartyAccountDialogYesClick: () -> Unit,
    onDeleteThirdPartyAccountDialogCancelClick: () -> Unit,
) {
    // The nullable parameters are shadowed by non-null locals, so a missing name shows as an empty
    // field and is also used as the remember key below.
    var firstName: String = firstName ?: ""
    var lastName: String = lastName ?: ""

    // Keyed on the argument, `remember` resets the field when a later, different `firstName`
    // arrives; otherwise the typed text stays until this composable leaves the composition.
    var firstNameState by remember(firstName) { mutableStateOf(value = firstName) }
    var lastNameState by remember(lastName) { mutableStateOf(value = lastName) }
    // `emailState` is never written here, so the locked email follows `emailText` through the
    // `remember` key.
    var emailState by remember(emailText) { mutableStateOf(value = emailText) }

    // Each dialog is composed only while its flag is true, and the two flags are independent, so
    // both dialogs appear at once if the caller sets both.
    if (showDeleteAccountDialog) {
        accountDeletionDialog(
            dialogTitle = "Are you sure you want to delete your account?",
            dialogText = "An account is required to use MiraVik. If you delete your account, you will have to create a new one to continue using MiraVik.",
            confirmationButtonText = "Yes",
            cancellationButtonText = "Cancel",
            onConfirmationClick = onDeleteAccountDialogYesClick,
            onCancelClick = onDeleteAccountDialogCancelClick
        )
    }
    // This dialog carries its own confirm and cancel callbacks, so the caller can tell this path
    // apart from the ordinary deletion dialog.
    if (showThirdPartyDeleteDialog) {
        accountDeletionDialog(
            dialogTitle = "Confirm Deletion",
            dialogText = "Since you signed up using a third party account, you will have to confirm the deletion with your account provider.",
            confirmationButtonText = "Proceed",
            cancellationButtonText = "Cancel",
            onConfirmationClick = onDeleteThirdPartyAccountDialogYesClick,
            onCancelClick = onDeleteThirdPartyAccountDialogCancelClick
        )
    }
    // One shape is used both for the accent border and for the Button itself, so the outline
    // follows the button's corners on all three buttons.
    var buttonShape: RoundedCornerShape = RoundedCornerShape(4.dp)
    var buttonModifier: Modifier =
        Modifier.border(1.dp, AppColors.accent, shape = buttonShape).fillMaxWidth()
    var buttonColors: ButtonColors =
        ButtonDefaults.buttonColors(
            containerColor = AppColors.surface,
        )
    Column(
        modifier = Modifier.fillMaxSize().background(AppColors.surface),
        verticalArrangement = Arrangement.Top,
        horizontalAlignment = Alignment.Start,
    ) {
        Row(
            horizontalArrangement = Arrangement.Start,
            verticalAlignment = Alignment.Top,
        ) {
            // The Save text sits inside the same Box as the top bar and is aligned to its bottom
            // end, so it overlays the bar's right side instead of taking a row of its own.
            Box(contentAlignment = Alignment.TopStart) {
                TopBar(title = "MiraVik Account", onBackClick = onBackClick)

                if (showSaveButton) {
                    Text(
                        text = "Save",
                        modifier =
                            Modifier
                                .align(Alignment.BottomEnd)
                                .padding(end = 16.dp, bottom = 10.dp)
                                .clickable(onClick = onSaveButtonClick),
                        color = AppColors.accent,
                        fontSize = 18.sp,
                        fontWeight = FontWeight.Normal,
                        fontFamily = AppFonts.fontFamily,
                    )
                }
            }
        }
        Row(
            horizontalArrangement = Arrangement.Start,
            verticalAlignment = Alignment.Top,
        ) {
            // The divider lies between the top bar and the form fields.
            HorizontalDivider(thickness = 2.dp, color = AppColors.divider)
        }
        FieldTitle(title = "First Name", isRequired = true)
        // The new text is written to local state before the caller is told, so the field shows
        // each keystroke even if the caller never passes the value back; ImeAction.Next moves
        // focus on toward the last name.
        InputField(
            firstNameState,
            { newValue ->
                firstNameState = newValue
                onFirstNameChange(newValue)
            },
            24.dp, ImeAction.Next
        )
        FieldTitle(title = "Last Name", isRequired = false)
        // Done on the last editable field ends keyboard entry, since the email below cannot be
        // typed into.
        InputField(
            lastNameState,
            { newValue ->
                lastNameState = newValue
                onLastNameChange(newValue)
            },
            24.dp, ImeAction.Done
        )
        FieldTitle(title = "Email", isRequired = true)
        // The email is shown through the locked row, so it cannot be edited on this screen.
        lockableInputField(emailState, horizontalPadding = 24.dp)
        // The filling Row and the Column with bottom arrangement push the buttons to the bottom of
        // the space left under the fields.
        Row(
            modifier = Modifier.fillMaxSize(),
            horizontalArrangement = Arrangement.Start,
            verticalAlignment = Alignment.Top,
        ) {
            Column(
                modifier = Modifier.fillMaxSize(),
                verticalArrangement = Arrangement.Bottom,
                horizontalAlignment = Alignment.Start,
            ) {
                Row(
                    modifier = Modifier.fillMaxWidth().padding(horizontal = 24.dp).padding(bottom = 16.dp),
                    // Fill all available width and pad bottom spacing.
                    horizontalArrangement = Arrangement.Center,
                    verticalAlignment = Alignment.Top,
                ) {
                    Button(
                        onClick = onDeleteAccountButtonClick,
                        modifier = buttonModifier,
                        shape = buttonShape,
                        colors = buttonColors,
                    ) {
                        Text(text = "Delete Account")
                    }
                }
                // Change Password is added only when the caller allows it; when hidden, Delete
                // Account sits directly above Log Out.
                if (showChangePasswordButton) {
                    Row(
                        modifier = Modifier.fillMaxWidth().padding(horizontal = 24.dp).padding(bottom = 16.dp),
                        horizontalArrangement = Arrangement.Center,
                        verticalAlignment = Alignment.Top,
                    ) {
                        Button(
                            onClick = onChangePasswordSubmission,
                            modifier = buttonModifier,
                            shape = buttonShape,
                            colors = buttonColors,
                        ) {
                            Text(text = "Change Password")
                        }
                    }
                }
                // Log Out is the last button and gets a 35dp bottom gap, larger than the 16dp
                // between buttons, to hold it off the screen's bottom edge.
                Row(
                    modifier =
                        Modifier
                            .fillMaxWidth()
                            .padding(horizontal = 24.dp)
                            .padding(bottom = 35.dp),
                    // Fill all available width and pad bottom spacing.
                    horizontalArrangement = Arrangement.Center,
                    verticalAlignment = Alignment.Top,
                ) {
                    Button(
                        onClick = onLogoutClick,
                        modifier = buttonModifier,
                        shape = buttonShape,
                        colors = buttonColors,
                    ) {
                        Text(text = "Log Out")
                    }
                }
            }
        }
    }
}
