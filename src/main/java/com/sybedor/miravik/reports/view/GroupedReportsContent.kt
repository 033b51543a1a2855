/*
 * Shows a scrollable list of reports grouped under their header, wrapped in a loading overlay,
 * with a popup notice for when there is no connection. ReportsContent groups reportListItems by
 * header and emits one clickable header item followed by one ReportRow per report. Every tap is
 * passed to a caller callback, and the scroll position lives in the caller's LazyListState.
 * LoadingOverlay keeps its content composed and stacks a dimmed spinner over it while isLoading is
 * true. ReportRow lays out one report's title, optional subtitle, VIN text, optional trailing text
 * and a right chevron. InputField is a single-line text field that keeps its own text state and
 * reports each edit; isSearchInputValid pairs a VIN check with a non-empty trouble code.
 */
package com.sybedor.miravik.reports.view

import androidx.compose.foundation.Image
import androidx.compose.foundation.background
import androidx.compose.foundation.border
import androidx.compose.foundation.clickable
import androidx.compose.foundation.interaction.MutableInteractionSource
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.IntrinsicSize
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.fillMaxHeight
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.widthIn
import androidx.compose.foundation.layout.wrapContentHeight
import androidx.compose.foundation.lazy.LazyColumn
import androidx.compose.foundation.lazy.LazyListState
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.foundation.text.KeyboardOptions
import androidx.compose.material3.CircularProgressIndicator
import androidx.compose.material3.Divider
import androidx.compose.material3.Surface
import androidx.compose.material3.Text
import androidx.compose.material3.TextButton
import androidx.compose.material3.TextField
import androidx.compose.material3.TextFieldDefaults
import androidx.compose.runtime.Composable
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.setValue
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.res.painterResource
import androidx.compose.ui.text.TextStyle
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.text.style.TextAlign
import androidx.compose.ui.text.style.TextOverflow
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp
import androidx.compose.ui.window.Dialog
import androidx.compose.ui.window.DialogProperties
import com.sybedor.miravik.R
import app.vin.ScanReportMapper
import app.ui.fonts.AppColors
import app.ui.fonts.AppFonts

