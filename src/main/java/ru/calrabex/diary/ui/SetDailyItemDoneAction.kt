/*
 * Marks a daily item done or not done for a date, stamped with the current time.
 */
package ru.calrabex.diary.ui

import java.time.LocalDate
import ru.calrabex.diary.ui.today.DayViewModel

internal suspend fun DayViewModel.setDailyItemDone(
    id: String,
    targetDate: LocalDate?,
    done: Boolean
) {
    // A null targetDate throws NullPointerException.
    repository.setDailyItemDone(id, targetDate!!, done, System.currentTimeMillis())
}
