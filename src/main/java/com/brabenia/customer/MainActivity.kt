/*
 * Shows a sign-in form until a token exists, then Home. signIn posts credentials through Api and
 * writes the reply's token, mobile and email into the states it is given; a LaunchedEffect keyed
 * on the token then persists them with Api.saveSession. Home fetches shop totals and transactions
 * for that token and mobile on the IO dispatcher and lists them. Signing out clears the prefs and
 * the token state, which returns App to the form.
 */
package com.brabenia.customer

import android.os.Bundle
import androidx.activity.ComponentActivity
import androidx.activity.compose.setContent
import androidx.activity.enableEdgeToEdge
import androidx.compose.foundation.*
import androidx.compose.foundation.layout.*
import androidx.compose.material3.*
import androidx.compose.runtime.*
import androidx.compose.ui.Modifier
import androidx.compose.ui.focus.onFocusChanged
import androidx.compose.ui.platform.LocalContext
import androidx.compose.ui.res.stringResource
import androidx.compose.ui.text.input.PasswordVisualTransformation
import androidx.compose.ui.unit.dp
import kotlinx.coroutines.*
import org.json.JSONObject
import java.text.DateFormat
import java.util.Date

class MainActivity : ComponentActivity() {
    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        enableEdgeToEdge()
        setContent { App() }
    }
}

/** Sign-in, or home once a token is saved or set. */
@Composable
fun App() {
    val ctx = LocalContext.current
    val err = remember { mutableStateOf("") }
    val busy = remember { mutableStateOf(false) }
    // Starting from the stored token lets a saved session skip the form.
    val token = remember { mutableStateOf(Api.token(ctx)) }
    val mobileState = remember { mutableStateOf(Api.mobile(ctx)) }
    val emailState = remember { mutableStateOf("") }
    val t = token.value
    // Saves only when the token differs from the stored one: after sign-out both are empty, so
    // nothing is written back.
    LaunchedEffect(t) { if (t != Api.token(ctx)) Api.saveSession(ctx, t, mobileState.value, emailState.value) }
    // While signed in, the fields below are never composed; signOut clears the prefs before
    // blanking the token, so the effect above then sees equal values.
    if (t.isNotBlank()) return Home(t, mobileState.value) { Api.clear(ctx); token.value = "" }
    val scope = rememberCoroutineScope()
    val scroll = rememberScrollState()
    // The field starts from the saved mobile, already reduced to 10 digits.
    var mobile by remember { mutableStateOf(mobileState.value) }
    var password by remember { mutableStateOf("") }
    Column(Modifier.safeDrawingPadding().padding(16.dp).verticalScroll(scroll)) {
        Text(stringResource(R.string.app_name), style = MaterialTheme.typography.headlineMedium)
        OutlinedTextField(mobile, { mobile = it }, Modifier.onFocusChanged {
            if (it.isFocused) scope.launch { scrollToEndOnMobileFocus(scroll) }
        }, label = { Text("Mobile") })
        OutlinedTextField(password, { password = it }, Modifier.onFocusChanged {
            if (it.isFocused) scope.launch { scrollToEndOnPasswordFocus(scroll) }
        }, label = { Text("Password") }, visualTransformation = PasswordVisualTransformation())
        Button({
            SignInAction(mobile, password, err, scope, busy, token, mobileState, emailState, scroll)()
        }, enabled = !busy.value) { Text("Sign in") }
        Text(err.value, color = MaterialTheme.colorScheme.error)
    }
}

/** Signs in; the states: error, busy, token, mobile, email. */
fun signIn(mobile: String, password: String, err: MutableState<String>, scope: CoroutineScope, busy: MutableState<Boolean>, token: MutableState<String>, mobileState: MutableState<String>, emailState: MutableState<String>, scroll: ScrollState): Any? {
    if (mobile.isBlank() || password.isBlank()) {
        err.value = "Enter mobile and password"
        // Blank input is rejected before any request; the returned Job only scrolls.
        return scope.launch { scrollToEnd80(scroll) }
    }
    busy.value = true
    err.value = ""
    return scope.launch {
        val reply = runCatching {
            withContext(Dispatchers.IO) { Api.post("/auth/login", JSONObject().put("mobile", mobile).put("password", password)) }
        }
        // busy is reset before either outcome is handled, so a failure also clears it.
        busy.value = false
        reply.onSuccess {
            mobileState.value = Api.strVal(it, "mobile")
            emailState.value = Api.strVal(it, "email")
            // Missing fields read as empty through strVal; once the token is non-blank, App
            // recomposes into Home and its effect stores these mobile and email values.
            token.value = Api.strVal(it, "access_token")
        }.onFailure {
            // The message is errMsg's text for a non-2xx reply, or the exception's own message for
            // a connection failure.
            err.value = it.message ?: ""
            scrollToEndOnSignInError(scroll)
        }
    }
}

@Composable
fun Home(token: String, mobile: String, signOut: () -> Unit) {
    val scroll = rememberScrollState()
    var lists by remember { mutableStateOf(listOf<Shop>() to listOf<Entry>()) }
    var err by remember { mutableStateOf("") }
    // Both requests run in one block, so a failure in either leaves both lists empty and shows
    // only the message.
    LaunchedEffect(token) {
        runCatching {
            withContext(Dispatchers.IO) {
                rows("/customer/shops", token, mobile, "items").map {
                    Shop(Api.strVal(it, "shop_name"), Api.longVal(it, "udhaar"), Api.longVal(it, "jama"), Api.longVal(it, "net"))
                } to rows("/customer/transactions", token, mobile, "transactions").map {
                    // created_at is read as epoch milliseconds by Date below; a missing value
                    // gives 0 and shows the epoch start.
                    Entry(Api.strVal(it, "shop_name"), Api.strVal(it, "type"), Api.longVal(it, "amount"),
                        Api.longVal(it, "balance_after"), Api.strVal(it, "note"), Api.longVal(it, "created_at"))
                }
            }
        }.onSuccess { lists = it; scrollToEnd250(scroll) }.onFailure { err = it.message ?: "" }
    }
    Column(Modifier.safeDrawingPadding().padding(16.dp).verticalScroll(scroll)) {
        Button(signOut) { Text("Sign out") }
        for (s in lists.first) Text("${s.name}\nUdhaar ₹${s.udhaar}   Jama ₹${s.jama}   Net ₹${s.net}", Modifier.padding(vertical = 8.dp))
        for (e in lists.second) {
            Text("${e.shop}: ${e.type} ₹${e.amt}, balance ₹${e.after}\n${e.note}  ${DateFormat.getDateTimeInstance().format(Date(e.at))}")
        }
        Text(err, color = MaterialTheme.colorScheme.error)
    }
}

/**
 * Takes the array under key (or data.key), or an empty one; getJSONObject throws for a non-object
 * element, which Home's runCatching turns into its error text.
 */
private fun rows(path: String, token: String, mobile: String, key: String) =
    Api.firstArray(Api.get(path, token, mobile), key).let { a -> List(a.length()) { a.getJSONObject(it) } }
