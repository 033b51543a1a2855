/*
 * Builds a sign-up form with Jetpack Compose: a top bar, a divider and a scrolling column holding
 * a banner, titled inputs for first name, last name, email and password, and a Sign Up button. The
 * form keeps each field's text in its own remembered state and forwards every edit to a caller
 * callback. The caller sends back error strings and the isFormValid flag, which decide which error
 * lines show and how the button looks. A click reaches onSubmitClick with the four locally held
 * values only while isFormValid is true. The inputs, banner, button and error lines all use the
 * same 24.dp horizontal inset, so they line up.
 */
package createaccount

import app.ui.fonts.AppColors
import app.ui.fonts.AppFonts
import signup.view.InputField
import signup.view.TopBar
import androidx.compose.foundation.background
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.width
import androidx.compose.foundation.rememberScrollState
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.foundation.verticalScroll
import androidx.compose.material3.ButtonDefaults
import androidx.compose.material3.Button
import androidx.compose.material3.HorizontalDivider
import androidx.compose.material3.Surface
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.getValue
import androidx.compose.runtime.remember
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.setValue
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.platform.LocalConfiguration
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.text.input.ImeAction
import androidx.compose.ui.text.style.TextAlign
import androidx.compose.ui.unit.Dp
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp

/**
 * Renders the whole sign-up screen but leaves validation to the caller: it reports raw text
 * through the on…TextChange callbacks and shows whatever error strings and validity flag come
 * back. Field text is held with remember, not rememberSaveable, so it lasts across recompositions
 * but resets if this composable leaves composition or its state is rebuilt.
 */
@Composable
fun CreateMenuForm(
    isFormValid: Boolean,
    onBackClick: () -> Unit,
    onSubmitClick: (firstName: String, lastName: String, email: String, password: String) -> Unit,
    firstNameErrorText: String,
    emailErrorText: String,
    passwordErrorText: String,
    onFirstNameTextChange: (String) -> Unit,
    onLastNameTextChange: (String) -> Unit,
    onEmailTextChange: (String) -> Unit,
    onPasswordTextChange: (String) -> Unit,
    onFinishedEditingFirstName: () -> Unit,
    onFinishedEditingEmail: () -> Unit,
    onFinishedEditingPassword: () -> Unit
) {
    val configuration = LocalConfiguration.current
    val screenHeight  = configuration.screenHeightDp.dp
    val screenWidth   = configuration.screenWidthDp.dp
    // The gap under the banner scales with the device: 2% of screen height, so an 800dp-tall
    // screen gives a 16dp gap.
    val midSpacer     = screenHeight * 0.02f

    // These four states are the only source of the text shown in the inputs and sent on submit.
    // The callbacks only notify the caller, and the caller cannot push a new value back into a
    // field.
    var firstName by remember { mutableStateOf("") }
    var lastName  by remember { mutableStateOf("") }
    var email     by remember { mutableStateOf("") }
    var password  by remember { mutableStateOf("") }

    Surface(modifier = Modifier.fillMaxSize()) {
        Column(
            modifier = Modifier
                .fillMaxSize()
                .background(AppColors.background()),
            verticalArrangement = Arrangement.Top,
            horizontalAlignment = Alignment.Start
        ) {
            Row(
                horizontalArrangement = Arrangement.Start,
                verticalAlignment = Alignment.Top
            ) {
                TopBar(
                    title = "Create Your Account",
                    onBackClick = onBackClick
                )
            }

            Row(
                horizontalArrangement = Arrangement.Start,
                verticalAlignment = Alignment.Top
            ) {
                HorizontalDivider(
                    thickness = 2.dp,
                    color = AppColors.primary()
                )
            }

            Row(
                horizontalArrangement = Arrangement.Start,
                verticalAlignment = Alignment.Top
            ) {
                // Only this inner column scrolls, so the top bar and divider above it stay fixed
                // while the form can grow taller than the screen.
                Column(
                    modifier = Modifier
                        .fillMaxSize()
                        .verticalScroll(rememberScrollState()),
                    verticalArrangement = Arrangement.Top,
                    horizontalAlignment = Alignment.Start
                ) {
                    // Banner text
                    Row(
                        modifier = Modifier
                            .fillMaxWidth()
                            .padding(horizontal = padding)
                            .padding(top = 24.dp, bottom = midSpacer),
                        horizontalArrangement = Arrangement.Center,
                        verticalAlignment = Alignment.Top
                    ) {
                        Text(
                            text = "If you have already used ScanMate, you will be able to access your past scans after signing up.",
                            color = Color.White,
                            fontSize = 16.sp,
                            fontFamily = AppFonts.fontFamily,
                            fontWeight = FontWeight.Normal,
                            textAlign = TextAlign.Left
                        )
                    }

                    // First Name
                    FieldTitle(title = "First Name", isRequired = true)
                    // Local state is updated before the callback runs. The caller therefore gets
                    // the same string the field is about to display. onFinishedEditingFirstName is
                    // handed through as InputField's onSubmit.
                    InputField(
                        value = firstName,
                        onValueChanged = {
                            firstName = it
                            onFirstNameTextChange(it)
                        },
                        horizontalPadding = padding,
                        onSubmit = onFinishedEditingFirstName
                    )
                    // An empty string means no error; any other text is shown under the field as
                    // given.
                    if (firstNameErrorText.isNotEmpty()) {
                        ErrorText(text = firstNameErrorText)
                    }

                    // Last Name
                    FieldTitle(title = "Last name")
                    // Last name passes no onSubmit and has no error line, so this form gives it no
                    // validation feedback.
                    InputField(
                        value = lastName,
                        onValueChanged = {
                            lastName = it
                            onLastNameTextChange(it)
                        },
                        horizontalPadding = padding
                    )

                    // Email
                    FieldTitle(title = "Email Address", isRequired = true)
                    InputField(
                        value = email,
                        onValueChanged = {
                            email = it
                            onEmailTextChange(it)
                        },
                        horizontalPadding = padding,
                        onSubmit = onFinishedEditingEmail
                    )
                    if (emailErrorText.isNotEmpty()) {
                        ErrorText(text = emailErrorText)
                    }

                    // Password
                    FieldTitle(title = "Password", isRequired = true)
                    // As the last field, password asks for the Done IME action and passes
                    // isPassword so the input treats its text as a password.
                    InputField(
                        value = password,
                        onValueChanged = {
                            password = it
                            onPasswordTextChange(it)
                        },
                        horizontalPadding = padding,
                        imeAction = ImeAction.Done,
                        isPassword = true,
                        onSubmit = onFinishedEditingPassword
                    )
                    if (passwordErrorText.isNotEmpty()) {
                        ErrorText(text = passwordErrorText)
                    }

                    // Only the container color depends on validity: primary when valid, secondary
                    // otherwise. The Button below gets no enabled flag, so it stays clickable
                    // either way, and the check in onClick is what stops an invalid submit.
                    val buttonBgColor = if (isFormValid) {
                        ButtonDefaults.buttonColors(
                            containerColor = AppColors.primary()
                        )
                    } else {
                        ButtonDefaults.buttonColors(
                            containerColor = AppColors.secondary()
                        )
                    }

                    // SignUp button centered horizontally
                    Row(
                        modifier = Modifier
                            .fillMaxSize()
                            .padding(horizontal = padding)
                            .padding(top = 24.dp, bottom = 35.dp),
                        horizontalArrangement = Arrangement.Center,
                        verticalAlignment = Alignment.Bottom
                    ) {
                        // The button has a fixed 140dp width, and the Row centers it whatever the
                        // screen width.
                        Button(
                            shape = RoundedCornerShape(4.dp),
                            colors = buttonBgColor,
                            modifier = Modifier.width(140.dp),
                            onClick = {
                                if (isFormValid) {
                                    // Sends the composable's own state values in the callback's
                                    // parameter order: first name, last name, email, password.
                                    onSubmitClick(
                                        firstName,
                                        lastName,
                                        email,
                                        password
                                    )
                                }
                            }
                        ) {
                            Text(
                                text = "Sign Up",
                                fontFamily = AppFonts.fontFamily,
                                fontSize = 20.sp,
                                fontWeight = FontWeight.Bold,
                                color = Color.Black
                            )

                        }

                    }
                }
            }
        }
    }
}

