/*
 * Renders a Jetpack Compose sign-in screen with a top bar, a logo, email and password fields, a
 * sign-in button, three round provider buttons and a privacy-policy line with a tappable span.
 * SignInContent does no sign-in work itself. It copies the initial email and password into
 * remembered local state, draws those local values, and passes every edit and tap to the caller's
 * lambdas. Vertical spacings scale with screen height below 800 dp and are fixed at 800 dp and
 * above. SignInButton is the circular icon button shared by the three providers.
 */
package signin

import androidx.compose.foundation.Image
import androidx.compose.foundation.background
import androidx.compose.foundation.clickable
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.width
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.material3.Button
import androidx.compose.material3.ButtonDefaults
import androidx.compose.material3.Card
import androidx.compose.material3.CardDefaults
import androidx.compose.material3.HorizontalDivider
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.platform.LocalConfiguration
import androidx.compose.ui.res.painterResource
import androidx.compose.ui.text.LinkAnnotation
import androidx.compose.ui.text.LinkInteractionListener
import androidx.compose.ui.text.SpanStyle
import androidx.compose.ui.text.buildAnnotatedString
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.text.input.ImeAction
import androidx.compose.ui.text.style.TextAlign
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.min
import androidx.compose.ui.unit.sp
import com.sybedor.miravik.R
import app.ui.fonts.AppColors.accentColor
import app.ui.fonts.AppColors.backgroundColor
import app.ui.fonts.AppColors.disabledColor
import app.ui.fonts.AppFonts.fontFamily
import app.ui.fonts.AppColors.lightColor
import app.ui.fonts.AppColors.linkColor
import app.ui.fonts.AppColors.primaryColor
import app.ui.fonts.AppColors.secondaryTextColor
import createaccount.FieldTitle
import signup.view.InputField
import signup.view.TopBar

/**
 * Draws a 48 by 48 dp tappable card with a 24 dp icon centred in it, and gives accessibilityText
 * to screen readers as the icon's content description.
 */
@Composable
fun SignInButton(
    onClick: () -> Unit,
    iconRes: Int,
    accessibilityText: String
) {
    // The 9999 dp corner radius is far more than half of the 48 dp side, so Compose clamps the
    // corners and the card renders as a circle.
    Card(
        onClick = { onClick() },
        modifier = Modifier.height(48.dp).width(48.dp),
        colors = CardDefaults.cardColors(
            containerColor = lightColor()
        ),
        shape = RoundedCornerShape(9999.dp)
    ) {
        // The Row fills the card and centres the 24 dp icon box both ways; the Column's Top/Start
        // settings have no effect because the Image fills that box.
        Row(
            modifier = Modifier.fillMaxSize(),
            horizontalArrangement = Arrangement.Center,
            verticalAlignment = Alignment.CenterVertically
        ) {
            Column(
                modifier = Modifier.height(24.dp).width(24.dp),
                verticalArrangement = Arrangement.Top,
                horizontalAlignment = Alignment.Start,
            ) {
                Image(
                    painter = painterResource(id = iconRes),
                    contentDescription = accessibilityText,
                    modifier = Modifier.fillMaxSize()
                )
            }
        }
    }
}

/**
 * Shows the sign-in form and forwards every user action to a callback. isEnabled only picks the
 * sign-in button's container colour, and the button's click handler is always onLoginSubmission.
 */
