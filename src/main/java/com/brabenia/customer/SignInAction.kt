/*
 * Wraps one sign-in attempt as a no-argument function object, so it can be passed wherever a plain
 * callback is expected. It forwards the entered mobile and password with the error, busy, token,
 * mobile and email states, the coroutine scope and the scroll state.
 */
package com.brabenia.customer

import androidx.compose.foundation.ScrollState
import androidx.compose.runtime.MutableState
import kotlinx.coroutines.CoroutineScope

/**
 * Keeps the captured texts, states, scope and scroll so that signIn can run later with no
 * arguments.
 */
class SignInAction(private val mobile: String, private val password: String, private val err: MutableState<String>, private val scope: CoroutineScope, private val busy: MutableState<Boolean>, private val token: MutableState<String>, private val mobileState: MutableState<String>, private val emailState: MutableState<String>, private val scroll: ScrollState) : Function0<Any?> {
    /**
     * Nothing is read at call time, so every invocation sends the values given to the constructor.
     */
    override fun invoke(): Any? {
        // Each call passes the same captured values in this order and returns the result
        // unchanged.
        return signIn(mobile, password, err, scope, busy, token, mobileState, emailState, scroll)
    }
}
