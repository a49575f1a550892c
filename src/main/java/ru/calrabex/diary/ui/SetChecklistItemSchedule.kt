/*
 * Forwards a new schedule for the checklist item with this id to the repository.
 */
package ru.calrabex.diary.ui

import ru.calrabex.diary.domain.DailyItemSchedule
import ru.calrabex.diary.ui.today.DayViewModel

internal suspend fun DayViewModel.setChecklistItemSchedule(
    id: String,
    schedule: DailyItemSchedule,
) {
    repository.setDailyItemSchedule(id, schedule)
}