@Composable
fun SignInContent(
    emailText: String,
    passwordText: String,
    isEnabled: Boolean,
    onEmailTextChange: (String) -> Unit,
    onPasswordTextChange: (String) -> Unit,
    onBackClick: () -> Unit,
    onLoginSubmission: () -> Unit,
    onGetHelpClick: () -> Unit,
    onPrivacyPolicyClick: () -> Unit,
    onGoogleSignInClick: () -> Unit,
    onAppleSignInClick: () -> Unit,
    onMicrosoftSignInClick: () -> Unit
) {
    // Calculate responsive spacing based on screen height
    val configuration = LocalConfiguration.current
    // screenHeightDp is an Int count of dp, so .dp turns it into a Dp that can be compared and
    // scaled below.
    val screenHeight = configuration.screenHeightDp.dp

    // Under 800 dp each spacing is the smaller of a fixed cap and a fraction of the height. For
    // example, a 700 dp screen gives min(35, 7) = 7 dp, while 800 dp or more gives a flat 35 dp.
    val logoSpacing = if (screenHeight < 800.dp) min(35.dp, screenHeight * 0.01f) else 35.dp
    val getHelpSpacing = if (screenHeight < 800.dp) min(32.dp, screenHeight * 0.01f) else 32.dp
    val forgotPasswordSpacing = if (screenHeight < 800.dp) min(24.dp, screenHeight * 0.01f) else 24.dp
    // For any height under 800 dp the fraction stays below the cap (5% of 799 is about 40 dp,
    // under 48), so the fraction is what is used. For example, 700 dp gives 35 dp.
    val logoTopSpacing = if (screenHeight < 800.dp) min(48.dp, screenHeight * 0.05f) else 48.dp
    // The logo jumps from 10% of the height (70 dp at 700 dp) to 140 dp once the screen reaches
    // 800 dp.
    val logoHeight = if (screenHeight < 800.dp) min(90.dp, screenHeight * 0.1f) else 140.dp
    val inputToNextCompSpacing = if (screenHeight < 800.dp) min(24.dp, screenHeight * 0.02f) else 24.dp

    // remember has no key, so only the first emailText passed in seeds this state, and later
    // changes to the parameter never reach the field.
    val localEmailText = remember {
        mutableStateOf(emailText)
    }

    val localPasswordText = remember {
        mutableStateOf(passwordText)
    }

    // These locals shadow the parameters, so from here on emailText and passwordText mean the
    // remembered field contents.
    val emailText = localEmailText.value
    val passwordText = localPasswordText.value

    // The link range is found by searching the sentence for "Privacy Policy": it starts at index
    // 32 and ends at 46, the end of the string. Both literals must change together, because if
    // indexOf returns -1 the style and link ranges become invalid.
    val privacyPolicyText = buildAnnotatedString {
        append("By continuing, you agree to our Privacy Policy")
        val privacyPolicyStartIndex = "By continuing, you agree to our Privacy Policy".indexOf("Privacy Policy")
        val privacyPolicyEndIndex = privacyPolicyStartIndex + "Privacy Policy".length
        addStyle(
            style = SpanStyle(
                color = linkColor()
            ),
            start = privacyPolicyStartIndex,
            end = privacyPolicyEndIndex,
        )
        // The Clickable annotation calls onPrivacyPolicyClick when that range is tapped. The tag
        // only labels the annotation and is not read anywhere in this screen.
        addLink(
            clickable = LinkAnnotation.Clickable(
                tag = "ClickableLinkTag", // Custom tag to handle events
                linkInteractionListener = LinkInteractionListener {
                    onPrivacyPolicyClick()
                }
            ),
            start = privacyPolicyStartIndex,
            end = privacyPolicyEndIndex,
        )
    }

    // The colour is computed on every recomposition, so it follows isEnabled as the caller changes
    // it.
    var buttonColors = if (isEnabled) {
        ButtonDefaults.buttonColors(containerColor = primaryColor())
    } else {
        ButtonDefaults.buttonColors(containerColor = disabledColor())
    }

    // Children are stacked top to bottom in declaration order on a full-screen background; nothing
    // here scrolls.
    Column(
        modifier = Modifier.fillMaxSize().background(backgroundColor()),
        verticalArrangement = Arrangement.Top,
        horizontalAlignment = Alignment.Start,
    ) {

        Row(
            horizontalArrangement = Arrangement.Start,
            verticalAlignment = Alignment.Top,
        ) {
            TopBar(title = "Sign In", onBackClick = onBackClick)
        }

        Row(
            horizontalArrangement = Arrangement.Start,
            verticalAlignment = Alignment.Top
        ) {
            // The 2 dp divider in the primary colour separates the top bar from the form.
            HorizontalDivider(
                thickness = 2.dp,
                color = primaryColor()
            )
        }

        // The logo's top gap and height both come from the responsive values above, so short
        // screens pull the form up.
        Row(
            modifier = Modifier.fillMaxWidth()
                .padding(horizontal = 24.dp)
                .padding(top = logoTopSpacing)
                .padding(bottom = 16.dp),
            horizontalArrangement = Arrangement.Center,
            verticalAlignment = Alignment.Top,
        ) {
            Image(
                painter = painterResource(id = R.drawable.bd_logo_no_background),
                contentDescription = "Brightwave Logo",
                modifier = Modifier.height(logoHeight)
            )
        }

        // Only the email title receives the responsive spacing; the password title uses
        // FieldTitle's default for that argument.
        FieldTitle("Email", isRequired = true, inputToNextCompSpacing)

        // The edit updates local state first so the field shows the new text at once, even if the
        // caller never passes it back, and then it notifies the caller.
        InputField(
            value = emailText,
            onValueChanged = {
                localEmailText.value = it
                onEmailTextChange(it)
            },
            horizontalPadding = 24.dp,
            imeAction = ImeAction.Next
        )

        FieldTitle("Password", isRequired = true)

        // ImeAction.Done ends the form here, while the email field's Next moves focus to this
        // field; isPassword is passed through to InputField.
        InputField(
            value = passwordText,
            onValueChanged = {
                localPasswordText.value = it
                onPasswordTextChange(it)
            },
            horizontalPadding = 24.dp,
            imeAction = ImeAction.Done,
            isPassword = true
        )

        // The two texts sit side by side in separate Columns with no gap between them, so the
        // leading space in " Get help!" is what separates the words. Only that second text is
        // clickable.
        Row(
            modifier = Modifier.fillMaxWidth()
                .padding(top = forgotPasswordSpacing, bottom = getHelpSpacing),
            horizontalArrangement = Arrangement.Center,
            verticalAlignment = Alignment.Top,
        ) {
            Column(
                verticalArrangement = Arrangement.Top,
                horizontalAlignment = Alignment.Start,
            ) {
                Text(
                    text = "Forgot Password?",
                    color = lightColor(),
                    fontSize = 16.sp,
                    fontWeight = FontWeight.Medium,
                    fontFamily = fontFamily
                )
            }
            Column(
                verticalArrangement = Arrangement.Top,
                horizontalAlignment = Alignment.Start,
            ) {
                Text(
                    text = " Get help!",
                    modifier = Modifier
                        .clickable(
                            onClick = { onGetHelpClick() }
                        ),
                    color = accentColor(),
                    fontSize = 16.sp,
                    fontWeight = FontWeight.Medium,
                    fontFamily = fontFamily
                )
            }
        }

        // Sign In Button
        Row(
            modifier = Modifier.fillMaxWidth()
                .padding(horizontal = 24.dp)
                .padding(bottom = logoSpacing),
            horizontalArrangement = Arrangement.Center,
            verticalAlignment = Alignment.Top,
        ) {
            // The width is fixed at 140 dp, and the button's colours come from buttonColors above.
            Button(
                onClick = { onLoginSubmission() },
                modifier = Modifier.width(140.dp),
                colors = buttonColors,
                shape = RoundedCornerShape(4.dp),
                content = {
                    Text(text = "Sign In")
                },
            )
        }

        // This row's 35 dp bottom padding is fixed and does not shrink with the responsive
        // spacings.
        Row(
            modifier = Modifier.fillMaxWidth()
                .padding(horizontal = 24.dp)
                .padding(bottom = 35.dp),
            horizontalArrangement = Arrangement.Center,
            verticalAlignment = Alignment.Top,
        ) {
            HorizontalDivider()
        }

        Row(
            modifier = Modifier.fillMaxWidth(),
            horizontalArrangement = Arrangement.Center,
            verticalAlignment = Alignment.Top,
        ) {
            // "Or" uses a hard-coded white rather than a theme colour.
            Text(
                text = "Or",
                modifier = Modifier.padding(bottom = 16.dp),
                color = Color.White,
                fontSize = 18.sp,
                fontWeight = FontWeight.Medium,
                fontFamily = fontFamily,
                textAlign = TextAlign.Center
            )
        }

        // The 48 dp row height matches the fixed size of SignInButton, so the circles are not
        // clipped.
        Row(
            modifier = Modifier.fillMaxWidth()
            .height(48.dp),
            horizontalArrangement = Arrangement.Center,
            verticalAlignment = Alignment.Top,
        ) {
            Column(
                verticalArrangement = Arrangement.Top,
                horizontalAlignment = Alignment.Start,
            ) {
                SignInButton(
                    onClick = { onGoogleSignInClick() },
                    iconRes = R.drawable.google_outline_1_x48,
                    accessibilityText = "Sign in with Google"
                )
            }
            // The Apple and Microsoft columns each add a 24 dp start padding, which makes equal
            // gaps between the three circles.
            Column(
                modifier = Modifier.padding(start = 24.dp),
                verticalArrangement = Arrangement.Top,
                horizontalAlignment = Alignment.Start,
            ) {
                SignInButton(
                    onClick = { onAppleSignInClick() },
                    iconRes = R.drawable.apple_outline_1_x48,
                    accessibilityText = "Sign in with Apple"
                )
            }
            Column(
                modifier = Modifier.padding(start = 24.dp),
                verticalArrangement = Arrangement.Top,
                horizontalAlignment = Alignment.Start,
            ) {
                SignInButton(
                    onClick = { onMicrosoftSignInClick() },
                    iconRes = R.drawable.microsoft_outline_1_x48,
                    accessibilityText = "Sign in with Microsoft"
                )
            }
        }

        // A Text given an AnnotatedString with a LinkAnnotation handles taps on the span itself,
        // which is how the privacy-policy callback fires.
        Row(
            modifier = Modifier.padding(top = 24.dp)
                .fillMaxWidth(),
            horizontalArrangement = Arrangement.Center,
            verticalAlignment = Alignment.Top,
        ) {
            Text(
                text = privacyPolicyText,
                color = secondaryTextColor(),
                fontSize = 12.sp,
                fontWeight = FontWeight.Normal,
                fontFamily = fontFamily
            )
        }
    }
}
