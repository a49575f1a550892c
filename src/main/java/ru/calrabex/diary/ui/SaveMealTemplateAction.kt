/*
 * Wraps a meal and its title in a new SavedMeal and stores it through the repository.
 */
package ru.calrabex.diary.ui

import java.util.UUID
import ru.calrabex.diary.domain.EntryPayload
import ru.calrabex.diary.domain.SavedMeal
import ru.calrabex.diary.domain.asReusableMeal
import ru.calrabex.diary.ui.today.DayViewModel

/**
 * Each call makes a random UUID, so saving the same meal twice stores two separate templates.
 */
internal suspend fun DayViewModel.saveMealTemplate(title: String, meal: EntryPayload.Meal) {
    repository.saveMealTemplate(
        SavedMeal(
            id = UUID.randomUUID().toString(),
            title = title.trim(),
            meal = meal.asReusableMeal(title),
            savedAtMillis = System.currentTimeMillis()
        )
    )
}
