package ru.calrabex.diary.ui

import java.util.UUID
import ru.calrabex.diary.domain.EntryPayload
import ru.calrabex.diary.domain.SavedMeal
import ru.calrabex.diary.domain.asReusableMeal
import ru.calrabex.diary.ui.today.DayViewModel

private class SaveMealTemplateAction(
    private val model: DayViewModel,
    private val title: String,
    private val meal: EntryPayload.Meal
) {

    /**
     * Each call gets a fresh random id, so saving the same meal twice stores two templates. The
     * stored title is trimmed.
     */
    suspend operator fun invoke() {
        model.repository.saveMealTemplate(
            SavedMeal(
                id = UUID.randomUUID().toString(),
                title = title.trim(),
                meal = asReusableMeal(meal, title),
                createdAtEpochMillis = System.currentTimeMillis()
            )
        )
    }

}