//region Composables
@Composable
fun ReportsContent(
    // UI state
    isLoading: Boolean,
    reportListItems: List<ReportListItem>,
    // UI events
    onReportRowClick: (ReportsMenuOption?, String) -> Unit,
    onReportHeaderClick: (String) -> Unit,
    onBackClick: () -> Unit,
    onNewReportConfirmationClick: (DialogResponse?, String?) -> Unit,
    onDeleteReportConfirmationClick: (DialogResponse?, String?) -> Unit,
    showNoInternetDialog: Boolean,
    onNoInternetDialogDismiss: () -> Unit,
    pageScrollState: LazyListState
) {
    // --- loading overlay
    LoadingOverlay(isLoading = isLoading) {
        var isNewReportDialogOpen by remember { mutableStateOf(false) }
        // Root container
        Surface(modifier = Modifier.fillMaxSize()) {
            // This outer Column puts 16dp of padding around everything, so the popup trigger and
            // the list share the same inset from the screen edges.
            Column(
                modifier = Modifier.padding(all = 16.dp),
                verticalArrangement = Arrangement.Top,
                horizontalAlignment = Alignment.Start
            ) {
                // --- content column (padded)
                Column(
                    modifier = Modifier.fillMaxWidth(),
                    verticalArrangement = Arrangement.Top,
                    horizontalAlignment = Alignment.Start
                ) {
                    // ---  No Internet dialog
                    if (showNoInternetDialog) {
                        // This is composed only while showNoInternetDialog is true, and nothing
                        // here resets that flag. The caller must set it to false inside
                        // onNoInternetDialogDismiss, or the notice stays on screen. A back press
                        // dismisses it, but a tap outside does not, because dismissOnClickOutside
                        // is false.
                        androidx.compose.ui.window.Popup(
                            alignment = Alignment.Center,
                            properties = androidx.compose.ui.window.PopupProperties(
                                focusable = true,
                                dismissOnBackPress = true,
                                dismissOnClickOutside = false
                            ),
                            onDismissRequest = { onNoInternetDialogDismiss() }
                        ) {
                            // usePlatformDefaultWidth = false stops the platform from imposing its
                            // own dialog width. The width then comes from the Surface below, which
                            // is capped at 360dp, and the height wraps the message and button.
                            Dialog(
                                onDismissRequest = { onNoInternetDialogDismiss() },
                                properties = DialogProperties(usePlatformDefaultWidth = false)
                            ) {
                                // The rounded 20dp shape clips the card corners. widthIn(max =
                                // 360.dp) keeps the card narrow on wide screens, while
                                // wrapContentHeight lets it grow only as tall as its text and
                                // button.
                                Surface(
                                    shape = RoundedCornerShape(20.dp),
                                    color = AppColors.topBarColor,
                                    modifier = Modifier
                                        .widthIn(max = 360.dp)
                                        .wrapContentHeight()
                                        .padding(24.dp)
                                        .background(Color.White)
                                ) {
                                    Column(
                                        modifier = Modifier.padding(top = 20.dp).fillMaxWidth(),
                                        verticalArrangement = Arrangement.Top,
                                        horizontalAlignment = Alignment.CenterHorizontally
                                    ) {
                                        // The message is fixed text, centered, with 20dp side
                                        // padding so a wrapped line does not touch the card edges.
                                        Text(
                                            text = "No Internet, please try later",
                                            color = Color.Black,
                                            textAlign = TextAlign.Center,
                                            fontSize = 18.sp,
                                            fontWeight = FontWeight.ExtraLight,
                                            fontFamily = AppFonts.fontFamily,
                                            modifier = Modifier.padding(horizontal = 20.dp)
                                        )
                                        // ---  Dismiss button
                                        TextButton(
                                            onClick = { onNoInternetDialogDismiss() },
                                            modifier = Modifier
                                                .fillMaxWidth()
                                                .padding(horizontal = 20.dp)
                                                .padding(top = 24.dp, bottom = 16.dp)
                                        ) {
                                            // The button calls the same callback as both dismiss
                                            // requests above. A tap on it, a back press and a
                                            // dialog dismiss all end in onNoInternetDialogDismiss.
                                            Text(text = "Dismiss")
                                        }
                                    }
                                }
                            }
                        }
                    }
                    // --- scrollable list
                    LazyColumn(
                        state = pageScrollState,
                        verticalArrangement = Arrangement.spacedBy(space = 0.dp),
                        horizontalAlignment = Alignment.CenterHorizontally,
                        modifier = Modifier.fillMaxWidth()
                    ) {
                        // --- group rendering
                        val grouped = reportListItems.groupBy { item ->
                            item.header
                        }
                        // groupBy keeps groups in the order each header first appears, and items
                        // keep their relative order inside a group. For items with headers A, B,
                        // A, the result is A with items one and three, then B with item two. A
                        // header is therefore emitted once even if the input is not sorted by
                        // header.
                        grouped.forEach { (header, rowsForHeader) ->
                            // ---  header
                            item(key = "List#" + header) {
                                // The whole header row is tappable and sends the header string to
                                // onReportHeaderClick. indication = null suppresses the ripple, so
                                // the tap gives no visual feedback. The header item's key is
                                // "List#" plus the header, and every key in a LazyColumn must be
                                // unique across the whole list.
                                Row(
                                    horizontalArrangement = Arrangement.Start,
                                    verticalAlignment = Alignment.Top,
                                    modifier = Modifier
                                        .fillMaxWidth()
                                        .clickable(
                                            interactionSource = remember { MutableInteractionSource() },
                                            indication = null,
                                            onClick = { onReportHeaderClick(header) }
                                        )
                                ) {
                                    Column(verticalArrangement = Arrangement.Top, horizontalAlignment = Alignment.Start) {
                                        Spacer(modifier = Modifier.weight(1f))
                                        // A long header is cut to one line with an ellipsis
                                        // instead of wrapping, so every header item keeps the same
                                        // height.
                                        Text(
                                            text = header,
                                            color = Color.Black,
                                            fontSize = 14.sp,
                                            fontWeight = FontWeight.Bold,
                                            fontFamily = AppFonts.fontFamily,
                                            overflow = TextOverflow.Ellipsis,
                                            maxLines = 1,
                                            modifier = Modifier.padding(start = 20.dp, top = 20.dp, end = 16.dp)
                                        )
                                    }
                                }
                            }
                            // ---  children
                            rowsForHeader.forEach { rowListItem ->
                                // ---  tappable row
                                item(key = "List#" + header + "#" + primaryOf(rowListItem)) {
                                    // Each row is keyed by header and primaryOf(rowListItem), so
                                    // primaryOf must return distinct values within a header or the
                                    // list will reject the duplicate key. A tap sends no menu
                                    // option (null) together with that same primaryOf value to
                                    // onReportRowClick.
                                    ReportRow(
                                        title = nameOf(rowListItem),
                                        subtitle = sourceOf(rowListItem),
                                        vinText = vinOf(rowListItem),
                                        trailingText = dateOf(rowListItem),
                                        onClick = {
                                            val primary = primaryOf(rowListItem)
                                            onReportRowClick(null, primary)
                                        }
                                    )
                                    // ---  separator
                                    Divider(thickness = 9.dp, color = AppColors.secondaryTextColor, modifier = Modifier.fillMaxWidth())
                                    Divider(thickness = 9.dp, color = AppColors.secondaryTextColor, modifier = Modifier.fillMaxWidth())
                                }
                            }
                        }
                    }
                }
            }
        }
    }
}

