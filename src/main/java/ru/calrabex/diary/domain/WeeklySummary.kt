package ru.calrabex.diary.domain

import java.time.LocalDate

/**
 * Недельная сводка дневника за окно от [from] до [to].
 */
data class WeeklySummary(
    val from: LocalDate,
    val to: LocalDate,
    val days: List<WeeklyDay>,

    val recordedDays: Int,

    val mealCount: Int,

    /** Выпито, в мл. */
    val drinkMillilitres: Long?,

    val nutrition: NutritionTotals,

    /** Сколько раз мерили в окне. */
    val pressureReadings: Int,
    /** Средние значения давления. */
    val averageSystolic: Double?,
    val averageDiastolic: Double?,

    val weightReadings: Int,
    val firstWeight: Double?,
    val lastWeight: Double?,

    val sleepMinutes: Long?,
    val sleepDays: Int,

    val steps: List<WeeklySteps>,

    val checklistDone: Int,
    val checklistDue: Int,
    /** Сколько раз поставлена отметка. */
    val checklistMarks: Int,
)

fun weeklySummary(snapshot: DiarySnapshot, end: LocalDate): WeeklySummary {
    // The window covers seven days including both ends, so an end on the 10th starts it on the
    // 4th.
    val start = end.minusDays(6)
    // Dates are stored as ISO strings and parsed on every check. A malformed date throws and fails
    // the whole summary.
    fun included(date: String) = !LocalDate.parse(date).isBefore(start) && !LocalDate.parse(date).isAfter(end)

    // keep only the latest revision of each record
    val records = snapshot.records.groupBy { it.id }.map { (_, group) -> group.maxBy { it.updatedAtMillis } }
        .filter { included(it.localDate) }
    val dailyMarks = snapshot.dailyMarks.filter { included(it.localDate) }

    // A day row counts only with a non-blank note or a confirmed no-stool flag. Empty rows leave
    // the day without data.
    val datesWithData = (
        records.map { it.localDate }.toSet() +
            dailyMarks.map { it.localDate } +
            snapshot.days.filter { included(it.localDate) && (it.note.isNotBlank() || it.noStoolConfirmed) }
                .map { it.localDate }
        )
    val daysWithData = (0L..6L).map { offset ->
        val date = start.plusDays(offset)
        // This matches only because stored dates use the same yyyy-MM-dd form that
        // LocalDate.toString produces.
        WeeklyDay(date = date, hasData = date.toString() in datesWithData)
    }

    val pressures = records.mapNotNull { it.payload as? EntryPayload.Pressure }
    // Ordering by time and then id keeps the first and last weights stable when timestamps match.
    val weights = records.filter { it.payload is EntryPayload.Weight }.sortedWith(compareBy({ it.atMillis }, { it.id }))
    val sleepRecords = records.filter { it.payload is EntryPayload.Sleep }
    val stepRecords = records.filter { it.payload is EntryPayload.Steps }
    // Sources are listed in enum declaration order.
    val stepBySource = stepRecords.groupBy { (it.payload as EntryPayload.Steps).source }
        .toSortedMap(compareBy { it.ordinal })
    // Each source counts one record per day: the latest update, with ties broken by time and then
    // id, so repeats aren't summed.
    val steps = stepBySource.map { (source, sourceRecords) ->
        val payloads = sourceRecords.groupBy { it.localDate }.values.map { dayRecords ->
            dayRecords.maxWith(compareBy({ it.updatedAtMillis }, { it.atMillis }, { it.id })).payload as EntryPayload.Steps
        }
        WeeklySteps(
            source = source,
            // null when the total overflows
            total = runCatching { payloads.fold(0L) { acc, payload -> Math.addExact(acc, payload.total) } }.getOrNull(),
            observedDays = payloads.size,
            completeDays = payloads.count { it.complete },
        )
    }
    val checklistRows = daysWithData.flatMap { day ->
        dailyChecklistRows(snapshot.dailyItems, dailyMarks, day.date)
    }

    return WeeklySummary(
        from = start,
        to = end,
        days = daysWithData,
        recordedDays = daysWithData.count { it.hasData },
        mealCount = records.count { it.payload is EntryPayload.Meal },
        drinkMillilitres = records.filter { it.payload is EntryPayload.Water }
            .takeIf { it.isNotEmpty() }
            ?.let { rows -> rows.drinkTotals().allDrinkMillilitres },
        nutrition = records.nutritionTotals(),
        pressureReadings = pressures.size,
        averageSystolic = pressures.takeIf { it.isNotEmpty() }?.map { it.systolic }?.average()?.takeIf { it.isFinite() },
        averageDiastolic = pressures.takeIf { it.isNotEmpty() }?.map { it.diastolic }?.average()?.takeIf { it.isFinite() },
        weightReadings = weights.size,
        firstWeight = (weights.firstOrNull()?.payload as? EntryPayload.Weight)?.kilograms,
        lastWeight = (weights.lastOrNull()?.payload as? EntryPayload.Weight)?.kilograms,
        sleepMinutes = sleepRecords.sleepTotalMinutes(),
        sleepDays = sleepRecords.map { it.localDate }.distinct().size,
        steps = steps,
        checklistDone = checklistRows.count { it.done },
        checklistDue = checklistRows.size,
        checklistMarks = dailyMarks.size,
    )
}
