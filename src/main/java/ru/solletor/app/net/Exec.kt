package ru.solletor.app.net

import android.util.Log
import java.io.BufferedReader
import java.io.InputStreamReader
import java.util.HashMap
import java.util.concurrent.TimeUnit

/**
 * Запуск внешних команд с жёстким таймаутом.
 */
object Exec {
    private const val TAG = "SolleTorExec"

    // кэш поддержки флагов ping: ключ — строка с флагами, значение — поддержана ли
    private val supportCache = HashMap<String, Boolean>()

    /**
     * Выполнить команду, вернуть объединённый stdout+stderr или null при ошибке запуска.
     * STDERR сливаем в stdout (redirectErrorStream), стрим читаем в отдельном потоке.
     * На таймауте процесс принудительно убиваем; в конце процесс всегда уничтожается.
     */
    fun run(command: List<String>, timeoutMs: Long): String? {
        var process: Process? = null
        return try {
            // Merging stderr means one reader drains everything, so neither pipe can fill and
            // stall the process.
            process = ProcessBuilder(command).redirectErrorStream(true).start()
            val out = StringBuilder()
            val lines = BufferedReader(InputStreamReader(process.inputStream))
            // Reading off the waiting thread lets waitFor enforce the timeout even while output
            // never ends.
            val reader = Thread {
                try {
                    lines.forEachLine { out.append(it).append('\n') }
                } catch (e: Exception) {
                }
            }.apply {
                start()
            }
            if (!process.waitFor(timeoutMs, TimeUnit.MILLISECONDS)) {
                // After a timeout, whatever was read so far is still returned, not null.
                process.destroy()
            }
            // If the reader is still busy after 500 ms, the returned text may be incomplete.
            reader.join(500) // дождаться дочитывания после завершения процесса
            out.toString()
        } catch (e: Exception) {
            Log.w(TAG, "не удалось выполнить ${command.firstOrNull()}: ${e.message}")
            null
        } finally {
            try {
                process?.destroy()
            } catch (e: Exception) {
            }
        }
    }

    /**
     * Проверить, понимает ли этот ping переданные флаги (например -W 1 / -w 1).
     * Флаг считается поддержанным, если вывод не содержит «usage», «invalid option» и т.п.
     * Результат кэшируется.
     */
    @Synchronized
    fun pingSupports(host: String, vararg extraArgs: String): Boolean {
        // The key holds only the flags, so a result found with one host applies to every host.
        val key = extraArgs.joinToString(" ")
        supportCache[key]?.let { return it }
        val out = run(
            listOf("/system/bin/ping", "-c", "1", "-W", "1") + extraArgs + host,
            6000L,
        )
        // флаг распознан, если ping не ругается на параметры
        val supported = out != null &&
            !out.contains("usage", ignoreCase = true) &&
            !out.contains("Usage:") &&
            !out.contains("unknown option", ignoreCase = true) &&
            !out.contains("invalid option", ignoreCase = true) &&
            !out.contains("bad option", ignoreCase = true)
        // A failed launch (null output) is cached as unsupported too.
        supportCache[key] = supported
        return supported
    }
}