/**
 * The content slot is always composed. The overlay is a second child of the same Box, and because
 * later children draw on top, it covers the content whenever isLoading is true.
 */
@Composable
fun LoadingOverlay(isLoading: Boolean, content: @Composable () -> Unit) {
    Box {
        // The content stays in composition whether or not the app is loading. State it remembers,
        // such as the dialog flag and the scroll position, is therefore kept when isLoading turns
        // on and off.
        content()
        // dimmed layer with a spinner drawn above the content while loading
        if (isLoading) {
            // The Surface color is transparent, so the dimming comes only from the 50% black
            // background modifier, and the spinner is centered over the full area.
            Surface(
                modifier = Modifier
                    .fillMaxSize()
                    .background(Color.Black.copy(alpha = 0.5f)),
                color = Color.Transparent
            ) {
                Box(modifier = Modifier.fillMaxSize(), contentAlignment = Alignment.Center) {
                    CircularProgressIndicator()
                }
            }
        }
    }
}

//endregion

fun isSearchInputValid(vinInput: String, troubleCodeInput: String): Boolean =
    ScanReportMapper().isValidVin(vinInput) && troubleCodeInput.isNotEmpty()

//region Helpers
@Composable
fun ReportRow(
    title: String,
    subtitle: String?,
    vinText: String,
    trailingText: String?,
    onClick: () -> Unit
) {
    // The clickable on this Box covers the whole row, including the chevron layer below. A tap
    // anywhere in the row calls onClick once.
    Box(
        modifier = Modifier
            .fillMaxWidth()
            .padding(horizontal = 0.dp)
            .clickable { onClick() }
    ) {
        Column(verticalArrangement = Arrangement.Top, horizontalAlignment = Alignment.Start) {
            Row(horizontalArrangement = Arrangement.Start, verticalAlignment = Alignment.Top) {
                Text(
                    text = title,
                    modifier = Modifier.padding(top = 0.dp, bottom = 0.dp),
                    color = Color.White,
                    fontSize = 16.sp,
                    fontWeight = FontWeight.Medium,
                    fontFamily = AppFonts.fontFamily,
                    textAlign = TextAlign.Center
                )
            }
            // IntrinsicSize.Min sizes this row to its tallest child, so fillMaxHeight on the VIN
            // column matches the subtitle's height instead of trying to take the whole available
            // height.
            Row(
                modifier = Modifier.height(IntrinsicSize.Min),
                horizontalArrangement = Arrangement.Start,
                verticalAlignment = Alignment.Top
            ) {
                // The subtitle column is emitted only when subtitle is non-null. Without it, the
                // VIN text moves to the row's start edge rather than leaving a gap.
                if (subtitle != null) {
                    Column(verticalArrangement = Arrangement.Top, horizontalAlignment = Alignment.Start) {
                        Text(
                            text = subtitle,
                            modifier = Modifier.padding(top = 0.dp, bottom = 0.dp),
                            color = Color.White,
                            fontSize = 12.sp,
                            fontWeight = FontWeight.Normal,
                            fontFamily = AppFonts.fontFamily,
                            textAlign = TextAlign.Center
                        )
                    }
                }
                Column(
                    verticalArrangement = Arrangement.Top,
                    horizontalAlignment = Alignment.Start,
                    modifier = Modifier.padding(start = 0.dp).fillMaxHeight()
                ) {
                    Text(
                        text = vinText,
                        modifier = Modifier.padding(top = 0.dp, bottom = 0.dp),
                        color = AppColors.secondaryTextColor,
                        fontSize = 12.sp,
                        fontWeight = FontWeight.Light,
                        fontFamily = AppFonts.fontFamily
                    )
                }
            }
            // The trailing line, used for the date, is emitted only when trailingText is non-null,
            // with 4dp of top padding to separate it from the VIN line.
            if (trailingText != null) {
                Row(
                    modifier = Modifier.fillMaxHeight(),
                    horizontalArrangement = Arrangement.Start,
                    verticalAlignment = Alignment.Top
                ) {
                    Text(
                        text = trailingText,
                        modifier = Modifier.padding(top = 4.dp, bottom = 0.dp),
                        color = AppColors.secondaryTextColor,
                        fontSize = 12.sp,
                        fontWeight = FontWeight.Normal,
                        fontFamily = AppFonts.fontFamily,
                        textAlign = TextAlign.Center
                    )
                }
            }
        }
        // This Box is a sibling of the text Column and fills the size the Column gives the outer
        // Box. That places the chevron at the vertical center of the right edge, however many text
        // lines the row has.
        Box(modifier = Modifier.align(Alignment.CenterEnd).fillMaxSize()) {
            Image(
                painter = painterResource(R.drawable.ic_chevron_right),
                contentDescription = "",
                modifier = Modifier.align(Alignment.CenterEnd)
            )
        }
    }
}

