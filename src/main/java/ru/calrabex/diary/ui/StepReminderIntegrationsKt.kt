package ru.calrabex.diary.ui

import androidx.compose.runtime.MutableState
import java.time.LocalDate
import java.time.ZonedDateTime
import java.util.concurrent.CancellationException
import ru.calrabex.diary.domain.DiaryRecord
import ru.calrabex.diary.domain.EntryPayload
import ru.calrabex.diary.domain.StepSource
import ru.calrabex.diary.steps.StepSources

private suspend fun saveStepDaySteps(
    sources: StepSources,
    date: LocalDate?,
    save: suspend (DiaryRecord) -> Unit,
    message: MutableState<String?>,
    busy: MutableState<Boolean>,
) {
    try {
        // A null date throws here and is reported through the generic failure message.
        val reading = sources.readDay(date!!, StepSource.HEALTH_CONNECT)
        if (reading == null) {
            message.value = "Нет доступного итога. Проверьте разрешение в настройках или внесите шаги вручную."
            return
        }
        val now = ZonedDateTime.now()
        // The id depends only on the date, so every save for one day carries the same id.
        save(
            DiaryRecord(
                id = "steps-health-$date",
                date = date.toString(),
                timestampEpochMillis = now.toInstant().toEpochMilli(),
                utcOffsetMinutes = now.offset.totalSeconds / 60,
                savedAtEpochMillis = System.currentTimeMillis(),
                payload = EntryPayload.Steps(reading.total, StepSource.HEALTH_CONNECT, reading.complete),
            ),
        )
        message.value = "Итог сохранён в дневник."
    } catch (error: CancellationException) {
        // Cancellation must propagate instead of being reported as a save failure.
        throw error
    } catch (_: Exception) {
        message.value = "Не удалось сохранить итог. Попробуйте снова."
    } finally {
        // Runs on every path, including the early return and cancellation, so busy is always
        // cleared.
        busy.value = false
    }
}
