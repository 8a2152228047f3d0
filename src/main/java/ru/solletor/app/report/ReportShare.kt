package ru.solletor.app.report

import android.app.Activity
import android.content.ClipData
import android.content.ClipboardManager
import android.content.Context
import android.content.Intent
import android.util.Log

/**
 * Отдаёт готовый текст отчёта пользователю двумя путями: системный диалог
 * «Поделиться» и копирование в буфер.
 * Никакой авто-отправки: адресата выбирает пользователь.
 */
object ReportShare {

    private const val TAG = "SolleTor"
    private const val SUBJECT = "Проверка интернета — отчёт"

    /**
     * Открывает системное окно «Поделиться» с текстом отчёта. Возвращает false,
     * если не удалось открыть окно (например, на устройстве нет приложений
     * для обработки текста).
     */
    fun share(context: Context, text: String): Boolean {
        val send = Intent(Intent.ACTION_SEND).apply {
            type = "text/plain"
            putExtra(Intent.EXTRA_SUBJECT, SUBJECT)
            putExtra(Intent.EXTRA_TITLE, SUBJECT)
            putExtra(Intent.EXTRA_TEXT, text)
        }
        // The chooser is shown every time, even if the user has set a default app for sending
        // text.
        val chooser = Intent.createChooser(send, "Отправить отчёт о проверке")
        // Вне Activity-контекста без этого флага startActivity упадёт.
        if (context !is Activity) chooser.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK)
        // Any exception from startActivity, such as no app handling text/plain, becomes false
        // instead of a crash.
        return runCatching { context.startActivity(chooser) }
            .onFailure { Log.w(TAG, "не удалось открыть окно отправки: $it") }
            .isSuccess
    }

    /**
     * Кладёт текст отчёта в буфер обмена. Возвращает false, если буфер
     * недоступен или запись не удалась.
     */
    fun copy(context: Context, text: String): Boolean {
        // A missing service or an unexpected type gives null here, so copy returns false without
        // throwing.
        val clipboard = context.getSystemService(Context.CLIPBOARD_SERVICE) as? ClipboardManager
            ?: return false
        return runCatching {
            clipboard.setPrimaryClip(ClipData.newPlainText(SUBJECT, text))
        }.isSuccess
    }
}
