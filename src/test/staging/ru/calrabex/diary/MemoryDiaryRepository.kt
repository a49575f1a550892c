package ru.calrabex.diary

import java.time.LocalDate
import ru.calrabex.diary.domain.DailyChecklistItem
import ru.calrabex.diary.domain.DailyChecklistMark
import ru.calrabex.diary.domain.DailyItemSchedule
import ru.calrabex.diary.domain.DateRange
import ru.calrabex.diary.domain.DayState
import ru.calrabex.diary.domain.DiaryRecord
import ru.calrabex.diary.domain.DiaryRepository
import ru.calrabex.diary.domain.DiarySnapshot
import ru.calrabex.diary.domain.isDueOn
import ru.calrabex.diary.domain.scheduleOn

/** In-memory DiaryRepository for tests, with what steps/ and reminders/ call. */
class MemoryDiaryRepository : DiaryRepository {
    @Volatile private var data = DiarySnapshot(1, emptyList(), emptyList(), emptyList())

    override suspend fun snapshot(range: DateRange?) = data
    override fun observeDay(date: LocalDate) = throw UnsupportedOperationException()
    override suspend fun save(record: DiaryRecord) = synchronized(this) { data = data.copy(records = data.records.filterNot { it.id == record.id } + record) }
    override suspend fun saveDay(state: DayState) = throw UnsupportedOperationException()
    override suspend fun addDailyItem(item: DailyChecklistItem) = synchronized(this) { data = data.copy(dailyItems = data.dailyItems + item) }
    override suspend fun markDailyItemFromReminder(itemId: String, date: LocalDate, expectedSchedule: DailyItemSchedule, updatedAtMillis: Long) = synchronized(this) {
        val item = data.dailyItems.singleOrNull { it.id == itemId }
        val done = data.dailyMarks.any { it.itemId == itemId && it.localDate == date.toString() && it.done }
        (item != null && item.isDueOn(date) && item.scheduleOn(date) == expectedSchedule && !done).also {
            if (it) data = data.copy(dailyMarks = data.dailyMarks + DailyChecklistMark(itemId, date.toString(), true, updatedAtMillis))
        }
    }
    override suspend fun confirmNoStool(date: LocalDate, expectedEpisodes: List<DiaryRecord>) = throw UnsupportedOperationException()
    override suspend fun replace(snapshot: DiarySnapshot) { data = snapshot }
    override suspend fun delete(id: String) = throw UnsupportedOperationException()
}
