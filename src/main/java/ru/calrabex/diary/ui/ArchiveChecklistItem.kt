/*
 * Passes a checklist item's id and date to the repository's archive call.
 */
package ru.calrabex.diary.ui

import java.time.LocalDate

import ru.calrabex.diary.ui.today.DayViewModel

internal suspend fun DayViewModel.archiveChecklistItem(
    id: String,
    targetDate: LocalDate,
) {
    repository.archiveDailyItem(id, targetDate)
}
