package ru.calrabex.diary.reminders

import java.time.Instant
import java.time.LocalDate
import java.time.LocalTime
import java.time.ZoneId
import ru.calrabex.diary.domain.DailyChecklistItem
import ru.calrabex.diary.domain.DailyChecklistMark
import ru.calrabex.diary.domain.isDueOn
import ru.calrabex.diary.domain.scheduleOn

fun nextChecklistReminder(
    item: DailyChecklistItem,
    marks: List<DailyChecklistMark>,
    now: Instant,
    zone: ZoneId,
    excludedDates: Set<String> = emptySet()
): ChecklistReminderAlarm? {
    val today = now.atZone(zone).toLocalDate()
    val checkedDates = marks
        .filter { it.itemId == item.id && it.done }
        .map { it.localDate }
        .toSet()
    val doneDates = checkedDates + excludedDates
    // Start points for the search; each one is scanned for the following week.
    val candidates = buildList {
        add(today)
        add(LocalDate.parse(item.startDate))
        addAll(item.schedules.map { LocalDate.parse(it.fromDate) })
        // The day after each done or excluded date from today on is also a start, extending the
        // search past marked days.
        addAll(doneDates.map(LocalDate::parse).filterNot { it.isBefore(today) }.map { it.plusDays(1) })
    }
    // Starts before today are dropped, and each remaining start covers itself plus the next seven
    // days. The sorted set removes duplicates and orders ascending, so the first match is the
    // earliest.
    for (date in candidates.filterNot { it.isBefore(today) }.flatMap { start -> (0..7L).map { start.plusDays(it) } }.toSortedSet()) {
        val dateText = date.toString()
        if (dateText in checkedDates || dateText in excludedDates || !isDueOn(item, date)) continue
        val schedule = scheduleOn(item, date) ?: continue
        // A due day whose schedule has no reminder time is skipped.
        val reminderTime = schedule.reminderTime?.let(LocalTime::parse) ?: continue
        return ChecklistReminderAlarm(
            "",
            item.id,
            dateText,
            schedule,
            date.atTime(reminderTime).atZone(zone).toInstant().toEpochMilli(),
            zone.id
        )
    }
    return null
}
