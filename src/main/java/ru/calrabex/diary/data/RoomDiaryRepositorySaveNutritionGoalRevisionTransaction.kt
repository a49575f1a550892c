package ru.calrabex.diary.data

import ru.calrabex.diary.goals.NutritionGoalRevision

internal suspend fun RoomDiaryRepository.saveNutritionGoalRevisionTransaction(
    revision: NutritionGoalRevision,
) {
    // Revisions are never overwritten; saving an already used id fails.
    require(dao.nutritionGoal(revision.id) == null) {
        "Подтверждённая версия целей уже существует. Создайте новую версию."
    }

    dao.addNutritionGoal(revision.toEntity())
}
