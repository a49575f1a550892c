package ru.calrabex.diary.data

import androidx.room.withTransaction
import ru.calrabex.diary.domain.SavedMeal
import ru.calrabex.diary.domain.requireValidSavedMeal

private suspend fun RoomDiaryRepository.saveMealTemplateWithValidation(meal: SavedMeal) {
    // Content is checked before the transaction; id uniqueness is checked inside it.
    meal.requireValidSavedMeal()
    database.withTransaction { addSavedMealInTransaction(meal) }
}
