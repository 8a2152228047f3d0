/*
 * Sends one-off HTTP GET requests on the IO dispatcher and turns the first bytes of each response
 * into a verdict. fetch wraps every outcome, success or exception, in a Page. captivePortal and
 * looksLikeBlockPage call fetch and reduce that Page to a result. clockSkewSec works on a Date
 * header string, such as Page.dateHeader, and holds no state between calls.
 */
package ru.solletor.app.net

import java.net.HttpURLConnection
import java.net.URL
import java.text.SimpleDateFormat
import java.util.Locale
import java.util.TimeZone

import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.withContext

/**
 * Лёгкие HTTP-проверки: проба к известной URL
 * и поиск блок-страницы по маркерам.
 */
object HttpProbe {

    data class Page(
        val ok: Boolean,
        val status: Int = 0,
        val location: String? = null,
        val body: String = "",
        val dateHeader: String? = null,
        val blockMarker: String? = null,
        val error: String? = null,
    )

    suspend fun fetch(
        url: String,
        followRedirects: Boolean = false,
    ): Page = withContext(Dispatchers.IO) {
        try {
            val conn = URL(url).openConnection() as HttpURLConnection
            conn.connectTimeout = 5000
            conn.readTimeout = 6000
            conn.instanceFollowRedirects = followRedirects
            conn.setRequestProperty("User-Agent", USER_AGENT)
            conn.setRequestProperty("Connection", "close")
            val status = conn.responseCode
            // HttpURLConnection throws from inputStream for 4xx/5xx codes, so those bodies come
            // from errorStream, which may be null and then gives an empty body.
            val stream = if (status >= 400) conn.errorStream else conn.inputStream
            // Only the first 4096 bytes are read and decoded as UTF-8, enough for marker matching
            // without loading whole pages.
            val body = stream?.use { it.readNBytes(4096).toString(Charsets.UTF_8) } ?: ""
            val lower = body.lowercase()
            // Markers are matched against the lowercased body in list order, so the earliest
            // listed match is the one reported.
            val marker = BLOCK_MARKERS.firstOrNull { it in lower }
            Page(
                ok = true, status = status,
                location = conn.getHeaderField("Location"),
                body = body,
                dateHeader = conn.getHeaderField("Date"),
                blockMarker = marker,
            )
        } catch (e: Exception) {
            // Any failure (timeout, DNS, bad URL) yields ok=false with status 0, so callers check
            // ok before reading other fields.
            Page(ok = false, error = e.message ?: "нет ответа")
        }
    }

    /** Captive portal: на известный URL пришёл не ожидаемый ответ. */
    suspend fun captivePortal(): Boolean? {
        val page = fetch(CONNECT_TEST_URL)
        if (!page.ok) return null
        // Non-redirect status plus the expected body text makes the method return false; any other
        // response returns true, and a failed request returns null.
        val captive = page.status !in listOf(301, 302, 303, 307, 308) &&
            page.body.contains(CONNECT_TEST_BODY, ignoreCase = true)
        return !captive
    }

    /** true – похоже на страницу блокировки. */
    suspend fun looksLikeBlockPage(host: String): Boolean {
        val page = fetch("http://$host/")
        if (!page.ok) {
            return false
        }
        if (page.blockMarker != null) return true
        val loc = page.location ?: return false
        val target = try {
            URL(loc).host
        } catch (e: Exception) {
            return false
        }
        return !sameSite(target, host)
    }

    private fun sameSite(a: String, b: String): Boolean {
        // Keeps the last two labels: "a.b.example.ru" gives "example.ru", while a single-label
        // host stays unchanged.
        fun root(h: String) = h.split('.').takeLast(2).joinToString(".")
        return root(a).equals(root(b), ignoreCase = true)
    }

    fun clockSkewSec(dateHeader: String?): Double? {
        if (dateHeader == null) return null
        val formats = listOf(
            "",
            "EEEE, dd-MMM-yy HH:mm:ss zzz",
        )
        for (fmt in formats) {
            try {
                val df = SimpleDateFormat(fmt, Locale.US)
                df.timeZone = TimeZone.getTimeZone("GMT")
                val serverTime = df.parse(dateHeader) ?: continue
                // Positive when the local clock is ahead: local 12:00:05 against a server 12:00:00
                // gives 5.0.
                return (System.currentTimeMillis() - serverTime.time) / 1000.0
            } catch (e: Exception) {
                continue
            }
        }
        return null
    }

    private const val CONNECT_TEST_URL = "http://www.msftconnecttest.com/connecttest.txt"
    private const val CONNECT_TEST_BODY = "Microsoft Connect Test"
    private const val USER_AGENT = "solletor-android/1.0"

    private val BLOCK_MARKERS = listOf(
        "доступ ограничен",
        "ограничение доступа",
        "ограничен доступ",
        "единый реестр",
        "",
        "по решению суда",
        "ограничен в соответствии",
    )
}
