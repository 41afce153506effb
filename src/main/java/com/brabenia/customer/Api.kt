/*
 * Keeps a sign-in session in private SharedPreferences and exchanges JSON with the server at BASE.
 * post and get open a connection and hand it to parse, which turns any reply into a JSONObject and
 * throws a RuntimeException with errMsg's text on a non-2xx status. firstArray, longVal and strVal
 * read fields across fallback keys, defaulting to an empty array, 0 or an empty string. The calls
 * block the calling thread; the shown callers run them on Dispatchers.IO.
 */
package com.brabenia.customer

import android.content.Context
import android.content.SharedPreferences
import org.json.JSONArray
import org.json.JSONObject
import java.io.BufferedReader
import java.io.InputStreamReader
import java.net.HttpURLConnection
import java.net.URL

// Minimal JSON-over-HTTP client using HttpURLConnection + org.json.
object Api {
    /**
     * Every request path is appended to this base without adding a slash. The system property
     * api.base overrides it.
     */
    val BASE: String get() = System.getProperty("api.base") ?: "https://api.example/cust-api"

    /**
     * Session values sit under the keys t (token), m (mobile) and e (email); token and mobile read
     * as empty when unset.
     */
    fun prefs(ctx: Context): SharedPreferences = ctx.getSharedPreferences("c", Context.MODE_PRIVATE)
    fun token(ctx: Context) = prefs(ctx).getString("t", "") ?: ""
    fun mobile(ctx: Context) = prefs(ctx).getString("m", "") ?: ""
    fun saveToken(ctx: Context, t: String) { prefs(ctx).edit().putString("t", t).apply() }
    /**
     * The mobile is stored as its last 10 digits with non-digits dropped, e.g. "+00 12345 67890"
     * becomes "1234567890"; apply writes asynchronously.
     */
    fun saveSession(ctx: Context, t: String, mobile: String, email: String) {
        prefs(ctx).edit()
            .putString("t", t)
            .putString("m", mobile.filter { it.isDigit() }.takeLast(10))
            .putString("e", email).apply()
    }
    fun clear(ctx: Context) { prefs(ctx).edit().clear().apply() }

    /** POSTs a JSON body and returns the parsed response. */
    fun post(path: String, body: JSONObject, token: String = ""): JSONObject {
        val conn = (URL(BASE + path).openConnection() as HttpURLConnection).apply {
            requestMethod = "POST"
            doOutput = true
            setRequestProperty("Content-Type", "application/json")
            // signIn posts with the default empty token, so its request carries no Authorization
            // header.
            if (token.isNotBlank()) setRequestProperty("Authorization", "Bearer $token")
            connectTimeout = 20000
            readTimeout = 20000
        }
        conn.outputStream.use { it.write(body.toString().toByteArray(Charsets.UTF_8)) }
        return parse(conn)
    }

    fun get(path: String, token: String, mobile: String = ""): JSONObject {
        // Send the mobile both as a header and as a query param.
        val m = mobile.filter { it.isDigit() }.takeLast(10)
        // The mobile is attached only when exactly 10 digits remain; a path already holding a
        // query, e.g. "/x?a=1", becomes "/x?a=1&mobile=…".
        val url = if (m.length == 10) {
            val sep = if (path.contains("?")) "&" else "?"
            BASE + path + sep + "mobile=" + m
        } else BASE + path
        val conn = (URL(url).openConnection() as HttpURLConnection).apply {
            requestMethod = "GET"
            setRequestProperty("Authorization", "Bearer $token")
            if (m.length == 10) setRequestProperty("X-Customer-Mobile", m)
            connectTimeout = 20000
            readTimeout = 20000
        }
        return parse(conn)
    }

    private fun parse(c: HttpURLConnection): JSONObject {
        // errorStream may be null, in which case the body reads as empty.
        val stream = if (c.responseCode in 200..299) c.inputStream else c.errorStream
        val raw = stream?.let { BufferedReader(InputStreamReader(it, Charsets.UTF_8)).use { it.readText() } } ?: ""
        // Bodies that are neither an object nor an array are wrapped under "detail".
        val json = when {
            raw.isBlank() -> JSONObject()
            raw.trim().startsWith("{") -> JSONObject(raw)
            // A top-level array such as [1,2] comes back as {"items":[1,2]}.
            raw.trim().startsWith("[") -> JSONObject().put("items", JSONArray(raw))
            else -> JSONObject().put("detail", raw)
        }
        if (c.responseCode !in 200..299) {
            // Error bodies carry "detail" as a string or a list of messages.
            throw RuntimeException(errMsg(json, raw))
        }
        return json
    }

    private fun errMsg(j: JSONObject, raw: String): String {
        // For detail [{"msg":"a"},"b"] this gives "a | b"; a blank result falls back to the raw
        // body, then to "Server error".
        return when (val d = j.opt("detail")) {
            is String -> d.ifBlank { raw }
            is JSONArray -> (0 until d.length())
                .joinToString(" | ") {
                    val e = d.opt(it)
                    if (e is JSONObject) e.optString("msg", e.toString()) else e.toString()
                }
                .ifBlank { raw }
            else -> raw.ifBlank { "Server error" }
        }
    }

    /**
     * Top-level keys are tried in order before the same keys inside a nested "data" object, so
     * {"data":{"items":[…]}} also yields items.
     */
    fun firstArray(j: JSONObject, vararg keys: String): JSONArray {
        for (k in keys) {
            j.optJSONArray(k)?.let { return it }
        }
        j.optJSONObject("data")?.let { inner ->
            for (k in keys) inner.optJSONArray(k)?.let { return it }
        }
        return JSONArray()
    }

    fun longVal(o: JSONObject, vararg keys: String): Long {
        // Stops at the first present, non-null key even if it yields 0; a value getLong rejects
        // goes through optDouble, truncated, defaulting to 0.
        for (k in keys) if (o.has(k) && !o.isNull(k)) {
            return try { o.getLong(k) } catch (e: Exception) { o.optDouble(k, 0.0).toLong() }
        }
        return 0L
    }

    fun strVal(o: JSONObject, vararg keys: String): String {
        // Null, missing and blank values are skipped, so the next key is tried.
        for (k in keys) if (!o.isNull(k)) o.optString(k).takeIf { it.isNotBlank() }?.let { return it }
        return ""
    }
}
