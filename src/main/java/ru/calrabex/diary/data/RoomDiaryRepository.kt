/*
 * Stores the diary in a Room database and maps each domain type to an entity and back, checking
 * the stored JSON against its columns on every read. All writes go through `mutate`, which
 * serialises them on one mutex and refuses them while a restore is running. `restoreExclusively`
 * sets that restore flag and passes the caller a replace callback that takes the same mutex. Each
 * read of a day, a snapshot or a list of rows runs in one transaction. Record changes that drop a
 * photo reference commit first and then hand the photo to the injected cleanup hook, which may
 * fail.
 */
package ru.calrabex.diary.data

import androidx.room.withTransaction
import java.time.LocalDate
import kotlinx.coroutines.NonCancellable
import kotlinx.coroutines.currentCoroutineContext
import kotlinx.coroutines.ensureActive
import kotlinx.coroutines.withContext
import kotlinx.coroutines.flow.Flow
import kotlinx.coroutines.flow.distinctUntilChanged
import kotlinx.coroutines.flow.map
import kotlinx.coroutines.sync.Mutex
import kotlinx.coroutines.sync.withLock
import kotlinx.serialization.decodeFromString
import kotlinx.serialization.encodeToString
import ru.calrabex.diary.domain.DailyChecklistItem
import ru.calrabex.diary.domain.DailyChecklistMark
import ru.calrabex.diary.domain.DailyItemSchedule
import ru.calrabex.diary.domain.DateRange
import ru.calrabex.diary.domain.DaySnapshot
import ru.calrabex.diary.domain.DayState
import ru.calrabex.diary.domain.DiaryRecord
import ru.calrabex.diary.domain.DiaryRepository
import ru.calrabex.diary.domain.DiarySnapshot
import ru.calrabex.diary.domain.EntryPayload
import ru.calrabex.diary.domain.PhotoRef
import ru.calrabex.diary.domain.RecordValidation
import ru.calrabex.diary.domain.SavedMeal
import ru.calrabex.diary.domain.dailyChecklistRows
import ru.calrabex.diary.domain.diaryJson
import ru.calrabex.diary.domain.isDueOn
import ru.calrabex.diary.domain.requireValidDailyChecklist
import ru.calrabex.diary.domain.requireValidDailyItem
import ru.calrabex.diary.domain.requireValidDailyItemSchedule
import ru.calrabex.diary.domain.requireValidDailyMark
import ru.calrabex.diary.domain.requireValidSavedMeal
import ru.calrabex.diary.domain.scheduleOn
import ru.calrabex.diary.domain.typeName
import ru.calrabex.diary.goals.NutritionGoalRevision
import ru.calrabex.diary.goals.validateNutritionGoalRevision

/**
 * Реализация [DiaryRepository] поверх Room: переводит доменные типы в Entity и обратно и
 * выполняет все изменения под общим мьютексом.
 */
