/*
 * Lays out the scrolling body of the stacked-header sheet. It places a small centered drag handle
 * at the top and then runs the caller's ColumnScope content beneath it. The whole column scrolls
 * vertically and is inset above the system navigation bar.
 */
package signup.view

import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.ColumnScope
import androidx.compose.foundation.layout.WindowInsets
import androidx.compose.foundation.layout.asPaddingValues
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.navigationBars
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.size
import androidx.compose.foundation.background
import androidx.compose.foundation.rememberScrollState
import androidx.compose.foundation.verticalScroll
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.runtime.Composable
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.draw.clip
import androidx.compose.ui.unit.dp
import app.ui.fonts.AppColors

/**
 * Marked internal, so it can be called only from within this module, for example by
 * StackedHeaderBottomSheet.
 */
@Composable
internal fun StackedHeaderScrollContent(content: @Composable ColumnScope.() -> Unit) {
    // The navigation bar padding comes before verticalScroll in the chain, so it stays outside the
    // scrolling area and the last item can scroll clear of the system bar. rememberScrollState
    // keeps the scroll position across recompositions.
    Column(
        modifier = Modifier.fillMaxWidth()
            .padding(bottom = WindowInsets.navigationBars.asPaddingValues().calculateBottomPadding())
            .verticalScroll(rememberScrollState())
    ) {
        // drag handle
        Box(
            modifier = Modifier
                .padding(top = 12.dp, bottom = 16.dp)
                .align(Alignment.CenterHorizontally)
                .size(width = 32.dp, height = 4.dp)
                .clip(RoundedCornerShape(50))
                .background(AppColors.accent)
        )
        // The content is called after the handle in the same Column, so the caller's children
        // stack beneath the handle and scroll together with it.
        content()
    }
}
