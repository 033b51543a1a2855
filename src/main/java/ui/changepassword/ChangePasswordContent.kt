/*
 * Renders a password-change form: a top bar with a back action, a divider, and then either a
 * centred spinner or the form itself. The form has two masked input fields, an optional error line
 * and a Cancel/Submit button pair. The composable holds the typed text itself and forwards each
 * edit through the two text-change callbacks, so the caller sees every keystroke but never sets
 * the fields. Error text, submit readiness and loading state arrive as parameters, and
 * recomposition redraws the form when the caller changes them. Back, Cancel and Submit clicks go
 * straight to the caller's lambdas.
 */
package ui.changepassword

import androidx.compose.foundation.BorderStroke
import androidx.compose.foundation.background
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.material3.ButtonDefaults
import androidx.compose.material3.Button
import androidx.compose.material3.CircularProgressIndicator
import androidx.compose.material3.HorizontalDivider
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
import androidx.compose.ui.text.input.ImeAction
import androidx.compose.ui.text.style.TextAlign
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp
import app.ui.fonts.AppColors
import app.ui.fonts.AppFonts
import createaccount.FieldTitle
import signup.view.InputField
import signup.view.TopBar

/**
 * Apart from the two remembered text values, everything shown is driven by the parameters, which
 * are read fresh on each recomposition.
 */
@Composable
fun ChangePasswordContent(
    errorMessage: String?,
    canSubmit: Boolean,
    isLoading: Boolean,
    onCurrentPasswordTextChange: (String) -> Unit,
    onNewPasswordTextChange: (String) -> Unit,
    onBackClick: () -> Unit,
    onChangePasswordSubmission: () -> Unit,
    onCancelClick: () -> Unit
) {
    // Both values are remembered above the isLoading branch, so text typed before a submission is
    // still there when the spinner gives way to the form again. Plain remember does not keep them
    // if this composable leaves composition or the activity is recreated.
    var currentPassword by remember { mutableStateOf("") }
    var newPassword by remember { mutableStateOf("") }

    Column(
        modifier = Modifier
            .fillMaxSize()
            .background(AppColors.background())
    ) {
        Row(verticalAlignment = Alignment.Top)
        {
            TopBar(
                title = "Change Password",
                onBackClick = onBackClick,
            )
        }
        Row(verticalAlignment = Alignment.Top)
        {
            HorizontalDivider(thickness = 2.dp, color = AppColors.accent())
        }

        // While loading, the spinner replaces the fields and both buttons, so no edit or click can
        // reach the callbacks until isLoading turns false.
        if (isLoading) {
            Row(
                modifier = Modifier.fillMaxSize(),
                horizontalArrangement = Arrangement.Center,
                verticalAlignment = Alignment.CenterVertically
            ) {
                // fillMaxSize on the row takes the space left in the column below the divider, so
                // the spinner centres in that area rather than on the whole screen.
                CircularProgressIndicator(color = Color.White)
            }
        } else {
            FieldTitle("Current Password", true)
            // Each edit updates the local state first and then passes the same string to the
            // caller, keeping the shown value and the caller's copy in step. onSubmit is an empty
            // lambda here and in the second field, so this screen attaches no handler to the
            // keyboard's Next or Done action.
            InputField(
                value = currentPassword,
                onValueChanged = {
                    currentPassword = it
                    onCurrentPasswordTextChange(it)
                },
                horizontalPadding = 24.dp,
                imeAction = ImeAction.Next,
                isPassword = true,
                onSubmit = {},
            )
            FieldTitle("New Password", true)
            InputField(
                value = newPassword,
                onValueChanged = {
                    newPassword = it
                    onNewPasswordTextChange(it)
                },
                horizontalPadding = 24.dp,
                imeAction = ImeAction.Done,
                isPassword = true,
                onSubmit = {},
            )
            // Only null hides this row; an empty string still adds the padded row, with no visible
            // text.
            if (errorMessage != null) {
                Row(
                    modifier = Modifier
                        .padding(horizontal = 24.dp)
                        .padding(top = 8.dp),
                    horizontalArrangement = Arrangement.Start,
                    verticalAlignment = Alignment.Top
                ) {
                    Text(
                        text = errorMessage,
                        color = AppColors.errorText(),
                        fontSize = 12.sp,
                        fontWeight = FontWeight.Normal,
                        fontFamily = AppFonts.fontFamily,
                        textAlign = TextAlign.Left
                    )
                }
            }
            Row(
                modifier = Modifier
                    .fillMaxWidth()
                    .padding(top = 24.dp),
                horizontalArrangement = Arrangement.Start,
                verticalAlignment = Alignment.Top
            ) {
                // Equal weights give each button column half the row. The inner 12 dp paddings of
                // the two buttons add up to a 24 dp gap between them, which matches the 24 dp
                // outer margins.
                Column(modifier = Modifier
                    .fillMaxWidth()
                    .weight(1f)) {
                    Button(
                        onClick = { onCancelClick() },
                        modifier = Modifier
                            .fillMaxWidth()
                            .padding(start = 24.dp, end = 12.dp),
                        shape = RoundedCornerShape(4.dp),
                        colors = ButtonDefaults.buttonColors(
                            containerColor = AppColors.buttonContainer(),
                        ),
                        border = BorderStroke(2.dp, AppColors.accent())
                    ) {
                        Text("Cancel")
                    }
                }
                Column(modifier = Modifier
                    .fillMaxWidth()
                    .weight(1f),
                    horizontalAlignment = Alignment.End) {
                    // canSubmit only chooses between the accent and the neutral container colour.
                    // The onClick is the same in both cases, so tapping Submit calls
                    // onChangePasswordSubmission whatever canSubmit is.
                    Button(
                        onClick = { onChangePasswordSubmission() },
                        modifier = Modifier
                            .fillMaxWidth()
                            .padding(start = 12.dp, end = 24.dp),
                        shape = RoundedCornerShape(4.dp),
                        colors = if (canSubmit) {
                            ButtonDefaults.buttonColors(
                                containerColor = AppColors.accent(),
                            )
                        } else {
                            ButtonDefaults.buttonColors(
                                containerColor = AppColors.buttonContainer()
                            )
                        },
                    ) {
                        Text("Submit")
                    }
                }
            }
        }
    }

}
