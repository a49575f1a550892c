package ru.calrabex.diary.ui.forms

import androidx.compose.runtime.MutableIntState
import androidx.compose.runtime.MutableState

import ru.calrabex.diary.domain.DiaryRecord

/**
 * close() runs only if delete returns. Any exception keeps the form open, and busy is cleared
 * either way.
 */
private suspend fun deleteRecord(
    delete: suspend (String) -> Unit,
    existing: DiaryRecord,
    close: () -> Unit,
    error: MutableState<String?>,
    errorAttempt: MutableIntState,
    busy: MutableState<Boolean>,
) {
    try {
        delete(existing.id)
        close()
    } catch (_: Exception) {
        error.value = "Не удалось удалить запись. Попробуйте ещё раз."
        // Bumped on every failure because the message text is always the same.
        errorAttempt.intValue += 1
    } finally {
        busy.value = false
    }
}
