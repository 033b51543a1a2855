/*
 * Slides a content surface left over a trailing row of actions, either by horizontal drag or when
 * isOpen changes. The actions row writes its measured width into offsetX, which keeps the
 * surface's offset between minus that width and zero. An Animatable holds the current offset:
 * drags snap it, while releases and isOpen changes animate it. Releasing past half the width opens
 * the item and calls firstAction; any other release closes it and calls secondAction.
 */
package com.sybedor.miravik.reports.view

import androidx.compose.animation.core.Animatable
import androidx.compose.foundation.gestures.detectHorizontalDragGestures
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.RowScope
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.offset
import androidx.compose.material3.Surface
import androidx.compose.runtime.Composable
import androidx.compose.runtime.LaunchedEffect
import androidx.compose.runtime.mutableFloatStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.rememberCoroutineScope
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.input.pointer.pointerInput
import androidx.compose.ui.layout.onSizeChanged
import androidx.compose.ui.unit.IntOffset
import kotlin.math.roundToInt
import kotlinx.coroutines.launch

@Composable
fun SwipeableItemWithActions(
    isOpen: Boolean,
    Actions: @Composable RowScope.() -> Unit,
    modifier: Modifier = Modifier,
    firstAction: () -> Unit = {},
    secondAction: () -> Unit = {},
    Content: @Composable () -> Unit,
) {
    // Width of the actions row; the content can slide left by at most this much.
    val offsetX = remember { mutableFloatStateOf(0f) }
    // Current horizontal offset of the content in pixels: zero when closed, negative when open.
    val animatedOffsetX = remember { Animatable(0f) }
    val scope = rememberCoroutineScope()

    // Keyed on the width as well, because the actions row is measured after composition while
    // offsetX is still 0, so an open item must re-target once the width arrives.
    LaunchedEffect(
        isOpen,
        offsetX.floatValue
    ) {
        if (!isOpen) {
            animatedOffsetX.animateTo(0f)
        } else {
            // Opening moves the content left by the full actions width, so a 160 px row gives
            // -160.
            animatedOffsetX.animateTo(-offsetX.floatValue)
        }
    }

    Box(
        modifier = modifier.fillMaxSize(),
        contentAlignment = Alignment.TopStart,
    ) {
        Box(
            modifier = modifier.fillMaxSize(),
            contentAlignment = Alignment.TopStart,
        ) {
            // Aligned to the end under the surface, so it shows only as the surface slides away.
            Row(
                modifier = Modifier
                    .onSizeChanged { size ->
                        offsetX.floatValue = size.width.toFloat()
                    }
                    .align(Alignment.CenterEnd),
                horizontalArrangement = Arrangement.End,
                verticalAlignment = Alignment.CenterVertically
            ) {
                Actions()
            }
        }

        // Drawn after the actions box, so it covers them.
        Surface(
            modifier = Modifier
                .fillMaxSize()
                .offset {
                    IntOffset(
                        x = animatedOffsetX.value.roundToInt(),
                        y = 0
                    )
                }
                .pointerInput(offsetX.floatValue) {
                    detectHorizontalDragGestures(
                        onDragEnd = {
                            if (animatedOffsetX.value <= -offsetX.floatValue / 2) {
                                scope.launch {
                                    animatedOffsetX.animateTo(-offsetX.floatValue)
                                    // Runs only after the animation finishes, since animateTo
                                    // suspends.
                                    firstAction()
                                }
                            } else {
                                scope.launch {
                                    animatedOffsetX.animateTo(0f)
                                    secondAction()
                                }
                            }
                        },
                        onHorizontalDrag = { _, dragAmount ->
                            scope.launch {
                                // With a width of 160, a value of -150 and a drag of -30 clamp to
                                // -160, so the content never passes its resting place or the
                                // actions width.
                                val newOffset = (animatedOffsetX.value + dragAmount)
                                    .coerceIn(-offsetX.floatValue, 0f)
                                animatedOffsetX.snapTo(newOffset)
                            }
                        }
                    )
                },
        ) {
            Content()
        }
    }
}
