/*
 * Builds the support report as a JSONObject from a SessionResult and device details, then POSTs it
 * to a report server and returns the link found in its reply. payload does no I/O. send serialises
 * the given object to UTF-8, posts it on the IO dispatcher and reads the "url" field of the JSON
 * answer. A network error, a non-2xx status or a reply without a string "url" all reach the caller
 * as exceptions.
 */
package ru.solletor.app.report

import java.net.HttpURLConnection
import java.net.URL
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.withContext
import org.json.JSONArray
import org.json.JSONObject
import ru.solletor.app.net.SessionResult

/**
 * Отчёт для поддержки: JSON, который пользователь видит целиком до отправки,
 * и его отправка на сервер отчётов, который отвечает ссылкой на него.
 */
object Sending {

    /**
     * Levels and culprits go in as enum constant names via .name, not as display text.
     */
    fun payload(
        result: SessionResult,
        version: String,
        installId: String,
        androidRelease: String,
        model: String,
        note: String? = null,
    ): JSONObject {
        val v = result.verdict
        val findings = JSONArray()
        // Findings keep their order from the verdict, one object each.
        v.findings.forEach {
            findings.put(
                JSONObject()
                    .put("id", it.id)
                    .put("level", it.level.name)
                    .put("culprit", it.culprit.name)
                    .put("title", it.title)
                    .put("detail", it.detail),
            )
        }
        return JSONObject()
            .put("app", version)
            .put("installId", installId)
            .put("android", androidRelease)
            .put("model", model)
            .put("startedAt", result.facts.startedAtMs)
            .put("quick", result.facts.quick)
            .put(
                "verdict",
                JSONObject()
                    .put("level", v.level.name)
                    .put("culprit", v.culprit.name)
                    .put("title", v.title)
                    .put("detail", v.detail),
            )
            .put("findings", findings)
            .put("advice", JSONArray(result.advice))
            .put("supportLine", result.supportLine)
            .put("measurements", JSONArray(Report.measurements(result.facts)))
            // put drops a null value, so a report without a note has no "note" key at all.
            .put("note", note?.takeIf { it.isNotBlank() })
    }

    /** Отправляет отчёт на [baseUrl] и возвращает ссылку на него; ошибка — исключение. */
    suspend fun send(baseUrl: String, payload: JSONObject): String = withContext(Dispatchers.IO) {
        // Encoded once so the declared length counts bytes, not characters; a Cyrillic letter
        // takes two bytes in UTF-8.
        val body = payload.toString().toByteArray(Charsets.UTF_8)
        val conn = URL("$baseUrl/api/reports").openConnection() as HttpURLConnection
        try {
            conn.requestMethod = "POST"
            conn.doOutput = true
            conn.connectTimeout = 10_000
            conn.readTimeout = 15_000
            // Fixed-length mode sends this byte count as Content-Length without buffering the
            // body, so the bytes written must match it exactly.
            conn.setFixedLengthStreamingMode(body.size)
            conn.setRequestProperty("Content-Type", "application/json; charset=utf-8")
            conn.setRequestProperty("User-Agent", "solletor-android/1.0")
            conn.outputStream.use { it.write(body) }
            // Any status outside 200..299 throws with the code in the message; the error body is
            // not read.
            if (conn.responseCode !in 200..299) throw IllegalStateException("сервер ответил ${conn.responseCode}")
            val answer = JSONObject(conn.inputStream.use { String(it.readBytes(), Charsets.UTF_8) })
            // getString throws if the reply has no "url" string, so a 2xx reply without a link
            // still fails.
            answer.getString("url")
        } finally {
            // Runs on success and on every failure above.
            conn.disconnect()
        }
    }
}
