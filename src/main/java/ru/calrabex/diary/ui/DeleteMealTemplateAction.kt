/*
 * Removes a saved meal template by its id through the view model's repository.
 */
package ru.calrabex.diary.ui

import ru.calrabex.diary.ui.today.DayViewModel

internal suspend fun DayViewModel.deleteMealTemplate(id: String) {
    repository.deleteMealTemplate(id)
}