//endregion

//region dialogs
@Composable
fun InputField(
    value: String,
    onValueChanged: (String) -> Unit,
    placeHolder: String,
    keyboardOptions: KeyboardOptions = KeyboardOptions.Default
) {
    // inputText is seeded from value once, on first composition. After that it changes only
    // through onValueChange below, which updates it before passing the same text to
    // onValueChanged.
    var inputText by remember { mutableStateOf(value) }
    // Both indicator colors are transparent, so the 1dp rounded border from the modifier is the
    // field's only outline. singleLine keeps input to one line, and placeholder text appears only
    // while inputText is empty.
    TextField(
        value = inputText,
        onValueChange = { newText ->
            inputText = newText
            onValueChanged(newText)
        },
        modifier = Modifier
            .fillMaxWidth()
            .padding(bottom = 8.dp)
            .border(1.dp, AppColors.borderColor, RoundedCornerShape(4.dp)),
        textStyle = TextStyle(
            color = AppColors.inputTextColor,
            fontSize = 16.sp,
            fontWeight = FontWeight.Normal,
            fontFamily = AppFonts.fontFamily
        ),
        placeholder = {
            Text(
                text = placeHolder,
                color = AppColors.secondaryTextColor,
                fontSize = 14.sp,
                fontWeight = FontWeight.Normal,
                fontFamily = AppFonts.fontFamily
            )
        },
        keyboardOptions = keyboardOptions,
        singleLine = true,
        colors = TextFieldDefaults.colors(
            unfocusedContainerColor = Color.White,
            focusedIndicatorColor = Color.Transparent,
            unfocusedIndicatorColor = Color.Transparent
        )
    )
}
//endregion
