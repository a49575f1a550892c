package ru.calrabex.diary.domain

import java.time.LocalDate
import kotlinx.coroutines.flow.Flow
import kotlinx.coroutines.flow.flow
import kotlinx.coroutines.flow.flowOf
import ru.calrabex.diary.goals.NutritionGoalRevision

interface DiaryRepository {
    suspend fun snapshot(range: DateRange? = null): DiarySnapshot
    fun observeDay(date: LocalDate): Flow<DaySnapshot>
    /**
     * The default reads one snapshot with no range and emits a single set, so it does not re-emit
     * after later saves. A date counts if it has a record or a daily mark, or if its day has a
     * non-blank note or a confirmed no-stool flag. The linked set drops duplicates and keeps the
     * order dates were first seen, with record dates first. LocalDate.parse throws on any stored
     * date that is not ISO formatted.
     */
    fun observeRecordedDates(): Flow<Set<LocalDate>> = flow {
        val snapshot = snapshot()
        emit(
            (
                snapshot.records.map { it.localDate } +
                    snapshot.dailyMarks.map { it.localDate } +
                    snapshot.days.filter { it.note.isNotBlank() || it.noStoolConfirmed }
                        .map { it.localDate }
                ).mapTo(linkedSetOf()) { LocalDate.parse(it) }
        )
    }
    /**
     * The default emits one empty list, so callers see no goals instead of an error.
     */
    fun observeNutritionGoals(): Flow<List<NutritionGoalRevision>> = flowOf(emptyList())
    suspend fun save(record: DiaryRecord)
    suspend fun saveDay(state: DayState)
    /**
     * These write defaults throw UnsupportedOperationException, so callers must expect a failure
     * unless an implementation overrides them.
     */
    suspend fun saveNutritionGoalRevision(revision: NutritionGoalRevision) {
        throw UnsupportedOperationException("Цели не поддерживаются")
    }

    suspend fun clearNutritionGoalRevisions() {
        throw UnsupportedOperationException("Цели не поддерживаются")
    }

    suspend fun addDailyItem(item: DailyChecklistItem) {
        throw UnsupportedOperationException("Пункты не поддерживаются")
    }

    suspend fun setDailyItemDone(
        itemId: String,
        date: LocalDate,
        done: Boolean,
        updatedAtMillis: Long
    ) {
        throw UnsupportedOperationException("Пункты не поддерживаются")
    }

    suspend fun archiveDailyItem(itemId: String, fromDate: LocalDate) {
        throw UnsupportedOperationException("Пункты не поддерживаются")
    }

    suspend fun saveMealTemplate(meal: SavedMeal) {
        throw UnsupportedOperationException("Сохранённые блюда не поддерживаются")
    }

    suspend fun deleteMealTemplate(id: String) {
        throw UnsupportedOperationException("Сохранённые блюда не поддерживаются")
    }

    suspend fun setDailyItemSchedule(itemId: String, schedule: DailyItemSchedule) {
        throw UnsupportedOperationException("Расписания не поддерживаются")
    }

    /**
     * The default marks nothing and returns false.
     */
    suspend fun markDailyItemFromReminder(
        itemId: String,
        date: LocalDate,
        expectedSchedule: DailyItemSchedule,
        updatedAtMillis: Long
    ): Boolean = false

    /**
     * Abstract, like save, saveDay, replace and delete, so every implementation must provide it.
     */
    suspend fun confirmNoStool(
        date: LocalDate,
        expectedEpisodes: List<DiaryRecord>
    )

    suspend fun replace(snapshot: DiarySnapshot)
    suspend fun delete(id: String)
}
