/*
 * Renders an email code confirmation screen: a header, a prompt naming the email, six character
 * boxes split three and three by a dash, a Submit button and a resend link. Typed input goes into
 * an invisible TextField stacked under the boxes. Its local text is filtered and sent up through
 * onCodeInputChange. The boxes draw the caller's digits list rather than that local text, so they
 * change only when the caller passes new digits back. Submit and resend call their callbacks only
 * while codeComplete or resendEnabled is true, and CodeCharBox draws each single box.
 */
package app.confirmaccount.ui

import androidx.compose.foundation.background
import androidx.compose.foundation.clickable
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.IntrinsicSize
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.fillMaxHeight
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.width
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.foundation.text.KeyboardOptions
import androidx.compose.foundation.text.selection.LocalTextSelectionColors
import androidx.compose.foundation.text.selection.TextSelectionColors
import androidx.compose.material3.Button
import androidx.compose.material3.ButtonDefaults
import androidx.compose.material3.HorizontalDivider
import androidx.compose.material3.Text
import androidx.compose.material3.TextField
import androidx.compose.material3.TextFieldDefaults
import androidx.compose.runtime.Composable
import androidx.compose.runtime.CompositionLocalProvider
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.setValue
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.draw.alpha
import androidx.compose.ui.focus.FocusRequester
import androidx.compose.ui.focus.focusRequester
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.platform.LocalSoftwareKeyboardController
import androidx.compose.ui.text.TextStyle
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.text.input.KeyboardType
import androidx.compose.ui.text.style.TextAlign
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp
import app.ui.fonts.AppColors
import app.ui.fonts.AppFonts
import signup.view.TopBar

/**
 * The caller owns the digits and both flags; the only local state is the hidden field's text and
 * its focus requester.
 */
