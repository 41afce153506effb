/*
 * Runs the real MainActivity under Robolectric against a Python server spawned once from
 * stubs/cust_api.py with sample data. Each test points api.base at that server and launches the
 * activity. It reads the screen as the text of all merged Compose semantics nodes, and acts by
 * clicking or typing into a node found by its exact text, running the main looper after each step.
 * Replies arrive off the looper, so checks that need them poll.
 */
package com.brabenia.customer

import android.app.Activity
import android.os.Looper.getMainLooper
import android.view.ViewGroup
import androidx.compose.ui.node.RootForTest
import androidx.compose.ui.platform.AndroidUiDispatcher
import androidx.compose.ui.semantics.*
import androidx.compose.ui.text.AnnotatedString
import org.json.JSONObject
import org.junit.Assert.*
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.*
import java.lang.ProcessBuilder.Redirect.INHERIT
import java.time.Duration
import kotlin.coroutines.*

/** The server stand-in on a free port, started once and stopped with the JVM. */
val stub by lazy {
    val p = ProcessBuilder("python3", "stubs/cust_api.py", "0", "stubs/sample.json").redirectError(INHERIT).start()
    // Lazy runs this once per JVM, so the hook is the only place the process is stopped.
    Runtime.getRuntime().addShutdownHook(Thread(p::destroy))
    "http://127.0.0.1:${p.inputStream.bufferedReader().readLine().substringAfter("port ")}/cust-api"
}

fun launch(): Activity {
    System.setProperty("api.base", stub)
    // Robolectric drops the queued callback that Compose's dispatcher, one for the JVM, waits on.
    val ui = AndroidUiDispatcher.Main[ContinuationInterceptor] as AndroidUiDispatcher
    for (f in listOf("scheduledTrampolineDispatch", "scheduledFrameDispatch")) {
        AndroidUiDispatcher::class.java.getDeclaredField(f).apply { isAccessible = true }.set(ui, false)
    }
    // With both flags cleared, this empty dispatch makes the dispatcher queue a fresh callback on
    // the looper.
    ui.dispatch(EmptyCoroutineContext) {}
    return Robolectric.buildActivity(MainActivity::class.java).setup().get().also { settle() }
}

fun settle() = Shadows.shadowOf(getMainLooper()).idleFor(Duration.ofMillis(100))

/**
 * Goes from the content view to its first child, then to the root, and lists every node; true
 * merges descendants' semantics, so a button reports its label text.
 */
fun nodes(a: Activity) = ((a.findViewById<ViewGroup>(android.R.id.content)!!.getChildAt(0) as ViewGroup)
    .getChildAt(0) as RootForTest).semanticsOwner.getAllSemanticsNodes(true).map { it.config }

fun texts(a: Activity) = nodes(a).flatMap { it.getOrNull(SemanticsProperties.Text).orEmpty() }.joinToString("\n")

/** Types the value into the field so labelled or, with none, clicks the text. */
fun act(a: Activity, text: String, value: String? = null) {
    // first throws when no node carries exactly this text, failing the test at this point.
    val n = nodes(a).first { c -> c.getOrNull(SemanticsProperties.Text).orEmpty().any { it.text == text } }
    if (value == null) n[SemanticsActions.OnClick].action!!() else n[SemanticsActions.SetText].action!!(AnnotatedString(value))
    settle()
}

/** Runs the main looper, as requests go on off it, until the text shows. */
fun waitFor(a: Activity, text: String): Boolean {
    // Up to 100 rounds of settle plus a 100 ms sleep, about ten seconds in all, before returning
    // false.
    repeat(100) { settle(); if (text in texts(a)) return true; Thread.sleep(100) }
    return false
}

fun signIn(a: Activity, mobile: String, password: String) {
    act(a, "Mobile", mobile)
    act(a, "Password", password)
    act(a, "Sign in")
}

@RunWith(RobolectricTestRunner::class)
class AppTest {
    @Test
    fun startShowsSignInThenSignInShowsHomeAndSavesTheSession() {
        val a = launch()
        assertEquals(R.style.Theme_MeraHisaab, a.applicationInfo.theme)
        assertEquals("Mera Hisaab\nMobile\nPassword\nSign in\n", texts(a))
        signIn(a, "+91 98765 43210", "ravi123")
        assertTrue(waitFor(a, "Sign out"))
        assertNotEquals("", Api.token(a))
        assertEquals("9876543210", Api.mobile(a))
        // A fresh launch goes straight to home, so the session was saved.
        assertTrue("Sign out" in texts(launch()))
    }

    @Test
    fun blankOrRefusedSignInShowsWhyAsTheServerSaysIt() {
        val a = launch()
        // Checked right after settling with no polling, unlike the server's refusal that follows.
        signIn(a, "9876543210", "")
        assertTrue("Enter mobile and password" in texts(a))
        signIn(a, "9876543210", "wrong")
        assertTrue(waitFor(a, "Invalid mobile or password"))
        assertEquals("", Api.token(a))
        val missing = runCatching { Api.post("/auth/login", JSONObject()) }.exceptionOrNull()
        // Each of the two missing fields yields one message, and the two are joined with " | ".
        assertEquals("Field required | Field required", missing?.message)
    }

    @Test
    fun homeListsTheCustomersShopsAndEntriesUntilSignOut() {
        val a = launch()
        signIn(a, "9876543210", "ravi123")
        waitFor(a, "Udhaar")
        val shown = texts(a)
        assertTrue(shown, "Gupta Kirana\nUdhaar ₹800   Jama ₹200   Net ₹600\nSharma Medical\nUdhaar ₹150   Jama ₹0   Net ₹150" in shown)
        // Running balance in this order: Gupta 500, Sharma 150, then Gupta 500−200=300 and
        // 300+300=600, matching its net of 800−200.
        assertEquals(listOf("Gupta Kirana: udhaar ₹500, balance ₹500", "Sharma Medical: udhaar ₹150, balance ₹150",
            "Gupta Kirana: jama ₹200, balance ₹300", "Gupta Kirana: udhaar ₹300, balance ₹600"), shown.lines().filter { "balance" in it })
        assertTrue(shown, "Rice  Dec 1, 2025" in shown && "\n  Dec 2, 2025" in shown)
        act(a, "Sign out")
        assertEquals("", Api.token(a))
        // Also checked on a fresh launch, so sign-out clears the saved session.
        assertTrue("Sign in" in texts(a) && "Sign in" in texts(launch()))
    }
}

/** Starts the app against the server stand-in and prints its screen; -Dmobile= -Dpassword= sign in. */
@RunWith(RobolectricTestRunner::class)
class Run {
    @Test
    fun run() {
        val a = launch()
        println(texts(a))
        // Without -Dmobile it stops after the first print; the password defaults to empty.
        signIn(a, System.getProperty("mobile") ?: return, System.getProperty("password", ""))
        waitFor(a, "₹")
        println("\n" + texts(a))
    }
}
