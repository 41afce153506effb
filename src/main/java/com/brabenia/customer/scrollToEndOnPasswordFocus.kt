/*
 * Pauses 220 ms, then animates the scroll to its end as measured then.
 */
package com.brabenia.customer

import androidx.compose.foundation.ScrollState
import kotlinx.coroutines.delay

suspend fun scrollToEndOnPasswordFocus(scroll: ScrollState) {
    delay(220)
    scroll.animateScrollTo(scroll.maxValue)
}
