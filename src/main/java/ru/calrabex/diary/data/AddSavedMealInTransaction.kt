package ru.calrabex.diary.data

import ru.calrabex.diary.domain.SavedMeal

internal suspend fun RoomDiaryRepository.addSavedMealInTransaction(meal: SavedMeal) {
    // An existing id is rejected rather than overwritten.
    require(dao.savedMeal(meal.id) == null) { "Блюдо с таким идентификатором уже существует" }
    dao.addSavedMeal(meal.toEntity())
}
