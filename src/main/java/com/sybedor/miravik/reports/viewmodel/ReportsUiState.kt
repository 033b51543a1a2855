/*
 * Models the reports screen as either loading or a populated state.
 */
package com.sybedor.miravik.reports.viewmodel

import androidx.compose.foundation.lazy.LazyListState
import com.sybedor.miravik.reports.view.ReportListItem

sealed class ReportsUiState {
    data object Loading: ReportsUiState()
    /**
     * copy() reuses the same LazyListState, so scroll position survives each new Success.
     */
    data class Success(
        val reportsListItems: List<ReportListItem>,
        val isGenerateReportLoaderVisible: Boolean,
        val isInternetRequiredDialogVisible: Boolean,
        val pageScrollState: LazyListState
    ) : ReportsUiState()
}