class RoomDiaryRepository(
    private val database: DiaryDatabase,
    private val cleanupPhoto: suspend (PhotoRef) -> Unit = {},
    private val retryPendingPhotoCleanup: suspend () -> Unit = {},
) : DiaryRepository {
    private val dao = database.diaryDao()
    // Serialises every write, including the replace called during a restore. It is not reentrant,
    // so an action run under it must not call `mutate` again.
    private val mutationMutex = Mutex()
    // Written only while holding the mutex. It is volatile so that the unlocked check in `mutate`
    // sees a restore that has already begun.
    @Volatile private var restoring = false

    // The first check fails fast without waiting for the lock. The second check, under the lock,
    // catches a restore that began while this call was waiting. A write that already holds the
    // lock finishes before a restore can set the flag.
    private suspend fun <T> mutate(action: suspend () -> T): T {
        if (restoring) throw DiaryRestoreInProgressException()
        mutationMutex.withLock {
            if (restoring) throw DiaryRestoreInProgressException()
            return action()
        }
    }

    // `ensureActive` throws if the caller is already cancelled, so nothing starts in that case.
    // Past that point the transaction and the photo cleanup both run.
    private suspend fun <T> commitAndCleanup(action: suspend () -> T): T = mutate {
        currentCoroutineContext().ensureActive()
        // Once started, the action runs to the end even if the caller is cancelled.
        withContext(NonCancellable) {
            action()
        }
    }

    /** Закрывает остальные записи на время восстановления и передаёт действию функцию замены снимка. */
    suspend fun <T> restoreExclusively(action: suspend (replace: suspend (DiarySnapshot, () -> Unit) -> Unit) -> T): T {
        // Waits for any write in progress, then blocks new ones. A second concurrent restore fails
        // here, not later.
        mutationMutex.withLock {
            if (restoring) throw DiaryRestoreInProgressException()
            restoring = true
        }
        try {
            // Each call to the callback takes the mutex for its own replace. The check inside
            // rejects a callback kept and called after `action` has returned.
            return action { snapshot, afterReplace ->
                mutationMutex.withLock {
                    if (!restoring) error("Операция восстановления уже завершена")
                    replaceValidated(snapshot, afterReplace)
                }
            }
        } finally {
            // Runs even if the caller is cancelled. Without it the flag could stay set and every
            // later write would throw `DiaryRestoreInProgressException`.
            withContext(NonCancellable) {
                mutationMutex.withLock { restoring = false }
            }
        }
    }

    // During a restore this throws `DiaryRestoreInProgressException` from `mutate` before the try
    // block. Only errors from the retry hook itself are swallowed.
    suspend fun retryPhotoCleanup() = mutate {
        withContext(NonCancellable) {
            try {
                retryPendingPhotoCleanup()
            } catch (e: Exception) {
                // Failures are ignored
            }
        }
    }

    // --- Reads ---

    // Duplicate dates collapse into one, and a malformed ISO string throws from the flow.
    override fun observeRecordedDates(): Flow<Set<LocalDate>> =
        dao.observeRecordedDates().map { it.map(LocalDate::parse).toSet() }.distinctUntilChanged()

    // Only changes to these four tables trigger a re-read. A change to photos, saved meals or
    // goals emits nothing. `distinctUntilChanged` drops a re-read equal to the previous one, as
    // judged by `DaySnapshot`'s `equals`.
    override fun observeDay(date: LocalDate): Flow<DaySnapshot> {
        return database.invalidationTracker.createFlow(
            "days",
            "records",
            "daily_items",
            "daily_marks",
            emitInitialState = true,
        )
            // Every value from the tracker, whatever its type, only triggers a fresh read of this day.
            .map { toSnapshot(date) }
            .distinctUntilChanged()
    }

    // All four reads share one transaction, so a snapshot never mixes records, state and marks
    // from different writes. The flow emits after the transaction ends, so slow downstream work
    // doesn't hold it open.
    private suspend fun toSnapshot(date: LocalDate): DaySnapshot =
        database.withTransaction {
            val records = dao.recordsForDay(date.toString()).map { it.toDomain() }
            // A date with no day row still gets a snapshot, built from a default `DayState` for
            // that date.
            val state = dao.day(date.toString())?.toDomain()
                ?: DayState(date.toString())
            // Loads every item, not only those for this date. `dailyChecklistRows` receives them
            // along with the date and this day's marks.
            val items = dao.dailyItems().map { it.toDomain() }
            val marks = dao.dailyMarksForDay(date.toString()).map { it.toDomain() }
            val rows = dailyChecklistRows(items, marks, date)
            // The "no stool" confirmation only holds while the day has no stool record.
            val noStoolConfirmed = state.noStoolConfirmed && records.none { it.payload is EntryPayload.Stool }
            // Example: a stored day with `noStoolConfirmed = true` and one stool record is emitted
            // with `false`. The stored row itself is left unchanged.
            DaySnapshot(state.copy(noStoolConfirmed = noStoolConfirmed), records, rows)
        }

    override suspend fun addDailyItem(item: DailyChecklistItem) = mutate {
        // Validates before opening a transaction, so invalid input fails without touching the
        // database.
        requireValidDailyItem(item)
        database.withTransaction {
            // Check-then-insert on the id stays atomic only inside this transaction.
            require(dao.dailyItem(item.id) == null) { "Пункт с таким идентификатором уже существует" }
            dao.addDailyItem(item.toEntity())
        }
    }

    override suspend fun setDailyItemDone(itemId: String, date: LocalDate, done: Boolean, updatedAtMillis: Long) = mutate {
        val mark = DailyChecklistMark(
            itemId = itemId,
            localDate = date.toString(),
            done = done,
            updatedAtMillis = updatedAtMillis,
        )
        // Validates the mark before the transaction. The checks below against the stored item need
        // the database.
        requireValidDailyMark(mark)

        database.withTransaction {
            val item = requireNotNull(dao.dailyItem(itemId)?.toDomain()) { "Пункт больше не существует" }
            // Rejects marks dated before the item's start date.
            require(!date.isBefore(LocalDate.parse(item.startDate))) { "Отметка раньше начала пункта" }
            val existing = dao.dailyMark(itemId, date.toString())

            // On days the item is not scheduled, only an already existing mark may be changed.
            if (!item.isDueOn(date)) {
                requireNotNull(existing) {
                    "В этот день пункт не запланирован. Можно изменить только существующую отметку."
                }
            }
            // Last writer wins by timestamp, and an equal timestamp overwrites. Example: a stored
            // mark at 200 and an incoming one at 150 means nothing is written, and no error is
            // raised.
            if (existing == null || existing.updatedAtMillis <= updatedAtMillis) {
                // Called before the mark is saved so that the date has a day row.
                dao.ensureDay(DayState(date.toString()).toEntity())
                dao.saveDailyMark(mark.toEntity())
            }
        }
    }

    override suspend fun archiveDailyItem(itemId: String, fromDate: LocalDate) = mutate {
        database.withTransaction {
            val item = dao.dailyItem(itemId)?.toDomain()
            require(item != null) { "Пункт больше не существует" }
            require(!fromDate.isBefore(LocalDate.parse(item.startDate))) {
                "Дата завершения раньше начала пункта"
            }
            // The archive date only moves earlier. Example: an item already archived from day 20
            // stays at day 20 for a request of day 25, and moves to day 15 for a request of day
            // 15.
            val archivedFrom = item.archivedFrom?.let { minOf(LocalDate.parse(it), fromDate) } ?: fromDate
            dao.archiveDailyItem(itemId, archivedFrom.toString())
        }
    }

    override suspend fun setDailyItemSchedule(itemId: String, schedule: DailyItemSchedule) = mutate {
        requireValidDailyItemSchedule(schedule)
        database.withTransaction {
            val existing = requireNotNull(dao.dailyItem(itemId)) { "Выбранный пункт больше не существует" }
            val item = existing.toDomain()
            // Example: stored schedules from days 1, 10 and 20 plus a new one from day 10 give the
            // schedule from day 1 followed by the new one. The new schedule is always appended
            // last.
            val fromDate = LocalDate.parse(schedule.fromDate)
            // Schedules starting on or after the new one are replaced by it.
            val updated = item.copy(
                schedules = item.schedules
                    .filter { LocalDate.parse(it.fromDate).isBefore(fromDate) }
                    .plus(schedule),
            )
            // Validates the merged item inside the transaction. A failure throws before
            // `setDailyItemSchedule` writes anything.
            requireValidDailyItem(updated)
            dao.setDailyItemSchedule(
                itemId = itemId,
                schedulesJson = diaryJson.encodeToString(updated.schedules),
            )
        }
    }

    override suspend fun markDailyItemFromReminder(
        itemId: String,
        date: LocalDate,
        expectedSchedule: DailyItemSchedule,
        updatedAtMillis: Long,
    ): Boolean = mutate {
        // Both inputs are checked before the transaction, so malformed arguments throw rather than
        // return false.
        requireValidDailyItemSchedule(expectedSchedule)
        val checklistMark = DailyChecklistMark(itemId, date.toString(), true, updatedAtMillis)
        requireValidDailyMark(checklistMark)
        database.withTransaction {
            val item = dao.dailyItem(itemId)?.toDomain() ?: return@withTransaction false
            // A reminder built from a deleted item or an older schedule is stale and is ignored.
            // In that case, or when the item is not due that day, the result is false.
            if (!item.isDueOn(date) || item.scheduleOn(date) != expectedSchedule) return@withTransaction false
            val existing = dao.dailyMark(itemId, date.toString())
            // A mark that is already done returns false, so a repeated reminder reports that
            // nothing new happened.
            if (existing?.done == true) return@withTransaction false
            // If a stored undone mark has a newer timestamp, nothing is written but the result is
            // still true.
            if (existing == null || existing.updatedAtMillis <= updatedAtMillis) {
                dao.ensureDay(DayState(date.toString()).toEntity())
                dao.saveDailyMark(checklistMark.toEntity())
            }
            true
        }
    }

    override suspend fun saveMealTemplate(meal: SavedMeal) = mutate {
        requireValidSavedMeal(meal)
        database.withTransaction {
            // Duplicate ids are rejected inside the transaction rather than overwriting an
            // existing template.
            require(dao.savedMeal(meal.id) == null) { "Блюдо с таким идентификатором уже существует" }
            dao.addSavedMeal(meal.toEntity())
        }
    }

    override suspend fun deleteMealTemplate(id: String) {
        // Runs without a transaction and returns Unit whatever the DAO call returns.
        mutate { dao.deleteSavedMeal(id) }
    }

    override fun observeNutritionGoals(): Flow<List<NutritionGoalRevision>> =
        dao.observeNutritionGoals().map { rows -> rows.map { it.toDomain() } }.distinctUntilChanged()

    override suspend fun saveNutritionGoalRevision(revision: NutritionGoalRevision) = mutate {
        requireValidGoal(revision)
        database.withTransaction {
            // Revisions are only ever added. An id that already exists is rejected instead of
            // being overwritten.
            require(dao.nutritionGoal(revision.id) == null) {
                "Подтверждённая версия целей уже существует. Создайте новую версию."
            }

            dao.addNutritionGoal(revision.toEntity())
        }
    }

    override suspend fun clearNutritionGoalRevisions() = mutate { dao.clearNutritionGoals() }

    // --- Writes ---

    override suspend fun save(record: DiaryRecord) = commitAndCleanup {
        requireValid(record)
        val newEntity = record.toEntity()
        val oldPhoto = database.withTransaction {
            // Records an old photo only when the record's photo id changes. Saving again with the
            // same photo cleans nothing up.
            val oldPhotoId = dao.record(record.id)?.photoId?.takeIf { it != newEntity.photoId }
            // Reads the photo row before `saveRecord` replaces the record, while the old reference
            // can still be resolved.
            val oldPhoto = oldPhotoId?.let { dao.photo(it) }
            dao.ensureDay(DayState(record.localDate).toEntity())
            val requiredNewPhotoId = newEntity.photoId
            if (requiredNewPhotoId != null) {
                // A meal may point only at a photo that already has a row.
                requireNotNull(dao.photo(requiredNewPhotoId)) { "Фотография не зарегистрирована" }
            }
            dao.saveRecord(newEntity)
            // Saving a stool record clears the day's no-stool confirmation. `requireNotNull`
            // depends on `ensureDay` above having left a row for this date.
            if (record.payload is EntryPayload.Stool) dao.saveDay(requireNotNull(dao.day(record.localDate)).copy(noStoolConfirmed = false))
            oldPhoto
        }
        // Runs after the transaction has committed, so the photo is handed to cleanup only once no
        // committed record refers to it.
        cleanupCommittedPhoto(oldPhoto)
    }

    override suspend fun saveDay(state: DayState) = mutate {
        require(RecordValidation.isValidDate(state.localDate)) { "Некорректная дата" }
        database.withTransaction {
            // A confirmation cannot be saved over existing stool episodes. Removing them goes
            // through `confirmNoStool`.
            require(!state.noStoolConfirmed || dao.stoolEpisodes(state.localDate).isEmpty()) {
                "Сначала подтвердите удаление записанных эпизодов стула"
            }
            dao.saveDay(state.toEntity())
        }
    }

    override suspend fun delete(id: String) = commitAndCleanup {
        val oldPhoto = database.withTransaction {
            // An unknown id yields null here. The delete is still issued and no cleanup follows.
            val existing = dao.record(id)
            val oldPhoto = existing?.photoId?.let { dao.photo(it) }
            dao.deleteRecord(id)
            oldPhoto
        }
        cleanupCommittedPhoto(oldPhoto)
    }

    // Fails if the day's stool episodes changed since the user saw them; otherwise deletes them and marks the day.
    override suspend fun confirmNoStool(date: LocalDate, expectedEpisodes: List<DiaryRecord>) = mutate {
        // Each expected episode must be a stool record on this date.
        require(
            expectedEpisodes.all {
                it.localDate == date.toString() && it.payload is EntryPayload.Stool
            },
        )
        // Duplicate ids are rejected, because the set comparison below would otherwise hide them.
        require(expectedEpisodes.map { it.id }.toSet().size == expectedEpisodes.size)
        expectedEpisodes.forEach(::requireValid)
        database.withTransaction {
            val dateText = date.toString()
            val currentEpisodes = dao.stoolEpisodes(dateText).map { it.toDomain() }
            // The comparison uses sets, so order does not matter. Any added, removed or changed
            // episode, judged by `DiaryRecord` equality, fails. Two empty lists pass and only mark
            // the day.
            require(currentEpisodes.toSet() == expectedEpisodes.toSet()) {
                "Записи стула изменились. Проверьте их и подтвердите ещё раз."
            }
            val day = dao.day(dateText) ?: DayState(dateText).toEntity()
            // Stool records have no photo column (`toEntity` fills it only for meals), so there is
            // nothing to clean up here.
            currentEpisodes.forEach { dao.deleteRecord(it.id) }
            dao.saveDay(day.copy(noStoolConfirmed = true))
        }
    }

    // --- Best-effort cleanup после commit ---

    private suspend fun cleanupCommittedPhoto(photo: PhotoEntity?) {
        // Null means the write dropped no photo.
        if (photo == null) return
        withContext(NonCancellable) {
            try {
                cleanupPhoto(PhotoRef(photo.id, photo.relativePath, photo.sha256))
            } catch (_: Exception) {
                // Запись уже зафиксирована; ошибка очистки файла её не отменяет.
            }
        }
    }

    // --- Snapshot ---

    override suspend fun snapshot(range: DateRange?): DiarySnapshot = database.withTransaction {
        // Both ends are inclusive, and a null range includes every date. Example: for days 1 to 3,
        // day 3 is included and day 4 is not.
        fun included(date: String) = range == null || (!LocalDate.parse(date).isBefore(range.from) && !LocalDate.parse(date).isAfter(range.to))
        val records = dao.records().filter { included(it.localDate) }.map { it.toDomain() }
        val exportedStoolDates = records.filter { it.payload is EntryPayload.Stool }.map { it.localDate }.toSet()
        val days = dao.days().filter { included(it.localDate) }.map { it.toDomain() }
            .map { day -> day.copy(noStoolConfirmed = day.noStoolConfirmed && day.localDate !in exportedStoolDates) }
        // Only photos referenced by exported meal records are included, so a ranged export omits
        // photos of other dates.
        val photoIds = records.mapNotNull { (it.payload as? EntryPayload.Meal)?.photoId }.toSet()
        val photos = dao.photos().filter { it.id in photoIds }.map { PhotoRef(it.id, it.relativePath, it.sha256) }
        // Items, saved meals and goals are exported whatever the range. Only marks, days and
        // records are filtered by date.
        val items = dao.dailyItems().map { it.toDomain() }
        val marks = dao.dailyMarks().filter { included(it.localDate) }.map { it.toDomain() }
        val meals = dao.savedMeals().map { it.toDomain() }
        val goals = dao.nutritionGoals().map { it.toDomain() }
        // Written as version 4, the highest that `replaceValidated` accepts.
        DiarySnapshot(
            4,
            days,
            records,
            photos,
            items,
            marks,
            meals,
            goals,
        )
    }

    override suspend fun replace(snapshot: DiarySnapshot) = replaceAndRun(snapshot) {}

    // Fails while a restore is running. During a restore, replacement goes through the callback
    // from `restoreExclusively`.
    suspend fun replaceAndRun(snapshot: DiarySnapshot, afterReplace: () -> Unit) = mutate {
        replaceValidated(snapshot, afterReplace)
    }

    private suspend fun replaceValidated(snapshot: DiarySnapshot, afterReplace: () -> Unit) {

        // Every check below runs before the transaction, so any rejected archive leaves the
        // database unchanged.
        require(snapshot.schemaVersion in 1..4) { "Версия архива не поддерживается" }
        // Features are gated by version. Version 1 has no items or marks, versions below 3 have no
        // saved meals or schedules, and versions below 4 have no goals. Example: a version 2
        // archive that holds a saved meal is rejected.
        require(snapshot.schemaVersion != 1 || (snapshot.dailyItems.isEmpty() && snapshot.dailyMarks.isEmpty())) { "Пункты не поддерживаются этой версией архива" }
        require(snapshot.schemaVersion >= 3 || (snapshot.savedMeals.isEmpty() && snapshot.dailyItems.all { it.schedules.isEmpty() })) { "Блюда и расписания требуют новую версию архива" }
        require(snapshot.schemaVersion >= 4 || snapshot.nutritionGoalRevisions.isEmpty()) { "Цели питания требуют новую версию архива" }
        snapshot.nutritionGoalRevisions.forEach(::requireValidGoal)
        require(snapshot.nutritionGoalRevisions.map { it.id }.toSet().size == snapshot.nutritionGoalRevisions.size) { "Повторяющиеся версии целей питания" }
        requireValidDailyChecklist(snapshot.dailyItems, snapshot.dailyMarks)
        snapshot.savedMeals.forEach(::requireValidSavedMeal)
        require(snapshot.savedMeals.map { it.id }.toSet().size == snapshot.savedMeals.size) { "Повторяющиеся сохранённые блюда" }
        require(snapshot.days.map { it.localDate }.toSet().size == snapshot.days.size) { "Повторяющиеся дни" }
        require(snapshot.records.map { it.id }.toSet().size == snapshot.records.size) { "Повторяющиеся записи" }
        require(snapshot.photos.map { it.id }.toSet().size == snapshot.photos.size) { "Повторяющиеся снимки" }
        // Архив получен извне: проверяем все записи, а не только принятые через save.
        snapshot.days.forEach { require(RecordValidation.isValidDate(it.localDate)) { "Некорректная дата" } }
        snapshot.records.forEach(::requireValid)
        snapshot.photos.forEach { ref ->
            require(
                ref.id.isNotBlank() &&
                    ref.sha256.matches(Regex("[a-fA-F0-9]{64}")),
            ) { "Некорректные данные снимка" }
            // Example: "photos/a.jpg" passes. "photos/../a.jpg", "photos//a.jpg" and "img/a.jpg"
            // are all rejected.
            require(
                ref.relativePath.startsWith("photos/") &&
                    ref.relativePath.split('/').all { it.isNotBlank() && it != "." && it != ".." } &&
                    '\\' !in ref.relativePath &&
                    '\u0000' !in ref.relativePath,
            ) { "Некорректный путь снимка" }
        }
        val dayDates = snapshot.days.map { it.localDate }.toSet()
        // Every mark and every record must have a day entry in the same archive.
        require(snapshot.dailyMarks.all { it.localDate in dayDates }) { "У отметки отсутствует день" }
        val photoIds = snapshot.photos.map { it.id }.toSet()
        snapshot.records.forEach { record ->
            require(record.localDate in dayDates) { "У записи отсутствует день" }
            // A meal's photo id must be listed in `photos`. Non-meal records and meals without a
            // photo pass, because the expression is then null.
            require((record.payload as? EntryPayload.Meal)?.photoId?.let { it in photoIds } != false) { "У записи отсутствует снимок" }
        }

        val stoolDates = snapshot.records
            .filter { it.payload is EntryPayload.Stool }
            .map { it.localDate }
            .toSet()
        // Drops a no-stool flag on any day that also has stool records, instead of rejecting the
        // archive.
        val days = snapshot.days.map { it.copy(noStoolConfirmed = it.noStoolConfirmed && it.localDate !in stoolDates).toEntity() }
        val records = snapshot.records.map { it.toEntity() }
        val photos = snapshot.photos.map { PhotoEntity(it.id, it.relativePath, it.sha256) }
        database.withTransaction {
            // Everything is cleared first, so the result holds only the archive's contents.
            dao.clearDailyMarks()
            dao.clearDailyItems()
            dao.clearSavedMeals()
            dao.clearNutritionGoals()
            dao.clearRecords()
            dao.clearDays()
            dao.clearPhotos()
            // Rows are inserted before the rows that point at them: photos and days before
            // records, and items before marks.
            photos.forEach { dao.savePhoto(it) }
            days.forEach { dao.saveDay(it) }
            records.forEach { dao.saveRecord(it) }
            snapshot.dailyItems.forEach { dao.addDailyItem(it.toEntity()) }
            snapshot.dailyMarks.forEach { dao.saveDailyMark(it.toEntity()) }
            snapshot.savedMeals.forEach { dao.addSavedMeal(it.toEntity()) }
            snapshot.nutritionGoalRevisions.forEach { dao.addNutritionGoal(it.toEntity()) }
            // Runs inside the transaction, before the commit. If it throws, the whole replacement
            // rolls back.
            afterReplace()
        }
    }

    // --- Mapping and validation ---

    private fun requireValid(record: DiaryRecord) {
        val violations = RecordValidation.validate(record)
        // All violations are joined into one `IllegalArgumentException` message.
        require(violations.isEmpty()) { violations.joinToString("; ") }
    }

    // `photoId` copies the meal payload's photo into its own column. The checks in `save`,
    // `delete` and `snapshot` read it from there.
    private fun DiaryRecord.toEntity() = RecordEntity(
        id = id,
        localDate = localDate,
        atMillis = atMillis,
        offsetMinutes = offsetMinutes,
        updatedAtMillis = updatedAtMillis,
        payloadType = payload.typeName,
        payloadJson = diaryJson.encodeToString(payload),
        photoId = (payload as? EntryPayload.Meal)?.photoId,
    )

    private fun RecordEntity.toDomain(): DiaryRecord {
        val payload = diaryJson.decodeFromString<EntryPayload>(payloadJson)
        // A row whose type or photo column disagrees with its JSON throws. This makes reads and
        // flows fail rather than return mismatched data.
        require(
            payload.typeName == payloadType &&
                photoId == (payload as? EntryPayload.Meal)?.photoId,
        ) { "Тип записи не соответствует содержимому" }
        return DiaryRecord(
            id, localDate, atMillis, offsetMinutes, updatedAtMillis, payload,
        ).also(::requireValid)
    }

    private fun DayEntity.toDomain() = DayState(localDate, note, noStoolConfirmed)
    private fun DayState.toEntity() = DayEntity(localDate, note, noStoolConfirmed)

    // The item is validated after decoding, so a stored bad schedule list throws on read.
    private fun DailyItemEntity.toDomain(): DailyChecklistItem =
        DailyChecklistItem(
            id,
            title,
            startDate,
            archivedFrom,
            diaryJson.decodeFromString<List<DailyItemSchedule>>(schedulesJson),
        ).also(::requireValidDailyItem)

    private fun DailyChecklistItem.toEntity() = DailyItemEntity(
        id, title, startDate, archivedFrom, diaryJson.encodeToString(schedules),
    )

    // The template is validated after decoding, just as records and items are.
    private fun SavedMealEntity.toDomain() =
        SavedMeal(
            id,
            title,
            diaryJson.decodeFromString<EntryPayload.Meal>(mealJson),
            savedAtMillis,
        ).also(::requireValidSavedMeal)

    private fun SavedMeal.toEntity() = SavedMealEntity(
        id,
        title,
        diaryJson.encodeToString(meal),
        savedAtMillis,
    )

    private fun requireValidGoal(revision: NutritionGoalRevision) {
        val violations = validateNutritionGoalRevision(revision)
        require(violations.isEmpty()) { violations.joinToString("; ") }
    }

    // The JSON holds the whole revision. The id, effective date and creation time are also stored
    // as columns and checked again on read.
    private fun NutritionGoalRevision.toEntity() = NutritionGoalEntity(
        id = id,
        effectiveFrom = effectiveFrom,
        createdAtMillis = createdAtMillis,
        revisionJson = diaryJson.encodeToString(this),
    )

    private fun NutritionGoalEntity.toDomain(): NutritionGoalRevision {
        val revision = diaryJson.decodeFromString<NutritionGoalRevision>(revisionJson)
        // A row whose columns disagree with its JSON throws instead of being returned.
        require(revision.id == id && revision.effectiveFrom == effectiveFrom && revision.createdAtMillis == createdAtMillis) {
            "Метаданные версии целей не соответствуют содержимому"
        }
        requireValidGoal(revision)
        return revision
    }

    private fun DailyMarkEntity.toDomain() = DailyChecklistMark(itemId, localDate, done, updatedAtMillis)
    private fun DailyChecklistMark.toEntity() = DailyMarkEntity(itemId, localDate, done, updatedAtMillis)
}

/** Thrown by writes while a restore holds the diary. */
class DiaryRestoreInProgressException : IllegalStateException("Идёт восстановление дневника, повторите позже")
