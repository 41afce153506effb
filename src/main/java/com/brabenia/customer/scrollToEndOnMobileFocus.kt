/*
 * Suspends for 220 ms, then animates the given scroll to its end and suspends until that animation
 * finishes.
 */
package com.brabenia.customer

import androidx.compose.foundation.ScrollState
import kotlinx.coroutines.delay

suspend fun scrollToEndOnMobileFocus(scroll: ScrollState) {
    // maxValue is read only after the 220 ms wait, so content added during that wait counts.
    delay(220)
    scroll.animateScrollTo(scroll.maxValue)
}
