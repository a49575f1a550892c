package ru.calrabex.diary.ui.goals

import androidx.compose.runtime.MutableIntState
import androidx.compose.runtime.MutableState
import androidx.compose.runtime.State
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.launch
import ru.calrabex.diary.goals.NutritionGoalRevision
import ru.calrabex.diary.goals.validateNutritionGoalRevision
import java.time.LocalDate
import java.util.concurrent.CancellationException

// Saves a goal revision: checks the date and the values, then runs the save.
private fun save(
    scope: kotlinx.coroutines.CoroutineScope,
    busy: MutableState<Boolean>,
    observedRevisions: State<List<NutritionGoalRevision>>,
    candidateJson: MutableState<String>,
    energyAccepted: MutableState<Boolean>,
    mode: MutableState<String>,
    error: MutableState<String>,
    status: MutableState<String>,
    date: LocalDate,
    errorAttempt: MutableIntState,
    onSave: suspend (NutritionGoalRevision) -> Unit,
    localRevisions: MutableState<List<NutritionGoalRevision>>,
    revision: NutritionGoalRevision,
    completed: () -> Unit
) {
    // Drops a second save while one is still running, so a double tap cannot launch two writes.
    if (isBusy(busy)) return
    // Если эта revision уже есть среди наблюдаемых, считаем save успешным.
    if (observedRevisionsOf(observedRevisions).any { it == revision }) {
        // The revision is already stored, so onSave is skipped and the draft is acknowledged
        // directly.
        acknowledgeSaved(
            candidateJson,
            energyAccepted,
            mode,
            error,
            status,
            revision
        )
        completed()
        return
    }
    // Непарсируемая дата считается прошедшей.
    val startsInPast = runCatching { LocalDate.parse(revision.effectiveFrom).isBefore(date) }
        .getOrDefault(true)
    // A start equal to date passes, because isBefore is strict.
    if (startsInPast) {
        showError(error, errorAttempt, "Дата начала уже прошла. Выберите сегодня или более поздний день.")
        return
    }
    val validation = validateNutritionGoalRevision(revision)
    if (validation.isNotEmpty()) {
        showError(error, errorAttempt, validation.joinToString("\n"))
        return
    }
    // Busy is set before launch, so a tap arriving before the coroutine starts is already
    // rejected.
    setBusy(busy, true)
    setError(error, null)
    scope.launch {
        try {
            onSave(revision)
            // Сохраняем revision и в локальную модель, заменяя запись с тем же id.
            val afterSave = localRevisionsOf(localRevisions)
                .filterNot { it.id == revision.id } + revision
            setLocalRevisions(localRevisions, afterSave)
            acknowledgeSaved(
                candidateJson,
                energyAccepted,
                mode,
                error,
                status,
                revision
            )
            completed()
        } catch (cause: CancellationException) {
            // Rethrown so that cancellation is not reported as a failed save.
            throw cause
        } catch (cause: Exception) {
            // Если revision уже есть в snapshot, draft считается сохранённым
            // даже при ошибке.
            if (observedRevisionsOf(observedRevisions)
                    .any { it == revision }
            ) {
                // onSave may have failed after the write landed, so the snapshot decides.
                acknowledgeSaved(
                    candidateJson,
                    energyAccepted,
                    mode,
                    error,
                    status,
                    revision
                )
                completed()
                return@launch
            }
            // The draft fields are left untouched, so a retry resends the same values.
            showError(
                error,
                errorAttempt,
                "Не удалось сохранить цели. Все значения остаются здесь. " +
                    "Попробуйте ещё раз."
            )
        } finally {
            // Runs on success, failure, cancellation and the early return.
            setBusy(busy, false)
        }
    }
}
