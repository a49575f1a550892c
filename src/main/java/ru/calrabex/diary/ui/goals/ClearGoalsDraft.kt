package ru.calrabex.diary.ui.goals

import androidx.compose.runtime.MutableIntState
import androidx.compose.runtime.MutableState
import androidx.compose.runtime.snapshots.SnapshotStateMap
import java.time.LocalDate
import java.util.concurrent.CancellationException
import kotlinx.serialization.encodeToString
import ru.calrabex.diary.domain.diaryJson
import ru.calrabex.diary.goals.NutritionGoalRevision

internal suspend fun clearGoalsDraft(
    onClear: suspend () -> Unit, fields: SnapshotStateMap<String, String>,
    today: LocalDate,
    localRevisions: MutableState<List<NutritionGoalRevision>>,
    locallyCleared: MutableState<Boolean>,
    candidateJson: MutableState<String?>,
    baselineJson: MutableState<String>,
    clear: MutableState<Boolean>,
    mode: MutableState<String>,
    status: MutableState<String?>,
    error: MutableState<String?>,
    errorAttempt: MutableIntState,
    busy: MutableState<Boolean>
) {
    // Busy is reset in finally on success, failure and cancellation. Cancellation is rethrown,
    // never shown as an error.
    try {
        // onClear runs first, so if it throws, no local state has been changed yet.
        onClear(); setLocalRevisions(localRevisions, emptyList()); setLocallyCleared(locallyCleared, true)
        setCandidateJson(candidateJson, null); fields.clear(); fields.putAll(goalDraftFields(null, null, today))
        // The baseline is built from the freshly reset fields, so the cleared form matches it.
        setBaselineJson(baselineJson, diaryJson.encodeToString(fields.toMap()))
        setClear(clear, false); setMode(mode, "overview"); setStatus(status, "Профиль и история целей удалены.")
    } catch (e: CancellationException) { throw e } catch (_: Exception) {
        showError(error, errorAttempt, "Не удалось удалить историю целей. Она сохранена. Попробуйте ещё раз.")
    } finally { setBusy(busy, false) }
}
