/*
 * Suspends, then smoothly scrolls to the bottom; cancelling the caller's coroutine during the
 * delay skips the scroll.
 */
package com.brabenia.customer

import androidx.compose.foundation.ScrollState
import kotlinx.coroutines.delay

suspend fun scrollToEndOnSignInError(scroll: ScrollState) {
    // The 220 ms wait comes first, so the scroll targets the end as it stands after the wait.
    delay(220)
    scroll.animateScrollTo(scroll.maxValue)
}
