package ru.calrabex.diary.data

import kotlinx.coroutines.flow.FlowCollector
import ru.calrabex.diary.goals.NutritionGoalRevision

class ObserveNutritionGoalsCollector(
    private val downstream: FlowCollector<List<NutritionGoalRevision>>,
    private val repository: RoomDiaryRepository,
) : FlowCollector<List<NutritionGoalEntity>> {
    override suspend fun emit(value: List<NutritionGoalEntity>) {
        // Order is kept, and an empty list emits an empty list.
        downstream.emit(value.map(repository::toDomain))
    }
}
