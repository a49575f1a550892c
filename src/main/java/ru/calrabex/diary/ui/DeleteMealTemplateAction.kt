package ru.calrabex.diary.ui

import ru.calrabex.diary.ui.today.DayViewModel

private class DeleteMealTemplateAction(private val model: DayViewModel, private val id: String) {

    /**
     * Removes the saved meal template with this id through the repository.
     */
    suspend operator fun invoke() {
        model.repository.deleteMealTemplate(id)
    }

}