@Composable
fun CodeConfirmationForm(
    email: String,
    digits: List<Char>,
    resendEnabled: Boolean,
    resendCodeText: String,
    onBackClick: () -> Unit,
    onCodeInputChange: (String) -> Unit,
    onCodeSubmission: () -> Unit,
    onResendCodeClick: () -> Unit
) {
    // Counts the caller's digits, not the local code text: 6 digits gives true, 5 gives false, and
    // 7 also gives true because of the >= comparison.
    val codeComplete = digits.size >= 6
    // Always show exactly six boxes: cut extra digits, pad missing ones with blanks
    val normalizedDigits = if (digits.size > 6) {
        digits.take(6)
    } else {
        // Example: ['4','2'] becomes ['4','2',' ',' ',' ',' '], so indexes 0 to 5 below never go
        // out of range. The list is rebuilt on every recomposition.
        mutableListOf<Char>().apply {
            addAll(digits)
            while (size < 6) {
                add(' ')
            }
        }
    }
    // This can be null, and the ?. call that hides the keyboard then does nothing.
    val keyboardController = LocalSoftwareKeyboardController.current
    // Remembered across recompositions but never reset from digits, so if the caller clears its
    // digits, this text and the boxes can disagree.
    var code by remember {
        mutableStateOf("")
    }
    // Shared by the Box's click handler and the TextField's focusRequester modifier; focus can
    // only move once that modifier is attached.
    val hiddenInputFocusRequester = remember {
        FocusRequester()
    }
    Column(
        modifier = Modifier
            .fillMaxSize()
            .background(AppColors.backgroundColor()),
        verticalArrangement = Arrangement.Top,
        horizontalAlignment = Alignment.Start,
    ) {
        Row(
            horizontalArrangement = Arrangement.Start,
            verticalAlignment = Alignment.Top,
        ) {
            TopBar(
                title = "Confirm Email",
                onBackClick = onBackClick
            )
        }
        Row(
            horizontalArrangement = Arrangement.Start,
            verticalAlignment = Alignment.Top,
        ) {
            HorizontalDivider(
                thickness = 2.dp,
                color = AppColors.accentColor()
            )
        }
        Row(
            modifier = Modifier
                .padding(horizontal = 24.dp)
                .padding(top = 24.dp)
                .padding(bottom = 16.dp),
            horizontalArrangement = Arrangement.Start,
            verticalAlignment = Alignment.Top,
        ) {
            Text(
                text = "Check your Email",
                color = Color.White,
                fontSize = 16.sp,
                fontWeight = FontWeight.Normal,
                fontFamily = AppFonts.fontFamily,
                textAlign = TextAlign.Left
            )
        }
        Row(
            modifier = Modifier
                .padding(horizontal = 24.dp)
                .padding(bottom = 32.dp),
            horizontalArrangement = Arrangement.Start,
            verticalAlignment = Alignment.Top,
        ) {
            Text(
                text = "We sent a code to $email",
                color = Color.White,
                fontSize = 16.sp,
                fontWeight = FontWeight.Normal,
                fontFamily = AppFonts.fontFamily,
                textAlign = TextAlign.Left
            )
        }
        // IntrinsicSize.Min gives the row the height of its tallest child, the 68dp boxes. This
        // gives fillMaxSize in the Box and fillMaxHeight on the dash column a bounded height to
        // fill.
        Row(
            modifier = Modifier
                .padding(horizontal = 24.dp)
                .padding(bottom = 48.dp)
                .height(IntrinsicSize.Min)
                .fillMaxWidth(),
            horizontalArrangement = Arrangement.Center,
            verticalAlignment = Alignment.Top,
        ) {
            // The Box stacks its children, the hidden field first and the visible boxes drawn over
            // it. Tapping the Box moves focus to the hidden field so the keyboard can open.
            Box(
                modifier = Modifier
                    .fillMaxSize()
                    .clickable { hiddenInputFocusRequester.requestFocus() },
                contentAlignment = Alignment.Center
            ) {
                // Transparent handles and a faint background keep selection in the invisible field
                // from drawing visible handles over the boxes.
                val customColors = TextSelectionColors(
                    handleColor = Color.Transparent,
                    backgroundColor = Color.LightGray.copy(alpha = 0.4f)
                )
                CompositionLocalProvider(LocalTextSelectionColors provides customColors) {
                    // Invisible input field that receives the typed code
                    TextField(
                        modifier = Modifier
                            .fillMaxSize()
                            .focusRequester(hiddenInputFocusRequester)
                            .alpha(0f),
                        value = code,
                        onValueChange = {
                            if (it.length <= 6) {
                                // isLetterOrDigit also keeps letters, which some keyboards can
                                // still send despite the Number keyboard type.
                                code = it.filter { it.isLetterOrDigit() }
                                // The filtered string is passed on every accepted change,
                                // including deletions that shorten it.
                                onCodeInputChange(code)
                                // The keyboard is hidden only on reaching six characters. Deleting
                                // afterwards does not reopen it; the user must tap the boxes
                                // again.
                                if (code.length == 6) {
                                    keyboardController?.hide()
                                }
                            }
                        },
                        keyboardOptions = KeyboardOptions.Default.copy(keyboardType = KeyboardType.Number),
                        colors = TextFieldDefaults.colors(
                            focusedContainerColor = Color.Transparent,
                            cursorColor = Color.Transparent,
                            focusedIndicatorColor = Color.Transparent,
                            unfocusedIndicatorColor = Color.Transparent,
                        ),
                        textStyle = TextStyle(color = Color.Transparent)
                    )
                }
                Row(
                    horizontalArrangement = Arrangement.Start,
                    verticalAlignment = Alignment.Top
                ) {
                    // The 10dp end padding spaces the first two boxes. The third box has none
                    // because the dash column supplies that gap.
                    Column(
                        modifier = Modifier
                            .padding(end = 10.dp),
                        verticalArrangement = Arrangement.Top,
                        horizontalAlignment = Alignment.Start
                    ) {
                        CodeCharBox(c = normalizedDigits[0])
                    }

                    Column(
                        modifier = Modifier
                            .padding(end = 10.dp),
                        verticalArrangement = Arrangement.Top,
                        horizontalAlignment = Alignment.Start
                    ) {
                        CodeCharBox(c = normalizedDigits[1])
                    }

                    Column(
                        verticalArrangement = Arrangement.Top,
                        horizontalAlignment = Alignment.Start
                    ) {
                        CodeCharBox(c = normalizedDigits[2])
                    }

                    // fillMaxHeight resolves to the box height thanks to the intrinsic height on
                    // the outer row, so the dash sits centered against the boxes.
                    Column(
                        modifier = Modifier.fillMaxHeight(),
                        verticalArrangement = Arrangement.Center, // Vertically center items
                        horizontalAlignment = Alignment.Start
                    ) {
                        Text(
                            text = " - ",
                            color = Color.White,
                            fontSize = 34.sp,
                            fontWeight = FontWeight.Normal,
                            fontFamily = AppFonts.fontFamily,
                            textAlign = TextAlign.Center
                        )
                    }

                    Column(
                        modifier = Modifier
                            .padding(end = 10.dp),
                        verticalArrangement = Arrangement.Top,
                        horizontalAlignment = Alignment.Start
                    ) {
                        CodeCharBox(c = normalizedDigits[3])
                    }

                    Column(
                        modifier = Modifier
                            .padding(end = 10.dp),
                        verticalArrangement = Arrangement.Top,
                        horizontalAlignment = Alignment.Start
                    ) {
                        CodeCharBox(c = normalizedDigits[4])
                    }

                    Column(
                        verticalArrangement = Arrangement.Top,
                        horizontalAlignment = Alignment.Start
                    ) {
                        CodeCharBox(c = normalizedDigits[5])
                    }
                }
            }
        }
        // Only the color changes; the Button itself stays enabled, so taps on an incomplete code
        // still reach onClick.
        val buttonColors = if (codeComplete) {
            ButtonDefaults.buttonColors(
                containerColor = AppColors.accentColor(),
            )
        } else {
            ButtonDefaults.buttonColors(
                containerColor = AppColors.disabledButtonColor(),
            )
        }
        Row(
            modifier = Modifier
                .fillMaxWidth()
                .padding(horizontal = 24.dp)
                .padding(bottom = 35.dp),
            horizontalArrangement = Arrangement.Center,
            verticalAlignment = Alignment.Top
        ) {
            Button(
                onClick = {
                    when {
                        // With a single branch, a tap while codeComplete is false does nothing.
                        codeComplete -> {
                            onCodeSubmission()
                        }
                    }
                },
                modifier = Modifier
                    .width(140.dp),
                shape = RoundedCornerShape(4.dp),
                colors = buttonColors
            ) {
                Text(
                    text = "Submit",
                    color = Color.White,
                    fontFamily = AppFonts.fontFamily
                )
            }
        }
        // Link color when resending is allowed, muted color otherwise.
        val resendTextColor = if (resendEnabled) {
            AppColors.linkColor()
        } else {
            AppColors.mutedColor()
        }
        Row(
            modifier = Modifier
                .fillMaxWidth()
                .padding(bottom = 48.dp),
            horizontalArrangement = Arrangement.Center,
            verticalAlignment = Alignment.Top
        ) {
            Text(
                text = resendCodeText,
                modifier = Modifier.clickable {
                    if (resendEnabled) {
                        onResendCodeClick()
                    }
                },
                color = resendTextColor,
                fontSize = 16.sp,
                fontWeight = FontWeight.Medium,
                fontFamily = AppFonts.fontFamily
            )
        }
    }
}

/**
 * Draws a 43 by 68dp muted rounded box with the character centered; the space padding from
 * normalizedDigits shows as an empty box.
 */
@Composable
private fun CodeCharBox(c: Char) {
    Box(
        modifier = Modifier
            .background(AppColors.mutedColor(), RoundedCornerShape(8.dp))
            .height(68.dp)
            .width(43.dp),
        contentAlignment = Alignment.Center
    ) {
        Text(
            text = c.toString(),
            color = Color.White,
            fontSize = 34.sp,
            fontWeight = FontWeight.Normal,
            fontFamily = AppFonts.fontFamily,
            textAlign = TextAlign.Center
        )
    }
}
