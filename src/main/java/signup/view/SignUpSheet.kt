/*
 * Draws a sign-up sheet in Jetpack Compose: pill-shaped provider buttons, a login prompt, a guest
 * option and a privacy-policy caption, stacked in one column. SignUpSheetContent holds no state of
 * its own; every tap is handed straight to a callback from the caller, and the header is a
 * composable slot the caller fills. SignUpCard draws each of the four provider buttons, so icon,
 * label and size stay the same across them. Both functions read the screen height from
 * LocalConfiguration and shrink some fixed gaps on screens shorter than 800dp.
 */
package signup.view

import app.ui.fonts.AppColors
import com.sybedor.miravik.R
import app.ui.fonts.AppFonts
import androidx.compose.foundation.Image
import androidx.compose.foundation.background
import androidx.compose.foundation.clickable
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.IntrinsicSize
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.size
import androidx.compose.foundation.layout.width
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.material3.Card
import androidx.compose.material3.CardDefaults
import androidx.compose.material3.CircularProgressIndicator
import androidx.compose.material3.Surface
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.draw.clip
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.platform.LocalConfiguration
import androidx.compose.ui.res.painterResource
import androidx.compose.ui.semantics.contentDescription
import androidx.compose.ui.semantics.semantics
import androidx.compose.ui.text.LinkAnnotation
import androidx.compose.ui.text.SpanStyle
import androidx.compose.ui.text.buildAnnotatedString
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp

/**
 * Draws one provider button: an icon and its label, centred together in a fixed 280dp by 48dp
 * pill, with the whole card taking the tap through onClick.
 */
@Composable
fun SignUpCard(
    option: String,
    iconRes: Int,
    accessibilityText: String,
    onClick: () -> Unit,
) {

    val cardWidth = 280.dp
    val configuration = LocalConfiguration.current
    // screenHeightDp is in dp already, so wrapping it in .dp gives a Dp that can be compared with
    // the 800dp threshold directly.
    val screenHeight = configuration.screenHeightDp.dp
    val baseCardHeight = 48.dp
    // Computed but not applied; the card keeps a fixed height
    val cardHeight = if (screenHeight < 800.dp) minOf(baseCardHeight, screenHeight * 0.05f) else baseCardHeight
    // A 9999dp radius is far larger than the card, and RoundedCornerShape clamps each corner to
    // half the shorter side, so the 48dp-high card gets 24dp corners and fully round ends.
    val cardShape = RoundedCornerShape(9999.dp)
    val cardColors = CardDefaults.cardColors(
        containerColor = AppColors.cardColor()
    )

    Card(
        onClick = onClick,
        modifier = Modifier
            .height(48.dp)
            .width(cardWidth)
            .semantics {
                // Puts the option label on the card's semantics node, so accessibility services
                // have the same words as the visible text.
                contentDescription = option
            },
        shape = cardShape,
        colors = cardColors
    ) {
        // Arrangement.Center centres the icon and label as one group rather than pinning the icon
        // to the card's left edge.
        Row(
            horizontalArrangement = Arrangement.Center,
            verticalAlignment = Alignment.CenterVertically,
            modifier = Modifier.fillMaxSize()
        ) {
            Column(modifier = Modifier, horizontalAlignment = Alignment.Start, verticalArrangement = Arrangement.Center) {
                // The icon gets its own description, such as "Google icon", separate from the
                // option label set on the card.
                Image(
                    painter = painterResource(id = iconRes),
                    contentDescription = accessibilityText,
                    modifier = Modifier.size(24.dp)

                )
            }
            Column(modifier = Modifier, verticalArrangement = Arrangement.Top, horizontalAlignment = Alignment.Start) {
                // The 16dp start padding is the only gap between icon and label, since the row
                // adds no spacing of its own.
                Text(
                    text = option,
                    color = Color.White,
                    fontSize = 16.sp,
                    fontWeight = FontWeight.Normal,
                    fontFamily = AppFonts.fontFamily,
                    modifier = Modifier.padding(start = 16.dp)
                )
            }
        }
    }
}

/**
 * Lays out the full sheet; each action only calls its callback, so navigation and the sign-in work
 * stay with the caller.
 */
