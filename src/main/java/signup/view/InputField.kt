/*
 * Draws one bordered, single-line input row that is either read-only text or an editable field
 * whose text is held by the caller and changed through onValueChanged. Submission goes out through
 * onSubmit by three paths: the keyboard Done action, the Next action when focus cannot move
 * further, and the field losing focus after it has once held it. Password fields add a button that
 * switches masking on and off.
 */
package signup.view

import androidx.compose.foundation.border
import androidx.compose.foundation.clickable
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.foundation.text.BasicTextField
import androidx.compose.foundation.text.KeyboardActions
import androidx.compose.foundation.text.KeyboardOptions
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
import androidx.compose.ui.focus.FocusDirection
import androidx.compose.ui.focus.onFocusChanged
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.graphics.SolidColor
import androidx.compose.ui.platform.LocalConfiguration
import androidx.compose.ui.platform.LocalFocusManager
import androidx.compose.ui.platform.LocalSoftwareKeyboardController
import androidx.compose.ui.res.painterResource
import androidx.compose.ui.text.TextStyle
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.text.input.ImeAction
import androidx.compose.ui.text.input.KeyboardType
import androidx.compose.ui.text.input.PasswordVisualTransformation
import androidx.compose.ui.text.input.VisualTransformation
import androidx.compose.ui.unit.Dp
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp
import androidx.compose.ui.unit.times
import com.sybedor.miravik.R
import app.ui.fonts.AppColors
import app.ui.fonts.AppFonts

/**
 * The caller owns the text. The field shows whatever value is passed in and only reports edits, so
 * the caller must feed each new string back in for typing to appear.
 */
@Composable
fun InputField(
    value: String,
    onValueChanged: (String) -> Unit,
    horizontalPadding: Dp,
    imeAction: ImeAction = ImeAction.Next,
    isPassword: Boolean = false,
    readOnly: Boolean = false,
    onSubmit: () -> Unit = {}
) {
    val focusManager = LocalFocusManager.current
    val keyboardController = LocalSoftwareKeyboardController.current
    // Sizes are scaled from the screen height in dp. On an 800dp screen the bottom padding is
    // max(0.8dp, 6dp) = 6dp, and the text height is min(24dp, 30dp) = 24dp.
    val screenHeight = LocalConfiguration.current.screenHeightDp.dp
    val fieldBottomPadding = maxOf(0.001f * screenHeight, 6.dp)

    var isFocused by remember { mutableStateOf(false) }
    // Stays false until the field first gains focus. This stops the unfocused state reported when
    // the field is first composed from counting as leaving the field.
    var wasFocused by remember { mutableStateOf(false) }
    // Password fields start masked; the icon button toggles masking
    var isPasswordHidden by remember { mutableStateOf(isPassword) }

    // The 48dp row height includes the bottom padding, because the border is drawn inside both
    // paddings.
    Row(
        modifier = Modifier
            .fillMaxWidth()
            .height(48.dp)
            .padding(horizontal = horizontalPadding)
            .padding(bottom = fieldBottomPadding)
            .border(
                width = 1.dp,
                color = Color.White,
                shape = RoundedCornerShape(4.dp)
            ),
        verticalAlignment = Alignment.CenterVertically
    ) {
        if (readOnly) {
            Text(
                text = value,
                modifier = Modifier
                    .fillMaxWidth()
                    .padding(8.dp)
                    .height(minOf(0.03f * screenHeight, 30.dp))
                    .weight(1f),
                color = AppColors.readOnlyTextColor,
                fontSize = 20.sp,
                fontWeight = FontWeight.Normal,
                fontFamily = AppFonts.fontFamily
            )
        } else {
            // Done hides the soft keyboard before submitting. Next submits here only when
            // moveFocus finds no field below. When focus does move, this field's focus loss
            // submits through onFocusChanged instead.
            BasicTextField(
                value = value,
                onValueChange = onValueChanged,
                textStyle = TextStyle(color = Color.White, fontSize = 20.sp),
                keyboardOptions = KeyboardOptions(keyboardType = if (isPassword) KeyboardType.Password else KeyboardType.Unspecified, imeAction = imeAction),
                keyboardActions = KeyboardActions(
                    onDone = { keyboardController?.hide(); onSubmit() },
                    onNext = { if (!focusManager.moveFocus(FocusDirection.Down)) onSubmit() }
                ),
                modifier = Modifier
                    .fillMaxWidth()
                    .padding(8.dp)
                    .height(minOf(0.03f * screenHeight, 30.dp))
                    .weight(1f)
                    .clickable {}
                    .onFocusChanged {
                        // Once wasFocused is set it is never cleared, so every later loss of focus
                        // calls onSubmit again.
                        if (it.isFocused) wasFocused = true
                        else if (wasFocused) onSubmit()
                    },
                visualTransformation = if (isPasswordHidden) PasswordVisualTransformation() else VisualTransformation.None,
                cursorBrush = SolidColor(Color.White),
                singleLine = true
            )

            // The toggle appears only once some text has been typed. isPasswordHidden is
            // remembered without a key, so it keeps its state across recompositions and is not
            // reset if isPassword changes.
            if (isPassword && value.length > 0) {
                // The icon shows the open-eye drawable while the text is masked and the closed-eye
                // drawable while the text is visible.
                IconButton(onClick = { isPasswordHidden = !isPasswordHidden }) {
                    Icon(
                        painter = painterResource(id = if (isPasswordHidden) R.drawable.eye_icon_open else R.drawable.eye_icon_close),
                        contentDescription = "Toggle password visibility",
                        tint = Color.White
                    )
                }
            }
        }
    }
}
