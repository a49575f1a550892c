package ru.calrabex.diary.ui

import java.time.LocalDate
import java.util.UUID

import ru.calrabex.diary.domain.DailyChecklistItem
import ru.calrabex.diary.ui.today.DayViewModel

/**
 * Each call mints a new random id, so repeated calls add duplicates. startDate is ISO text
 * (yyyy-MM-dd).
 */
internal suspend fun DayViewModel.addChecklistItem(
    title: String,
    targetDate: LocalDate,
) {
    repository.addDailyItem(
        DailyChecklistItem(
            id = UUID.randomUUID().toString(),
            title = title.trim(),
            startDate = targetDate.toString(),
        ),
    )
}
