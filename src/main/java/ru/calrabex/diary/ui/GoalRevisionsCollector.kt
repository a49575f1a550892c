package ru.calrabex.diary.ui

import androidx.compose.runtime.MutableState
import kotlinx.coroutines.flow.FlowCollector
import ru.calrabex.diary.goals.NutritionGoalRevision
import ru.calrabex.diary.ui.today.DayViewModel

private class GoalRevisionsCollector(
    private val model: DayViewModel,
    private val revision: Long,
    private val goalRevisions: MutableState<List<NutritionGoalRevision>>,
    private val goalsError: MutableState<String?>
) : FlowCollector<List<NutritionGoalRevision>> {

    override suspend fun emit(value: List<NutritionGoalRevision>) {
        // Lists from a collection begun under an earlier restore revision are ignored. A matching
        // list replaces the current one and clears the error.
        if (model.restoreRevision.value == revision) {
            goalRevisions.value = value
            goalsError.value = null
        }
    }

}
