/*
 * Measures network throughput against a base URL. Parallel coroutines on the IO dispatcher
 * repeatedly fetch 4 MB chunks or POST a 2 MB random buffer, adding bytes to a shared AtomicLong.
 * The loops end at a wall-clock deadline, when the byte budget is reached, or when the caller's
 * stop predicate returns true. Each function turns the byte count and elapsed time into a
 * TransferFacts with megabits per second and an exception message, if any. A separate reader times
 * one arbitrary URL up to a byte limit.
 */
package ru.solletor.app.net

import java.net.HttpURLConnection
import java.net.URL
import java.util.Random
import java.util.concurrent.atomic.AtomicLong
import kotlin.math.max
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.async
import kotlinx.coroutines.coroutineScope
import kotlinx.coroutines.withContext
import ru.solletor.app.rules.TransferFacts

/**
 * Замер скорости: многопоточное скачивание и загрузка с бюджетом данных.
 * Скачивание идёт кусками по 4 МБ, загрузка — POST буфером до бюджета.
 */
object Speed {

    /**
     * Byte caps passed as budget; 48L * 1024 * 1024 is 50,331,648 bytes.
     */
    const val WIFI_DOWN_BUDGET = 48L * 1024 * 1024
    const val WIFI_UP_BUDGET = 16L * 1024 * 1024
    const val MOBILE_DOWN_BUDGET = 20L * 1024 * 1024
    const val MOBILE_UP_BUDGET = 6L * 1024 * 1024

    private const val USER_AGENT = "solletor-android/1.0"
    private const val CHUNK_BYTES = 4 * 1024 * 1024 // размер куска для /api/blob

    /** Многопоточное скачивание с бюджетом. [stop] — условие досрочной остановки. */
    suspend fun download(
        base: String,
        seconds: Double,
        streams: Int,
        budget: Long,
        stop: () -> Boolean = { false },
    ): TransferFacts = withContext(Dispatchers.IO) {
        val total = AtomicLong(0)
        val start = System.nanoTime()
        // For seconds = 10.0 the deadline is start plus 10,000,000,000 ns.
        val deadline = start + (seconds * 1e9).toLong()
        var error: String? = null

        coroutineScope {
            (1..streams).map {
                async {
                    // Each pass opens a new connection for one chunk, so stop() is checked only
                    // between requests, never during a read.
                    while (System.nanoTime() < deadline && total.get() < budget && !stop()) {
                        try {
                            val conn = (URL("$base/api/blob?bytes=$CHUNK_BYTES").openConnection() as HttpURLConnection).apply {
                                connectTimeout = 8000
                                readTimeout = 10000
                                setRequestProperty("User-Agent", USER_AGENT)
                                setRequestProperty("Cache-Control", "no-store")
                            }
                            conn.inputStream.use { input ->
                                val buf = ByteArray(65536)
                                // Rechecking the shared total lets a stream stop mid-chunk.
                                // Streams add concurrently, so the final total can pass the budget
                                // by up to one 65,536-byte read per stream.
                                while (System.nanoTime() < deadline && total.get() < budget) {
                                    val read = input.read(buf)
                                    // End of stream finishes this chunk, and the outer loop
                                    // requests the next one.
                                    if (read <= 0) break
                                    total.addAndGet(read.toLong())
                                }
                            }
                        } catch (e: Exception) {
                            // A failure ends only this stream; the other streams keep running, and
                            // error holds a message from a failing stream.
                            error = e.message
                            break
                        }
                    }
                }
            }.forEach { it.await() }
        }

        // The 1 ms floor keeps the division defined. For example, 20,971,520 bytes in 2.0 s gives
        // 83.886 Mbps.
        val elapsed = max(0.001, (System.nanoTime() - start) / 1e9)
        val bytes = total.get()
        TransferFacts(
            bytes = bytes,
            seconds = elapsed,
            mbps = bytes * 8.0 / elapsed / 1_000_000,
            error = error,
        )
    }

    /** Загрузка: POST фиксированным буфером случайных байт до бюджета. */
    suspend fun upload(
        base: String,
        seconds: Double,
        streams: Int,
        budget: Long,
        stop: () -> Boolean = { false },
    ): TransferFacts = withContext(Dispatchers.IO) {
        val total = AtomicLong(0)
        val start = System.nanoTime()
        val deadline = start + (seconds * 1e9).toLong()
        // One random 2 MiB buffer is reused for every POST.
        val payload = ByteArray(2 * 1024 * 1024).also { Random().nextBytes(it) }
        var error: String? = null

        coroutineScope {
            (1..streams).map {
                async {
                    while (System.nanoTime() < deadline && total.get() < budget && !stop()) {
                        try {
                            val conn = (URL("$base/api/blob-sink").openConnection() as HttpURLConnection).apply {
                                requestMethod = "POST"
                                doOutput = true
                                connectTimeout = 8000
                                readTimeout = 15000
                                // Fixed-length mode sends a Content-Length of 2,097,152 and
                                // streams the body without buffering it.
                                setFixedLengthStreamingMode(payload.size)
                                setRequestProperty("User-Agent", USER_AGENT)
                                setRequestProperty("Content-Type", "application/octet-stream")
                            }
                            conn.outputStream.use { it.write(payload) }
                            // Reading the response waits for the server to finish the request, and
                            // an error status throws here. Bytes are counted only after this
                            // point, and the budget is checked before each request. With a 6 MiB
                            // budget and 4 streams all starting at 0, 8 MiB can be counted.
                            conn.inputStream.use { it.readNBytes(256) } // ответ сервера
                            total.addAndGet(payload.size.toLong())
                        } catch (e: Exception) {
                            error = e.message
                            break
                        }
                    }
                }
            }.forEach { it.await() }
        }

        val elapsed = max(0.001, (System.nanoTime() - start) / 1e9)
        val bytes = total.get()
        TransferFacts(
            bytes = bytes,
            seconds = elapsed,
            mbps = bytes * 8.0 / elapsed / 1_000_000,
            error = error,
        )
    }

    /** Один поток по произвольному URL: читает не больше [limitBytes] байт. */
    suspend fun singleStream(url: String, limitBytes: Long): TransferFacts = withContext(Dispatchers.IO) {
        val start = System.nanoTime()
        var total = 0L
        var error: String? = null
        try {
            val conn = (URL(url).openConnection() as HttpURLConnection).apply {
                connectTimeout = 8000
                readTimeout = 15000
                setRequestProperty("User-Agent", USER_AGENT)
            }
            conn.inputStream.use { input ->
                val buf = ByteArray(65536)
                // There is no deadline or stop check here. Only limitBytes, end of stream or
                // readTimeout ends the read, and the total can pass the limit by up to 65,535
                // bytes.
                while (total < limitBytes) {
                    val read = input.read(buf)
                    if (read <= 0) break
                    total += read
                }
            }
        } catch (e: Exception) {
            // Bytes read before the failure are still reported.
            error = e.message
        }
        val elapsed = max(0.001, (System.nanoTime() - start) / 1e9)
        TransferFacts(total, elapsed, total * 8.0 / elapsed / 1_000_000, error)
    }
}
