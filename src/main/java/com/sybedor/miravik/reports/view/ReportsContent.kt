package com.sybedor.miravik.reports.view

import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.IntrinsicSize
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.lazy.LazyColumn
import androidx.compose.foundation.lazy.items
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
import androidx.compose.ui.text.style.TextAlign
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp
import reports.view.HeaderWithDiagonalCut
import app.ui.fonts.AppFonts

/**
 * Renders each list item by its type; header clicks go to onItemClick and row actions to
 * onRowAction through ReportRow.
 */
@Composable
fun ReportsContent(
    listItems: List<ReportListItem>,
    onItemClick: (ReportListItem) -> Unit,
    onRowAction: (ReportListItem.SwipeableReportItem, ReportRowAction) -> Unit
) {
    // Plain locals, captured by reference in the swipe actions below
    var deleteTarget: ReportListItem.SwipeableReportItem? = null
    var pendingDelete: ReportListItem.SwipeableReportItem? = null
    // showConfirm is remembered, so unlike the two locals above it keeps its value across
    // recompositions.
    var showConfirm by remember { mutableStateOf(false) }

    // No key is given, so each lazy slot is identified by its index in listItems.
    LazyColumn {
        items(listItems) { item ->
            when (item) {

                is ReportListItem.ReportEntryItem -> {
                    // Header and message rows use 8dp side padding and swipeable rows 24dp, so
                    // swipeable rows sit 16dp further in than headers.
                    Row(
                        modifier = Modifier
                            .fillMaxWidth()
                            .padding(start = 8.dp, top = 8.dp, end = 8.dp, bottom = 16.dp),
                        horizontalArrangement = Arrangement.Start,
                        verticalAlignment = Alignment.Top
                    ) {
                        //REPORT HEADER
                        HeaderWithDiagonalCut.header(
                            headerName = item.text,
                            showChevron = item.isExpanded,
                            onClick = { onItemClick(item) },
                            height = 30.dp,
                            cutSize = 10.dp
                        )
                    }
                }

                is ReportListItem.SwipeableReportItem -> {
                    // height(IntrinsicSize.Min) fixes the row at its children's minimum intrinsic
                    // height, so a child that fills max height matches the row content instead of
                    // growing unbounded.
                    Row(
                        modifier = Modifier
                            .fillMaxWidth()
                            .height(IntrinsicSize.Min)
                            .padding(start = 24.dp, top = 0.dp, end = 24.dp, bottom = 16.dp),
                        horizontalArrangement = Arrangement.Start,
                        verticalAlignment = Alignment.Top
                    ) {
                        // isRevealed is always passed as false; this function holds no per-row
                        // revealed state.
                        SwipeableItemWithActions(
                            isRevealed = false,
                            actions = {
                                DeleteAction(
                                    onClick = {
                                        deleteTarget = item
                                        pendingDelete = item
                                        showConfirm = true
                                    }
                                ).actionContent(scope = this)
                            },
                            itemContent = {
                                ReportRow(item, onRowAction).rowContent()
                            }
                        )
                    }
                }
                is ReportListItem.ReportMessageItem -> {
                    Row(
                        modifier = Modifier
                            .fillMaxWidth()
                            .padding(start = 8.dp, top = 8.dp, end = 8.dp, bottom = 16.dp),
                        horizontalArrangement = Arrangement.Start,
                        verticalAlignment = Alignment.Top
                    ) {
                        // fillMaxWidth gives the text the whole row width; without it
                        // TextAlign.Center would only center lines within the text's own wrapped
                        // width.
                        Text(
                            modifier = Modifier.fillMaxWidth(),
                            text = item.text,
                            color = Color.White,
                            fontSize = 14.sp,
                            fontFamily = AppFonts.fontFamily,
                            fontWeight = FontWeight.Normal,
                            textAlign = TextAlign.Center
                        )
                    }
                }
            }
        }
    }
}