/**
 * Draws a field label, followed by a red " *" when isRequired is true. topPadding defaults to
 * 24.dp to space each field from the one above. The horizontal 24.dp is written as a literal, not
 * the shared padding value, and it matches that value only because both are 24.dp.
 */
@Composable
fun FieldTitle(
    title: String,
    isRequired: Boolean = false,
    topPadding: Dp = 24.dp
) {
    Row(
        modifier = Modifier
            .fillMaxWidth()
            .padding(horizontal = 24.dp)
            .padding(top = topPadding, bottom = 8.dp),
        horizontalArrangement = Arrangement.Start,
        verticalAlignment = Alignment.Top
    ) {
        Column(
            verticalArrangement = Arrangement.Top,
            horizontalAlignment = Alignment.Start
        ) {
            Text(
                text = title,
                color = Color.White,
                fontSize = 16.sp,
                fontFamily = AppFonts.fontFamily,
                fontWeight = FontWeight.Normal,
                textAlign = TextAlign.Left
            )
        }
        // The asterisk sits in its own Column inside the same Row, so it follows the title text
        // directly on the same line.
        if (isRequired) {
            Column(
                verticalArrangement = Arrangement.Top,
                horizontalAlignment = Alignment.Start
            ) {
                Text(
                    text = " *",
                    color = Color.Red
                )
            }
        }
    }
}

/**
 * Shows one validation message in the error color at 12sp, smaller than the 16sp labels, and only
 * when CreateMenuForm has a non-empty error string to pass.
 */
@Composable
private fun ErrorText(text: String) {
    // Keep error text horizontally aligned with input padding
    Row(
        modifier = Modifier
            .padding(horizontal = padding)
            .padding(top = 8.dp),
        horizontalArrangement = Arrangement.Start,
        verticalAlignment = Alignment.Top
    ) {
        Text(
            text = text,
            color = AppColors.errorText(),
            fontSize = 12.sp,
            fontFamily = AppFonts.fontFamily,
            fontWeight = FontWeight.Normal,
            textAlign = TextAlign.Left
        )
    }
}

/**
 * A file-level inset used by the banner, inputs, Sign Up button and error text. FieldTitle
 * hardcodes the same 24.dp, so changing this value alone would shift everything except the titles.
 */
private val padding = 24.dp
