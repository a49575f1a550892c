package ru.calrabex.diary.ui

import androidx.compose.runtime.MutableState
import java.time.LocalDate
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.ensureActive
import kotlinx.coroutines.flow.FlowCollector
import ru.calrabex.diary.ui.today.DayViewModel

private class MarkedDatesCollector(
    private val scope: CoroutineScope,
    private val model: DayViewModel,
    private val revision: Long,
    private val marked: MutableState<Set<LocalDate>>,
    private val historyError: MutableState<String?>
) : FlowCollector<Set<LocalDate>> {

    override suspend fun emit(value: Set<LocalDate>) {
        // Throws if the scope was cancelled, so nothing is written after cancellation.
        scope.ensureActive()
        // Values from a collection started under an older restore revision are dropped, so stale
        // dates cannot overwrite a newer restore.
        if (model.restoreRevision.value == revision) {
            marked.value = value
            historyError.value = null
        }
    }

}
