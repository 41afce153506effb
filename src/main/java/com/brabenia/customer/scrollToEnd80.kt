/*
 * Suspends for 80 ms, then animates the scroll to maxValue as it stands after that wait.
 */
package com.brabenia.customer

import androidx.compose.foundation.ScrollState
import kotlinx.coroutines.delay

suspend fun scrollToEnd80(scroll: ScrollState) {
    delay(80)
    scroll.animateScrollTo(scroll.maxValue)
}
