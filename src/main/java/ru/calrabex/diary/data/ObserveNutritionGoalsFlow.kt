package ru.calrabex.diary.data

import kotlinx.coroutines.flow.Flow
import kotlinx.coroutines.flow.FlowCollector
import ru.calrabex.diary.goals.NutritionGoalRevision

/**
 * Each collection starts its own collection of source and maps every emitted list into domain
 * revisions.
 */
class ObserveNutritionGoalsFlow(
    private val source: Flow<List<NutritionGoalEntity>>,
    private val repository: RoomDiaryRepository,
) : Flow<List<NutritionGoalRevision>> {
    override suspend fun collect(collector: FlowCollector<List<NutritionGoalRevision>>) {
        source.collect(ObserveNutritionGoalsCollector(collector, repository))
    }
}