@Composable
fun SignUpSheetContent(
    isLoading: Boolean,
    HeaderContent: @Composable () -> Unit,
    onGoogleSignUpClick: () -> Unit,
    onAppleSignUpClick: () -> Unit,
    onMicrosoftSignUpClick: () -> Unit,
    onEmailSignUpClick: () -> Unit,
    onAnonymousSignInClick: () -> Unit,
    onLoginClick: () -> Unit,
    onPrivacyPolicyClick: () -> Unit,
) {

    val configuration = LocalConfiguration.current
    val screenHeight = configuration.screenHeightDp.dp
    // Below 800dp the bottom padding becomes 5% of the screen height, capped at 100dp. For
    // example, a 700dp screen gives min(100, 35) = 35dp, while an 800dp screen jumps to the full
    // 100dp, not 40dp.
    val bottomSpacerHeight = if (screenHeight < 800.dp) minOf(100.dp, screenHeight * 0.05f) else 100.dp
    // Same rule, capped at 48dp: a 700dp screen gives min(48, 35) = 35dp of space under the email
    // button, and 800dp or taller gives 48dp.
    val emailButtonPadding = if (screenHeight < 800.dp) 48.dp.let { minOf(it, screenHeight * 0.05f) } else 48.dp

    // IntrinsicSize.Min lets the surface take its height from its content, so the fillMaxSize
    // children inside fill only that height and not the whole screen.
    Surface(
        modifier = Modifier
            .height(IntrinsicSize.Min)
            .fillMaxWidth()
            .clip(RoundedCornerShape(topStart = 16.dp, topEnd = 16.dp)),
        shape = RoundedCornerShape(topStart = 16.dp, topEnd = 16.dp),
        tonalElevation = 4.dp,
        color = AppColors.primaryColor()
    ) {
        // The Box lets the loading spinner sit over the centre of the column, sharing the same
        // bounds.
        Box(modifier = Modifier.fillMaxSize(), contentAlignment = Alignment.TopStart) {
            // The column's background is drawn over the Surface colour, and its bottom padding
            // uses the screen-dependent bottomSpacerHeight.
            Column(
                modifier = Modifier
                    .fillMaxSize()
                    .background(AppColors.sheetBackgroundColor())
                    .padding(top = 24.dp, bottom = bottomSpacerHeight),
                verticalArrangement = Arrangement.Top,
                horizontalAlignment = Alignment.Start
            ) {
                // Header content provided by caller
                Row(
                    modifier = Modifier.padding(bottom = 32.dp),
                    verticalAlignment = Alignment.Top,
                    horizontalArrangement = Arrangement.Start
                ) { HeaderContent() }

                // Google Button
                Row(
                    modifier = Modifier
                        .fillMaxWidth()
                        .padding(bottom = 16.dp),
                    verticalAlignment = Alignment.Top,
                    horizontalArrangement = Arrangement.Center
                ) {
                    // Each provider button sits in its own full-width row with Arrangement.Center,
                    // so the fixed-width card is centred with a 16dp gap beneath it.
                    SignUpCard(
                        option = "Sign up with Google",
                        iconRes = R.drawable.protoicon_google,
                        onClick = onGoogleSignUpClick,
                        accessibilityText = "Google icon"
                    )
                }

                // Apple Button
                Row(
                    modifier = Modifier
                        .fillMaxWidth()
                        .padding(bottom = 16.dp),
                    verticalAlignment = Alignment.Top,
                    horizontalArrangement = Arrangement.Center
                ) {
                    SignUpCard(
                        option = "Sign up with Apple",
                        iconRes = R.drawable.protoicon_apple,
                        onClick = onAppleSignUpClick,
                        accessibilityText = "Apple icon"
                    )
                }

                // Microsoft Button
                Row(
                    modifier = Modifier
                        .fillMaxWidth()
                        .padding(bottom = 16.dp),
                    verticalAlignment = Alignment.Top,
                    horizontalArrangement = Arrangement.Center
                ) {
                    SignUpCard(
                        option = "Sign up with Microsoft",
                        iconRes = R.drawable.protoicon_microsoft,
                        onClick = onMicrosoftSignUpClick,
                        accessibilityText = "Microsoft icon"
                    )
                }

                // E-Mail Button
                Row(
                    modifier = Modifier
                        .fillMaxWidth()
                        .padding(bottom = emailButtonPadding),
                    verticalAlignment = Alignment.Top,
                    horizontalArrangement = Arrangement.Center
                ) {
                    // The email row uses emailButtonPadding rather than 16dp, which sets the
                    // larger gap before the login prompt.
                    SignUpCard(
                        option = "Sign up with email",
                        iconRes = R.drawable.protoicon_email,
                        onClick = onEmailSignUpClick,
                        accessibilityText = "E-mail icon"
                    )
                }

                // Already have an account?
                Row(
                    modifier = Modifier
                        .fillMaxWidth()
                        .padding(bottom = 8.dp),
                    verticalAlignment = Alignment.Top,
                    horizontalArrangement = Arrangement.Center
                ) {
                    // The prompt and the link are two separate columns, so only the "Login" text
                    // gets the click handler.
                    Column(verticalArrangement = Arrangement.Top, horizontalAlignment = Alignment.Start) {
                        Text(text = "Already have an account?", color = Color.White)
                    }
                    Column(verticalArrangement = Arrangement.Top, horizontalAlignment = Alignment.Start) {
                        // The leading spaces in the string are the only gap between the prompt and
                        // "Login".
                        Text(text = "   Login", color = AppColors.primaryColor(), modifier = Modifier.clickable { onLoginClick() })
                    }
                }

                // Anonymous sign-in
                Row(
                    modifier = Modifier.fillMaxWidth(),
                    verticalAlignment = Alignment.Top,
                    horizontalArrangement = Arrangement.Center
                ) {
                    // The clickable is on the column, outside the text's padding, so the whole
                    // padded 8dp/16dp area takes the tap, not only the glyphs.
                    Column(
                        verticalArrangement = Arrangement.Top,
                        horizontalAlignment = Alignment.Start,
                        modifier = Modifier.clickable { onAnonymousSignInClick() }
                    ) {
                        Text(
                            text = "Continue as guest",
                            color = AppColors.primaryColor(),
                            modifier = Modifier.padding(start = 16.dp, top = 8.dp, end = 16.dp, bottom = 8.dp)
                        )
                    }
                }

                // Privacy Policy link
                Row(
                    modifier = Modifier.padding(top = 24.dp).fillMaxWidth(),
                    verticalAlignment = Alignment.Top,
                    horizontalArrangement = Arrangement.Center
                ) {
                    // The link range is found by searching this sentence for privacyPolicyText, so
                    // the phrase must appear word for word in fullText.
                    val fullText = "By continuing, you agree to our Privacy Policy"
                    val privacyPolicyText = "Privacy Policy"
                    // Here the phrase starts at index 32 and ends at 46, the end of the sentence.
                    // If the two strings stop matching, indexOf returns -1 and the range no longer
                    // covers the link words.
                    val startIndexOfLink = fullText.indexOf(privacyPolicyText)
                    val endIndexOfLink = startIndexOfLink + privacyPolicyText.length
                    val annotatedText = buildAnnotatedString {
                        append(fullText)
                        // The link colour covers only the phrase; the rest of the sentence takes
                        // the caption colour given to the Text below.
                        addStyle(style = SpanStyle(color = AppColors.linkColor()), start = startIndexOfLink, end = endIndexOfLink)
                        // LinkAnnotation.Clickable makes only that character range tappable and
                        // calls onPrivacyPolicyClick, so no separate clickable modifier is needed
                        // on the Text.
                        addLink(clickable = LinkAnnotation.Clickable(tag = "ClickableLinkTag", linkInteractionListener = { onPrivacyPolicyClick() }), start = startIndexOfLink, end = endIndexOfLink)
                    }
                    Text(
                        text = annotatedText,
                        color = AppColors.captionTextColor(),
                        fontSize = 12.sp,
                        fontWeight = FontWeight.Normal,
                        fontFamily = AppFonts.fontFamily
                    )
                }
            }
            // The spinner is the Box's last child, so it is drawn above the column while isLoading
            // is true; the column itself is still composed unchanged.
            if (isLoading) {
                CircularProgressIndicator(modifier = Modifier.align(Alignment.Center), color = AppColors.primaryColor())
            }
        }
    }
}
