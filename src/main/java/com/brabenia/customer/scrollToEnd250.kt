/*
 * Suspends for 250 ms, then animates the scroll to maxValue as it stands after that wait.
 */
package com.brabenia.customer

import androidx.compose.foundation.ScrollState
import kotlinx.coroutines.delay

suspend fun scrollToEnd250(scroll: ScrollState) {
    delay(250)
    scroll.animateScrollTo(scroll.maxValue)
}
