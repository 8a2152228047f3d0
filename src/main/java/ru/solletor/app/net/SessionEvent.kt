package ru.solletor.app.net

/** События сессии проверки для UI. */
sealed interface SessionEvent {
    /** Этап перешёл к следующей проверке. */
    data class Progress(val step: SessionStep) : SessionEvent

    /** Вся цепочка прошла, вердикт готов. */
    data class Done(val result: SessionResult) : SessionEvent

    /** Сессия завершилась ошибкой; message — причина. */
    data class Failed(val message: String) : SessionEvent
}
