package ru.solletor.app.report

import ru.solletor.app.net.SessionResult

/**
 * Хранит последний результат проверки в памяти процесса.
 */
object ResultStore {

    /**
     * Последний результат проверки. @Volatile: запись и чтение могут идти
     * из разных потоков.
     */
    @Volatile
    var last: SessionResult? = null
}
