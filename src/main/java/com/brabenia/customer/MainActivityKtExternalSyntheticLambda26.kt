package com.brabenia.customer

import androidx.compose.foundation.ScrollState
import androidx.compose.runtime.MutableState
import kotlinx.coroutines.CoroutineScope

/**
 * Keeps the captured texts, states, scope and scroll so that authLambda67 can run later with no
 * arguments.
 */
class MainActivityKtExternalSyntheticLambda26(private val firstText: String, private val secondText: String, private val firstState: MutableState<Any?>, private val scope: CoroutineScope, private val secondState: MutableState<Any?>, private val thirdState: MutableState<Any?>, private val fourthState: MutableState<Any?>, private val fifthState: MutableState<Any?>, private val scroll: ScrollState) : Function0<Any?> {
    override fun invoke(): Any? {
        // Each call passes the same captured values in this order and returns the result
        // unchanged.
        return authLambda67(firstText, secondText, firstState, scope, secondState, thirdState, fourthState, fifthState, scroll)
    }
}
