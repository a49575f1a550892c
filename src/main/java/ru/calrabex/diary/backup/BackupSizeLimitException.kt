/*
 * Defines the exception for exceeding the source-data size limit and turns export errors into
 * Russian user messages, naming the limit only for that exception.
 */
package ru.calrabex.diary.backup

/** Бэкап превысил лимит исходных данных. */
class BackupSizeLimitException(val limitBytes: Long) : IllegalArgumentException()

/**
 * Текст ошибки экспорта для пользователя.
 */
fun exportFailureMessage(error: Exception): String = when (error) {
    is BackupSizeLimitException -> {
        // A whole number of mebibytes is shown as МиБ, so 524288000 gives 500 МиБ; any other value
        // is shown in bytes.
        val size = if (error.limitBytes % (1024 * 1024) == 0L) {
            "${error.limitBytes / (1024 * 1024)} МиБ"
        } else {
            "${error.limitBytes} байт"
        }
        "Полная резервная копия превышает лимит $size исходных данных. " +
            "Дневник сохранён. Незавершённый ZIP не подходит для восстановления."
    }
    else -> "Не удалось выполнить операцию. Дневник сохранён; проверьте файл и свободное место."
}
