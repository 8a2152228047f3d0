package ru.solletor.app.update

import java.util.Locale

/** Итог проверки обновлений. */
enum class CheckOutcome { UPDATE_FOUND, UP_TO_DATE, FAILED }

/** Этап скачивания обновления. */
enum class UpdateStage { IDLE, CHECKING, DOWNLOADING, READY, FAILED }

/** Состояние скачивания: этап, сколько скачано из скольких байт, ждёт ли загрузка сеть. */
data class UpdateProgress(
    val stage: UpdateStage = UpdateStage.IDLE,
    val downloaded: Long = 0,
    val total: Long = 0,
    val paused: Boolean = false,
) {
    /** Размер файла известен. */
    val known: Boolean get() = total > 0

    /** Доля скачанного, 0–100. */
    val percent: Int get() = if (known) (downloaded * 100 / total).toInt().coerceIn(0, 100) else 0

    fun megabytes(): String =
        String.format(Locale.US, "%.1f из %.1f МБ", downloaded / 1_048_576.0, total / 1_048_576.0)
}
