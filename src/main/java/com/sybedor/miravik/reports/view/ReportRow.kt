/*
 * Draws one report row as a Box that fills the available space on the app background with
 * top-start alignment. The Box holds a ReportRow composable fed with the item's title, timestamp,
 * vin and odometer texts. A click goes through ReportRowClick, which hands the item's id and
 * report type to onRowClick. Both paths cast item to RowItem, so only row items may be passed.
 */
package com.sybedor.miravik.reports.view

import androidx.compose.foundation.background
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.runtime.Composable
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import com.sybedor.miravik.reports.common.ReportType
import app.ui.fonts.AppColors

internal class ReportRow(
    private val item: ReportListItem,
    private val onRowClick: (String, ReportType) -> Unit
) {
    @Composable
    fun RowContent() {
        val rowItem = item as ReportListItem.RowItem
        Box(
            modifier = Modifier
                .fillMaxSize()
                .background(AppColors.backgroundColor()),
            contentAlignment = Alignment.TopStart
        ) {
            // The named arguments here match a ReportRow composable function, not this class's
            // constructor, which takes item and onRowClick.
            ReportRow(
                title = rowItem.title,
                subtitle = rowItem.timeStampText,
                vinText = rowItem.vinText,
                trailingText = rowItem.odometerText,
                onClick = ReportRowClick()
            )
        }
    }
    private inner class ReportRowClick() : () -> Unit {
        override fun invoke() {
            // This cast runs again at click time, separately from the one made during composition.
            val rowItem = item as ReportListItem.RowItem
            onRowClick(rowItem.id, rowItem.reportType)
        }
    }
}
