/*
 * Implements DiaryDao over a RoomDatabase with hand-bound SQL against the tables days, records,
 * photos, daily_items, daily_marks, saved_meals and nutrition_goals. Writes go either through
 * insert and upsert adapters that are built once as fields, or through prepared UPDATE and DELETE
 * statements, each run by performSuspending in a read-write transaction. One-shot reads run
 * read-only without a transaction and copy each row into an entity column by column. Two methods
 * return Flows from createFlow that run their query again whenever a listed table changes.
 * observeDay loads a day together with its records by first filling a map keyed by localDate
 * through fetchRecordsMap and only then reading the day row.
 */
package ru.calrabex.diary.data

import androidx.collection.ArrayMap
import androidx.room.EntityDeleteOrUpdateAdapter
import androidx.room.EntityInsertAdapter
import androidx.room.EntityUpsertAdapter
import androidx.room.RoomDatabase
import androidx.room.coroutines.createFlow
import androidx.room.util.appendPlaceholders
import androidx.room.util.getColumnIndex
import androidx.room.util.getColumnIndexOrThrow
import androidx.room.util.getTotalChangedRows
import androidx.room.util.performSuspending
import androidx.room.util.recursiveFetchArrayMap
import androidx.sqlite.SQLiteConnection
import androidx.sqlite.SQLiteStatement
import kotlin.reflect.KClass
import kotlinx.coroutines.flow.Flow

/**
 * Keeps the RoomDatabase passed to the constructor and sends every call through it. The adapter
 * fields are built once and only read afterwards, so the class has no other mutable state. Each
 * method either borrows a connection through performSuspending or hands a query block to
 * createFlow, so callers never touch a connection or a statement.
 */
@Suppress(names = ["CAST_NEVER_SUCCEEDS", "UNCHECKED_CAST", "DEPRECATION"])
public class DiaryDao_Impl(
    private val db: RoomDatabase,
) : DiaryDao {
    /**
     * Insert-only adapter for saved_meals. OR ABORT means a row that breaks a table constraint
     * makes the statement throw, and the stored row stays unchanged. Nothing here replaces an
     * existing meal; the only other writes are deleteSavedMeal and clearSavedMeals.
     */
    private val savedMealInsertAdapter =
        object : EntityInsertAdapter<SavedMealEntity>() {
            // The four ? placeholders are filled by position in bind, so the column list here and
            // the indexes used there must always change together.
            protected override fun createQuery(): String =
                "INSERT OR ABORT INTO `saved_meals` (`id`,`title`,`mealJson`,`savedAtMillis`) VALUES (?,?,?,?)"

            protected override fun bind(
                statement: SQLiteStatement,
                entity: SavedMealEntity,
            ) {
                // Bind positions are 1-based, as in SQLite, so 1 is `id`, the first column named
                // in the query.
                statement.bindText(1, entity.id)
                statement.bindText(2, entity.title)
                statement.bindText(3, entity.mealJson)
                // savedAtMillis is bound as a 64-bit integer, and savedMeals sorts on it newest
                // first.
                statement.bindLong(4, entity.savedAtMillis)
            }
        }

    /**
     * Insert-only adapter for nutrition goal revisions, also with OR ABORT. The class has no
     * update statement for nutrition_goals, so a stored revision can only go away when
     * clearNutritionGoals empties the table. A change of goal is therefore stored as another row
     * with its own effectiveFrom and createdAtMillis.
     */
    private val nutritionGoalInsertAdapter =
        object : EntityInsertAdapter<NutritionGoalEntity>() {
            protected override fun createQuery(): String =
                "INSERT OR ABORT INTO `nutrition_goals` (`id`,`effectiveFrom`,`createdAtMillis`,`revisionJson`) VALUES (?,?,?,?)"

            protected override fun bind(
                statement: SQLiteStatement,
                entity: NutritionGoalEntity,
            ) {
                statement.bindText(1, entity.id)
                statement.bindText(2, entity.effectiveFrom)
                statement.bindLong(3, entity.createdAtMillis)
                // revisionJson is stored as opaque text; nothing in this class parses it.
                statement.bindText(4, entity.revisionJson)
            }
        }

    /**
     * Insert-only adapter for daily_items with OR ABORT. After the insert, only
     * setDailyItemSchedule and archiveDailyItem change a row, and each of them sets a single
     * column.
     */
    private val dailyItemInsertAdapter =
        object : EntityInsertAdapter<DailyItemEntity>() {
            protected override fun createQuery(): String =
                "INSERT OR ABORT INTO `daily_items` (`id`,`title`,`startDate`,`archivedFrom`,`schedulesJson`) VALUES (?,?,?,?,?)"

            protected override fun bind(
                statement: SQLiteStatement,
                entity: DailyItemEntity,
            ) {
                statement.bindText(1, entity.id)
                statement.bindText(2, entity.title)
                statement.bindText(3, entity.startDate)
                // archivedFrom is the one nullable column written here. A null is bound as SQL
                // NULL rather than as text, which is what dailyItems and dailyItem test with
                // isNull when they read the value back.
                val _tmpArchivedFrom: String? = entity.archivedFrom
                if (_tmpArchivedFrom == null) {
                    statement.bindNull(4)
                } else {
                    statement.bindText(4, _tmpArchivedFrom)
                }
                statement.bindText(5, entity.schedulesJson)
            }
        }

    /**
     * OR IGNORE makes this adapter, used by ensureDay, a create-if-absent. If a conflicting row
     * already exists, the statement skips it without an error and the stored note and flag stay as
     * they were. For example, a day already saved with a note keeps that note even if ensureDay is
     * passed an entity with a different one.
     */
    private val dayInsertAdapter =
        object : EntityInsertAdapter<DayEntity>() {
            protected override fun createQuery(): String = "INSERT OR IGNORE INTO `days` (`localDate`,`note`,`noStoolConfirmed`) VALUES (?,?,?)"

            protected override fun bind(
                statement: SQLiteStatement,
                entity: DayEntity,
            ) {
                statement.bindText(1, entity.localDate)
                statement.bindText(2, entity.note)
                // Booleans are stored as the integers 1 and 0. Every reader in this class turns
                // the value back with != 0, so any nonzero integer reads as true.
                val _tmp: Int = if (entity.noStoolConfirmed) 1 else 0
                statement.bindLong(3, _tmp.toLong())
            }
        }

    /**
     * Upsert for daily_marks. upsert runs the insert first, and when that insert fails on a
     * unique-constraint conflict it runs the update instead. The update matches on itemId and
     * localDate, so saving again for the same pair overwrites done and updatedAtMillis instead of
     * failing.
     */
    private val dailyMarkUpsertAdapter =
        EntityUpsertAdapter<DailyMarkEntity>(
            entityInsertAdapter =
                object : EntityInsertAdapter<DailyMarkEntity>() {
                    // This is a plain INSERT with SQLite's default ABORT behaviour, not OR IGNORE
                    // or OR REPLACE. The conflict has to surface as an exception for the upsert
                    // adapter to catch it and fall through to the update.
                    protected override fun createQuery(): String = "INSERT INTO `daily_marks` (`itemId`,`localDate`,`done`,`updatedAtMillis`) VALUES (?,?,?,?)"

                    protected override fun bind(
                        statement: SQLiteStatement,
                        entity: DailyMarkEntity,
                    ) {
                        statement.bindText(1, entity.itemId)
                        statement.bindText(2, entity.localDate)
                        val _tmp: Int = if (entity.done) 1 else 0
                        statement.bindLong(3, _tmp.toLong())
                        statement.bindLong(4, entity.updatedAtMillis)
                    }
                },
            updateAdapter =
                object : EntityDeleteOrUpdateAdapter<DailyMarkEntity>() {
                    // The SET clause also rewrites itemId and localDate, but with the same values
                    // the WHERE clause matches on, so the key of the updated row stays the same.
                    protected override fun createQuery(): String =
                        "UPDATE `daily_marks` SET `itemId` = ?,`localDate` = ?,`done` = ?,`updatedAtMillis` = ? WHERE `itemId` = ? AND `localDate` = ?"

                    protected override fun bind(
                        statement: SQLiteStatement,
                        entity: DailyMarkEntity,
                    ) {
                        statement.bindText(1, entity.itemId)
                        statement.bindText(2, entity.localDate)
                        val _tmp: Int = if (entity.done) 1 else 0
                        statement.bindLong(3, _tmp.toLong())
                        statement.bindLong(4, entity.updatedAtMillis)
                        // Positions 5 and 6 feed the WHERE clause. They take the entity's own key,
                        // so the update hits the row whose insert just conflicted.
                        statement.bindText(5, entity.itemId)
                        statement.bindText(6, entity.localDate)
                    }
                },
        )

    /**
     * Upsert for days, matched on localDate. Unlike dayInsertAdapter, this one overwrites note and
     * noStoolConfirmed when the day already exists. saveDay uses it; ensureDay uses the
     * insert-or-ignore adapter instead.
     */
    private val dayUpsertAdapter =
        EntityUpsertAdapter<DayEntity>(
            entityInsertAdapter =
                object : EntityInsertAdapter<DayEntity>() {
                    protected override fun createQuery(): String = "INSERT INTO `days` (`localDate`,`note`,`noStoolConfirmed`) VALUES (?,?,?)"

                    protected override fun bind(
                        statement: SQLiteStatement,
                        entity: DayEntity,
                    ) {
                        statement.bindText(1, entity.localDate)
                        statement.bindText(2, entity.note)
                        val _tmp: Int = if (entity.noStoolConfirmed) 1 else 0
                        statement.bindLong(3, _tmp.toLong())
                    }
                },
            updateAdapter =
                object : EntityDeleteOrUpdateAdapter<DayEntity>() {
                    // The update matches on localDate alone and rewrites it with the same value,
                    // so it only changes note and noStoolConfirmed.
                    protected override fun createQuery(): String =
                        "UPDATE `days` SET `localDate` = ?,`note` = ?,`noStoolConfirmed` = ? WHERE `localDate` = ?"

                    protected override fun bind(
                        statement: SQLiteStatement,
                        entity: DayEntity,
                    ) {
                        statement.bindText(1, entity.localDate)
                        statement.bindText(2, entity.note)
                        val _tmp: Int = if (entity.noStoolConfirmed) 1 else 0
                        statement.bindLong(3, _tmp.toLong())
                        // The fourth placeholder is the WHERE key; it repeats the value bound at
                        // position 1.
                        statement.bindText(4, entity.localDate)
                    }
                },
        )

    /**
     * Upsert for records, matched on id only. Because localDate is among the SET columns, saving
     * an existing id with a different localDate moves the record to that date. Both observeDay and
     * observeRecordedDates watch the records table and will run their queries again.
     */
    private val recordUpsertAdapter =
        EntityUpsertAdapter<RecordEntity>(
            entityInsertAdapter =
                object : EntityInsertAdapter<RecordEntity>() {
                    protected override fun createQuery(): String =
                        "INSERT INTO `records` (`id`,`localDate`,`atMillis`,`offsetMinutes`,`updatedAtMillis`,`payloadType`,`payloadJson`,`photoId`) VALUES (?,?,?,?,?,?,?,?)"

                    protected override fun bind(
                        statement: SQLiteStatement,
                        entity: RecordEntity,
                    ) {
                        statement.bindText(1, entity.id)
                        statement.bindText(2, entity.localDate)
                        statement.bindLong(3, entity.atMillis)
                        // offsetMinutes is an Int widened to Long for binding; the readers narrow
                        // it back with toInt.
                        statement.bindLong(4, entity.offsetMinutes.toLong())
                        statement.bindLong(5, entity.updatedAtMillis)
                        statement.bindText(6, entity.payloadType)
                        statement.bindText(7, entity.payloadJson)
                        // A null photoId is stored as SQL NULL. deleteUnusedPhoto and
                        // deleteUnusedPhotoMatching skip NULLs when they collect the photo ids
                        // that records still use.
                        val _tmpPhotoId: String? = entity.photoId
                        if (_tmpPhotoId == null) {
                            statement.bindNull(8)
                        } else {
                            statement.bindText(8, _tmpPhotoId)
                        }
                    }
                },
            updateAdapter =
                object : EntityDeleteOrUpdateAdapter<RecordEntity>() {
                    protected override fun createQuery(): String =
                        "UPDATE `records` SET `id` = ?,`localDate` = ?,`atMillis` = ?,`offsetMinutes` = ?,`updatedAtMillis` = ?,`payloadType` = ?,`payloadJson` = ?,`photoId` = ? WHERE `id` = ?"

                    protected override fun bind(
                        statement: SQLiteStatement,
                        entity: RecordEntity,
                    ) {
                        statement.bindText(1, entity.id)
                        statement.bindText(2, entity.localDate)
                        statement.bindLong(3, entity.atMillis)
                        statement.bindLong(4, entity.offsetMinutes.toLong())
                        statement.bindLong(5, entity.updatedAtMillis)
                        statement.bindText(6, entity.payloadType)
                        statement.bindText(7, entity.payloadJson)
                        val _tmpPhotoId: String? = entity.photoId
                        if (_tmpPhotoId == null) {
                            statement.bindNull(8)
                        } else {
                            statement.bindText(8, _tmpPhotoId)
                        }
                        // Position 9 is the WHERE id. It takes the same id as position 1, so the
                        // primary value and the match value always agree.
                        statement.bindText(9, entity.id)
                    }
                },
        )

    /**
     * Upsert for photos, matched on id. Saving an existing id replaces relativePath and sha256,
     * which is what deleteUnusedPhotoMatching later compares against.
     */
    private val photoUpsertAdapter =
        EntityUpsertAdapter<PhotoEntity>(
            entityInsertAdapter =
                object : EntityInsertAdapter<PhotoEntity>() {
                    protected override fun createQuery(): String = "INSERT INTO `photos` (`id`,`relativePath`,`sha256`) VALUES (?,?,?)"

                    protected override fun bind(
                        statement: SQLiteStatement,
                        entity: PhotoEntity,
                    ) {
                        statement.bindText(1, entity.id)
                        statement.bindText(2, entity.relativePath)
                        statement.bindText(3, entity.sha256)
                    }
                },
            updateAdapter =
                object : EntityDeleteOrUpdateAdapter<PhotoEntity>() {
                    protected override fun createQuery(): String = "UPDATE `photos` SET `id` = ?,`relativePath` = ?,`sha256` = ? WHERE `id` = ?"

                    protected override fun bind(
                        statement: SQLiteStatement,
                        entity: PhotoEntity,
                    ) {
                        statement.bindText(1, entity.id)
                        statement.bindText(2, entity.relativePath)
                        statement.bindText(3, entity.sha256)
                        statement.bindText(4, entity.id)
                    }
                },
        )

    /**
     * The arguments false, true ask performSuspending for a connection that is not read-only and
     * for a transaction around the block. If the OR ABORT insert throws, the exception leaves this
     * suspend call and the transaction is rolled back.
     */
    override suspend fun addSavedMeal(meal: SavedMealEntity) {
        performSuspending(db, false, true) { _connection ->
            savedMealInsertAdapter.insert(_connection, meal)
        }
    }

    /**
     * Adds one goal revision in its own write transaction. A constraint failure throws, and no
     * existing revision is changed.
     */
    override suspend fun addNutritionGoal(revision: NutritionGoalEntity) {
        performSuspending(db, false, true) { _connection ->
            nutritionGoalInsertAdapter.insert(_connection, revision)
        }
    }

    /**
     * Adds a daily item in its own write transaction. Its schedule and archive state can change
     * afterwards only through setDailyItemSchedule and archiveDailyItem.
     */
    override suspend fun addDailyItem(item: DailyItemEntity) {
        performSuspending(db, false, true) { _connection ->
            dailyItemInsertAdapter.insert(_connection, item)
        }
    }

    /**
     * Makes sure a days row exists for day.localDate without overwriting one that is already
     * there, because the adapter uses OR IGNORE. To change the note or the flag, use saveDay.
     */
    override suspend fun ensureDay(day: DayEntity) {
        performSuspending(db, false, true) { _connection ->
            dayInsertAdapter.insert(_connection, day)
        }
    }

    /**
     * Insert or overwrite the mark for its item and date in one write transaction. Once it
     * commits, observeRecordedDates runs again because it watches daily_marks.
     */
    override suspend fun saveDailyMark(mark: DailyMarkEntity) {
        performSuspending(db, false, true) { _connection ->
            dailyMarkUpsertAdapter.upsert(_connection, mark)
        }
    }

    /**
     * Insert or overwrite the whole day row, note and flag included. Once it commits, both
     * observeDay and observeRecordedDates run again, since both list days.
     */
    override suspend fun saveDay(day: DayEntity) {
        performSuspending(db, false, true) { _connection ->
            dayUpsertAdapter.upsert(_connection, day)
        }
    }

    /**
     * Insert or overwrite a record by id in a write transaction. The upsert's insert and its
     * fallback update run inside that same transaction.
     */
    override suspend fun saveRecord(record: RecordEntity) {
        performSuspending(db, false, true) { _connection ->
            recordUpsertAdapter.upsert(_connection, record)
        }
    }

    /**
     * Insert or overwrite the photo row with the same id. Records that point to that id keep
     * pointing to it.
     */
    override suspend fun savePhoto(photo: PhotoEntity) {
        performSuspending(db, false, true) { _connection ->
            photoUpsertAdapter.upsert(_connection, photo)
        }
    }

    /**
     * Gives every date that has content: any record, any daily mark, or a days row whose flag is
     * set or whose trimmed note is non-blank. The result is sorted and has no duplicates.
     */
    override fun observeRecordedDates(): Flow<List<String>> {
        // The WHERE clause belongs only to the third SELECT, so records and daily_marks add their
        // dates with no condition. trim strips the characters listed in char(...) from both ends
        // of note, and a day counts when something is left or noStoolConfirmed is 1. UNION drops
        // duplicate dates, and ORDER BY sorts the combined result as text.
        val _sql: String =
            "\n        SELECT localDate FROM records\n        UNION SELECT localDate FROM daily_marks\n        UNION SELECT localDate FROM days\n            WHERE noStoolConfirmed = 1 OR trim(note, char(\n                9,10,11,12,13,28,29,30,31,32,160,5760,\n                8192,8193,8194,8195,8196,8197,8198,8199,8200,8201,8202,\n                8232,8233,8239,8287,12288\n            )) <> ''\n        ORDER BY localDate\n    "
        // The second argument, false, runs the query without a transaction, since it is a single
        // statement. The three table names are the ones the SQL reads, so a write to any of them
        // makes the Flow query again and emit a new list.
        return createFlow(
            db,
            false,
            arrayOf("records", "daily_marks", "days"),
        ) { _connection ->
            val _stmt: SQLiteStatement = _connection.prepare(_sql)
            try {
                // Each row has one column, localDate at index 0. When all three sources are empty,
                // the Flow emits an empty list rather than nothing.
                buildList<String> {
                    while (_stmt.step()) {
                        val _item: String
                        _item = _stmt.getText(0)
                        add(_item)
                    }
                }
            } finally {
                _stmt.close()
            }
        }
    }

    /**
     * Emits the days row for date together with all records whose localDate equals it, or null
     * when there is no days row. It emits again after every change to records or days.
     */
    override fun observeDay(date: String): Flow<DayWithRecords?> {
        val _sql: String = "SELECT * FROM days WHERE localDate = ?"
        // The second argument, true, runs the block in a transaction. That way the days query and
        // the records query in fetchRecordsMap see the same state even if a write lands between
        // them.
        return createFlow(
            db,
            true,
            arrayOf("records", "days"),
        ) { _connection ->
            val _stmt: SQLiteStatement = _connection.prepare(_sql)
            try {
                var _argIndex: Int = 1
                // Binding happens before the column lookups because all of them work on the same
                // prepared statement; the column layout does not depend on the bound value.
                _stmt.bindText(_argIndex, date)
                // With SELECT *, columns are found by name. getColumnIndexOrThrow fails at once if
                // the days table lacks one of them, instead of reading the wrong column.
                val _columnIndexOfLocalDate: Int = getColumnIndexOrThrow(_stmt, "localDate")
                val _columnIndexOfNote: Int = getColumnIndexOrThrow(_stmt, "note")
                val _columnIndexOfNoStoolConfirmed: Int = getColumnIndexOrThrow(_stmt, "noStoolConfirmed")
                val _collectionRecords:
                    ArrayMap<String, MutableList<RecordEntity>> =
                    ArrayMap()
                // The first pass only collects keys. Each localDate that was read gets an empty
                // list, and containsKey stops a repeated date from replacing a list that is
                // already there.
                while (_stmt.step()) {
                    val _key: String
                    _key = _stmt.getText(_columnIndexOfLocalDate)
                    if (!_collectionRecords.containsKey(_key)) {
                        _collectionRecords.put(_key, mutableListOf<RecordEntity>())
                    }
                }
                // reset rewinds the statement so the rows can be read again from the start. SQLite
                // keeps the bound date across a reset, so there is no need to bind it again.
                _stmt.reset()
                // The record lists have to be filled before the day row is read, because the
                // result holds a reference to the list taken from the map.
                fetchRecordsMap(_connection, _collectionRecords)
                val _result: DayWithRecords?
                if (_stmt.step()) {
                    val _tmpLocalDate: String
                    _tmpLocalDate = _stmt.getText(_columnIndexOfLocalDate)
                    val _tmpNote: String
                    _tmpNote = _stmt.getText(_columnIndexOfNote)
                    val _tmpNoStoolConfirmed: Boolean
                    val _tmp: Int
                    _tmp = _stmt.getLong(_columnIndexOfNoStoolConfirmed).toInt()
                    _tmpNoStoolConfirmed = _tmp != 0
                    val _tmpRecords: MutableList<RecordEntity>
                    val _tmpKey: String
                    _tmpKey = _stmt.getText(_columnIndexOfLocalDate)
                    // getValue cannot miss here, because the first pass put a list into the map
                    // for every localDate the statement returned.
                    _tmpRecords = _collectionRecords.getValue(_tmpKey)
                    _result =
                        DayWithRecords(
                            day =
                                DayEntity(
                                    localDate = _tmpLocalDate,
                                    note = _tmpNote,
                                    noStoolConfirmed = _tmpNoStoolConfirmed,
                                ),
                            records = _tmpRecords,
                        )
                } else {
                    _result = null
                }
                _result
            } finally {
                _stmt.close()
            }
        }
    }

    /**
     * One-shot read of a day. The arguments true, false ask for a read-only connection with no
     * transaction, which is enough for a single SELECT.
     */
    override suspend fun day(date: String): DayEntity? {
        val _sql: String = "SELECT * FROM days WHERE localDate = ?"
        return performSuspending(db, true, false) { _connection ->
            val _stmt: SQLiteStatement = _connection.prepare(_sql)
            try {
                var _argIndex: Int = 1
                _stmt.bindText(_argIndex, date)
                val _columnIndexOfLocalDate: Int = getColumnIndexOrThrow(_stmt, "localDate")
                val _columnIndexOfNote: Int = getColumnIndexOrThrow(_stmt, "note")
                val _columnIndexOfNoStoolConfirmed: Int = getColumnIndexOrThrow(_stmt, "noStoolConfirmed")
                val _result: DayEntity?
                if (_stmt.step()) {
                    val _tmpLocalDate: String
                    _tmpLocalDate = _stmt.getText(_columnIndexOfLocalDate)
                    val _tmpNote: String
                    _tmpNote = _stmt.getText(_columnIndexOfNote)
                    val _tmpNoStoolConfirmed: Boolean
                    val _tmp: Int
                    _tmp = _stmt.getLong(_columnIndexOfNoStoolConfirmed).toInt()
                    _tmpNoStoolConfirmed = _tmp != 0
                    _result =
                        DayEntity(
                            localDate = _tmpLocalDate,
                            note = _tmpNote,
                            noStoolConfirmed = _tmpNoStoolConfirmed,
                        )
                } else {
                    _result = null
                }
                _result
            } finally {
                _stmt.close()
            }
        }
    }

    /**
     * Looks up one record by id and returns null when no row matches.
     */
    override suspend fun record(id: String): RecordEntity? {
        val _sql: String = "SELECT * FROM records WHERE id = ?"
        return performSuspending(db, true, false) { _connection ->
            val _stmt: SQLiteStatement = _connection.prepare(_sql)
            try {
                var _argIndex: Int = 1
                _stmt.bindText(_argIndex, id)
                val _columnIndexOfId: Int = getColumnIndexOrThrow(_stmt, "id")
                val _columnIndexOfLocalDate: Int = getColumnIndexOrThrow(_stmt, "localDate")
                val _columnIndexOfAtMillis: Int = getColumnIndexOrThrow(_stmt, "atMillis")
                val _columnIndexOfOffsetMinutes: Int = getColumnIndexOrThrow(_stmt, "offsetMinutes")
                val _columnIndexOfUpdatedAtMillis: Int = getColumnIndexOrThrow(_stmt, "updatedAtMillis")
                val _columnIndexOfPayloadType: Int = getColumnIndexOrThrow(_stmt, "payloadType")
                val _columnIndexOfPayloadJson: Int = getColumnIndexOrThrow(_stmt, "payloadJson")
                val _columnIndexOfPhotoId: Int = getColumnIndexOrThrow(_stmt, "photoId")
                val _result: RecordEntity?
                if (_stmt.step()) {
                    val _tmpId: String
                    _tmpId = _stmt.getText(_columnIndexOfId)
                    val _tmpLocalDate: String
                    _tmpLocalDate = _stmt.getText(_columnIndexOfLocalDate)
                    val _tmpAtMillis: Long
                    _tmpAtMillis = _stmt.getLong(_columnIndexOfAtMillis)
                    val _tmpOffsetMinutes: Int
                    // The column is read as a 64-bit value and narrowed with toInt, which keeps
                    // the low 32 bits. Values written by saveRecord come from an Int, so they come
                    // back unchanged.
                    _tmpOffsetMinutes = _stmt.getLong(_columnIndexOfOffsetMinutes).toInt()
                    val _tmpUpdatedAtMillis: Long
                    _tmpUpdatedAtMillis = _stmt.getLong(_columnIndexOfUpdatedAtMillis)
                    val _tmpPayloadType: String
                    _tmpPayloadType = _stmt.getText(_columnIndexOfPayloadType)
                    val _tmpPayloadJson: String
                    _tmpPayloadJson = _stmt.getText(_columnIndexOfPayloadJson)
                    val _tmpPhotoId: String?
                    if (_stmt.isNull(_columnIndexOfPhotoId)) {
                        _tmpPhotoId = null
                    } else {
                        _tmpPhotoId = _stmt.getText(_columnIndexOfPhotoId)
                    }
                    _result =
                        RecordEntity(
                            id = _tmpId,
                            localDate = _tmpLocalDate,
                            atMillis = _tmpAtMillis,
                            offsetMinutes = _tmpOffsetMinutes,
                            updatedAtMillis = _tmpUpdatedAtMillis,
                            payloadType = _tmpPayloadType,
                            payloadJson = _tmpPayloadJson,
                            photoId = _tmpPhotoId,
                        )
                } else {
                    _result = null
                }
                _result
            } finally {
                _stmt.close()
            }
        }
    }

    /**
     * Records of one date, ordered by atMillis and then by id as a tie-breaker. For example, two
     * records with the same atMillis and ids "a" and "b" come back as "a", then "b". An unknown
     * date gives an empty list.
     */
    override suspend fun recordsForDay(date: String): List<RecordEntity> {
        val _sql: String = "SELECT * FROM records WHERE localDate = ? ORDER BY atMillis, id"
        return performSuspending(db, true, false) { _connection ->
            val _stmt: SQLiteStatement = _connection.prepare(_sql)
            try {
                var _argIndex: Int = 1
                _stmt.bindText(_argIndex, date)
                val _columnIndexOfId: Int = getColumnIndexOrThrow(_stmt, "id")
                val _columnIndexOfLocalDate: Int = getColumnIndexOrThrow(_stmt, "localDate")
                val _columnIndexOfAtMillis: Int = getColumnIndexOrThrow(_stmt, "atMillis")
                val _columnIndexOfOffsetMinutes: Int = getColumnIndexOrThrow(_stmt, "offsetMinutes")
                val _columnIndexOfUpdatedAtMillis: Int = getColumnIndexOrThrow(_stmt, "updatedAtMillis")
                val _columnIndexOfPayloadType: Int = getColumnIndexOrThrow(_stmt, "payloadType")
                val _columnIndexOfPayloadJson: Int = getColumnIndexOrThrow(_stmt, "payloadJson")
                val _columnIndexOfPhotoId: Int = getColumnIndexOrThrow(_stmt, "photoId")
                val _result: MutableList<RecordEntity> = mutableListOf()
                while (_stmt.step()) {
                    val _item: RecordEntity
                    val _tmpId: String
                    _tmpId = _stmt.getText(_columnIndexOfId)
                    val _tmpLocalDate: String
                    _tmpLocalDate = _stmt.getText(_columnIndexOfLocalDate)
                    val _tmpAtMillis: Long
                    _tmpAtMillis = _stmt.getLong(_columnIndexOfAtMillis)
                    val _tmpOffsetMinutes: Int
                    _tmpOffsetMinutes = _stmt.getLong(_columnIndexOfOffsetMinutes).toInt()
                    val _tmpUpdatedAtMillis: Long
                    _tmpUpdatedAtMillis = _stmt.getLong(_columnIndexOfUpdatedAtMillis)
                    val _tmpPayloadType: String
                    _tmpPayloadType = _stmt.getText(_columnIndexOfPayloadType)
                    val _tmpPayloadJson: String
                    _tmpPayloadJson = _stmt.getText(_columnIndexOfPayloadJson)
                    val _tmpPhotoId: String?
                    if (_stmt.isNull(_columnIndexOfPhotoId)) {
                        _tmpPhotoId = null
                    } else {
                        _tmpPhotoId = _stmt.getText(_columnIndexOfPhotoId)
                    }
                    _item =
                        RecordEntity(
                            id = _tmpId,
                            localDate = _tmpLocalDate,
                            atMillis = _tmpAtMillis,
                            offsetMinutes = _tmpOffsetMinutes,
                            updatedAtMillis = _tmpUpdatedAtMillis,
                            payloadType = _tmpPayloadType,
                            payloadJson = _tmpPayloadJson,
                            photoId = _tmpPhotoId,
                        )
                    _result.add(_item)
                }
                _result
            } finally {
                _stmt.close()
            }
        }
    }

    /**
     * Records of one date whose payloadType equals the literal 'stool'. The query has no ORDER BY,
     * so the order of the list is not fixed by this SQL, unlike recordsForDay.
     */
    override suspend fun stoolEpisodes(date: String): List<RecordEntity> {
        val _sql: String = "SELECT * FROM records WHERE localDate = ? AND payloadType = 'stool'"
        return performSuspending(db, true, false) { _connection ->
            val _stmt: SQLiteStatement = _connection.prepare(_sql)
            try {
                var _argIndex: Int = 1
                _stmt.bindText(_argIndex, date)
                val _columnIndexOfId: Int = getColumnIndexOrThrow(_stmt, "id")
                val _columnIndexOfLocalDate: Int = getColumnIndexOrThrow(_stmt, "localDate")
                val _columnIndexOfAtMillis: Int = getColumnIndexOrThrow(_stmt, "atMillis")
                val _columnIndexOfOffsetMinutes: Int = getColumnIndexOrThrow(_stmt, "offsetMinutes")
                val _columnIndexOfUpdatedAtMillis: Int = getColumnIndexOrThrow(_stmt, "updatedAtMillis")
                val _columnIndexOfPayloadType: Int = getColumnIndexOrThrow(_stmt, "payloadType")
                val _columnIndexOfPayloadJson: Int = getColumnIndexOrThrow(_stmt, "payloadJson")
                val _columnIndexOfPhotoId: Int = getColumnIndexOrThrow(_stmt, "photoId")
                val _result: MutableList<RecordEntity> = mutableListOf()
                while (_stmt.step()) {
                    val _item: RecordEntity
                    val _tmpId: String
                    _tmpId = _stmt.getText(_columnIndexOfId)
                    val _tmpLocalDate: String
                    _tmpLocalDate = _stmt.getText(_columnIndexOfLocalDate)
                    val _tmpAtMillis: Long
                    _tmpAtMillis = _stmt.getLong(_columnIndexOfAtMillis)
                    val _tmpOffsetMinutes: Int
                    _tmpOffsetMinutes = _stmt.getLong(_columnIndexOfOffsetMinutes).toInt()
                    val _tmpUpdatedAtMillis: Long
                    _tmpUpdatedAtMillis = _stmt.getLong(_columnIndexOfUpdatedAtMillis)
                    val _tmpPayloadType: String
                    _tmpPayloadType = _stmt.getText(_columnIndexOfPayloadType)
                    val _tmpPayloadJson: String
                    _tmpPayloadJson = _stmt.getText(_columnIndexOfPayloadJson)
                    val _tmpPhotoId: String?
                    if (_stmt.isNull(_columnIndexOfPhotoId)) {
                        _tmpPhotoId = null
                    } else {
                        _tmpPhotoId = _stmt.getText(_columnIndexOfPhotoId)
                    }
                    _item =
                        RecordEntity(
                            id = _tmpId,
                            localDate = _tmpLocalDate,
                            atMillis = _tmpAtMillis,
                            offsetMinutes = _tmpOffsetMinutes,
                            updatedAtMillis = _tmpUpdatedAtMillis,
                            payloadType = _tmpPayloadType,
                            payloadJson = _tmpPayloadJson,
                            photoId = _tmpPhotoId,
                        )
                    _result.add(_item)
                }
                _result
            } finally {
                _stmt.close()
            }
        }
    }

    /**
     * Looks up one photo row by id and returns null when it is missing. After clearPhotos this can
     * return null for a photoId that a record still holds.
     */
    override suspend fun photo(id: String): PhotoEntity? {
        val _sql: String = "SELECT * FROM photos WHERE id = ?"
        return performSuspending(db, true, false) { _connection ->
            val _stmt: SQLiteStatement = _connection.prepare(_sql)
            try {
                var _argIndex: Int = 1
                _stmt.bindText(_argIndex, id)
                val _columnIndexOfId: Int = getColumnIndexOrThrow(_stmt, "id")
                val _columnIndexOfRelativePath: Int = getColumnIndexOrThrow(_stmt, "relativePath")
                val _columnIndexOfSha256: Int = getColumnIndexOrThrow(_stmt, "sha256")
                val _result: PhotoEntity?
                if (_stmt.step()) {
                    val _tmpId: String
                    _tmpId = _stmt.getText(_columnIndexOfId)
                    val _tmpRelativePath: String
                    _tmpRelativePath = _stmt.getText(_columnIndexOfRelativePath)
                    val _tmpSha256: String
                    _tmpSha256 = _stmt.getText(_columnIndexOfSha256)
                    _result =
                        PhotoEntity(
                            id = _tmpId,
                            relativePath = _tmpRelativePath,
                            sha256 = _tmpSha256,
                        )
                } else {
                    _result = null
                }
                _result
            } finally {
                _stmt.close()
            }
        }
    }

    /**
     * Every days row, sorted by localDate as text. An empty table gives an empty list.
     */
    override suspend fun days(): List<DayEntity> {
        val _sql: String = "SELECT * FROM days ORDER BY localDate"
        return performSuspending(db, true, false) { _connection ->
            val _stmt: SQLiteStatement = _connection.prepare(_sql)
            try {
                val _columnIndexOfLocalDate: Int = getColumnIndexOrThrow(_stmt, "localDate")
                val _columnIndexOfNote: Int = getColumnIndexOrThrow(_stmt, "note")
                val _columnIndexOfNoStoolConfirmed: Int = getColumnIndexOrThrow(_stmt, "noStoolConfirmed")
                val _result: MutableList<DayEntity> = mutableListOf()
                while (_stmt.step()) {
                    val _item: DayEntity
                    val _tmpLocalDate: String
                    _tmpLocalDate = _stmt.getText(_columnIndexOfLocalDate)
                    val _tmpNote: String
                    _tmpNote = _stmt.getText(_columnIndexOfNote)
                    val _tmpNoStoolConfirmed: Boolean
                    val _tmp: Int
                    _tmp = _stmt.getLong(_columnIndexOfNoStoolConfirmed).toInt()
                    _tmpNoStoolConfirmed = _tmp != 0
                    _item =
                        DayEntity(
                            localDate = _tmpLocalDate,
                            note = _tmpNote,
                            noStoolConfirmed = _tmpNoStoolConfirmed,
                        )
                    _result.add(_item)
                }
                _result
            } finally {
                _stmt.close()
            }
        }
    }

    /**
     * Every record, sorted by localDate, then atMillis, then id. Within each date the order is the
     * same as recordsForDay gives.
     */
    override suspend fun records(): List<RecordEntity> {
        val _sql: String = "SELECT * FROM records ORDER BY localDate, atMillis, id"
        return performSuspending(db, true, false) { _connection ->
            val _stmt: SQLiteStatement = _connection.prepare(_sql)
            try {
                val _columnIndexOfId: Int = getColumnIndexOrThrow(_stmt, "id")
                val _columnIndexOfLocalDate: Int = getColumnIndexOrThrow(_stmt, "localDate")
                val _columnIndexOfAtMillis: Int = getColumnIndexOrThrow(_stmt, "atMillis")
                val _columnIndexOfOffsetMinutes: Int = getColumnIndexOrThrow(_stmt, "offsetMinutes")
                val _columnIndexOfUpdatedAtMillis: Int = getColumnIndexOrThrow(_stmt, "updatedAtMillis")
                val _columnIndexOfPayloadType: Int = getColumnIndexOrThrow(_stmt, "payloadType")
                val _columnIndexOfPayloadJson: Int = getColumnIndexOrThrow(_stmt, "payloadJson")
                val _columnIndexOfPhotoId: Int = getColumnIndexOrThrow(_stmt, "photoId")
                val _result: MutableList<RecordEntity> = mutableListOf()
                while (_stmt.step()) {
                    val _item: RecordEntity
                    val _tmpId: String
                    _tmpId = _stmt.getText(_columnIndexOfId)
                    val _tmpLocalDate: String
                    _tmpLocalDate = _stmt.getText(_columnIndexOfLocalDate)
                    val _tmpAtMillis: Long
                    _tmpAtMillis = _stmt.getLong(_columnIndexOfAtMillis)
                    val _tmpOffsetMinutes: Int
                    _tmpOffsetMinutes = _stmt.getLong(_columnIndexOfOffsetMinutes).toInt()
                    val _tmpUpdatedAtMillis: Long
                    _tmpUpdatedAtMillis = _stmt.getLong(_columnIndexOfUpdatedAtMillis)
                    val _tmpPayloadType: String
                    _tmpPayloadType = _stmt.getText(_columnIndexOfPayloadType)
                    val _tmpPayloadJson: String
                    _tmpPayloadJson = _stmt.getText(_columnIndexOfPayloadJson)
                    val _tmpPhotoId: String?
                    if (_stmt.isNull(_columnIndexOfPhotoId)) {
                        _tmpPhotoId = null
                    } else {
                        _tmpPhotoId = _stmt.getText(_columnIndexOfPhotoId)
                    }
                    _item =
                        RecordEntity(
                            id = _tmpId,
                            localDate = _tmpLocalDate,
                            atMillis = _tmpAtMillis,
                            offsetMinutes = _tmpOffsetMinutes,
                            updatedAtMillis = _tmpUpdatedAtMillis,
                            payloadType = _tmpPayloadType,
                            payloadJson = _tmpPayloadJson,
                            photoId = _tmpPhotoId,
                        )
                    _result.add(_item)
                }
                _result
            } finally {
                _stmt.close()
            }
        }
    }

    /**
     * Every photo row, sorted by id as text.
     */
    override suspend fun photos(): List<PhotoEntity> {
        val _sql: String = "SELECT * FROM photos ORDER BY id"
        return performSuspending(db, true, false) { _connection ->
            val _stmt: SQLiteStatement = _connection.prepare(_sql)
            try {
                val _columnIndexOfId: Int = getColumnIndexOrThrow(_stmt, "id")
                val _columnIndexOfRelativePath: Int = getColumnIndexOrThrow(_stmt, "relativePath")
                val _columnIndexOfSha256: Int = getColumnIndexOrThrow(_stmt, "sha256")
                val _result: MutableList<PhotoEntity> = mutableListOf()
                while (_stmt.step()) {
                    val _item: PhotoEntity
                    val _tmpId: String
                    _tmpId = _stmt.getText(_columnIndexOfId)
                    val _tmpRelativePath: String
                    _tmpRelativePath = _stmt.getText(_columnIndexOfRelativePath)
                    val _tmpSha256: String
                    _tmpSha256 = _stmt.getText(_columnIndexOfSha256)
                    _item =
                        PhotoEntity(
                            id = _tmpId,
                            relativePath = _tmpRelativePath,
                            sha256 = _tmpSha256,
                        )
                    _result.add(_item)
                }
                _result
            } finally {
                _stmt.close()
            }
        }
    }

    /**
     * Every daily item, sorted by rowid, SQLite's implicit row number. Archived items are included
     * too, with archivedFrom set, so filtering by date is left to the caller.
     */
    override suspend fun dailyItems(): List<DailyItemEntity> {
        val _sql: String = "SELECT * FROM daily_items ORDER BY rowid"
        return performSuspending(db, true, false) { _connection ->
            val _stmt: SQLiteStatement = _connection.prepare(_sql)
            try {
                val _columnIndexOfId: Int = getColumnIndexOrThrow(_stmt, "id")
                val _columnIndexOfTitle: Int = getColumnIndexOrThrow(_stmt, "title")
                val _columnIndexOfStartDate: Int = getColumnIndexOrThrow(_stmt, "startDate")
                val _columnIndexOfArchivedFrom: Int = getColumnIndexOrThrow(_stmt, "archivedFrom")
                val _columnIndexOfSchedulesJson: Int = getColumnIndexOrThrow(_stmt, "schedulesJson")
                val _result: MutableList<DailyItemEntity> = mutableListOf()
                while (_stmt.step()) {
                    val _item: DailyItemEntity
                    val _tmpId: String
                    _tmpId = _stmt.getText(_columnIndexOfId)
                    val _tmpTitle: String
                    _tmpTitle = _stmt.getText(_columnIndexOfTitle)
                    val _tmpStartDate: String
                    _tmpStartDate = _stmt.getText(_columnIndexOfStartDate)
                    val _tmpArchivedFrom: String?
                    if (_stmt.isNull(_columnIndexOfArchivedFrom)) {
                        _tmpArchivedFrom = null
                    } else {
                        _tmpArchivedFrom = _stmt.getText(_columnIndexOfArchivedFrom)
                    }
                    val _tmpSchedulesJson: String
                    _tmpSchedulesJson = _stmt.getText(_columnIndexOfSchedulesJson)
                    _item =
                        DailyItemEntity(
                            id = _tmpId,
                            title = _tmpTitle,
                            startDate = _tmpStartDate,
                            archivedFrom = _tmpArchivedFrom,
                            schedulesJson = _tmpSchedulesJson,
                        )
                    _result.add(_item)
                }
                _result
            } finally {
                _stmt.close()
            }
        }
    }

    /**
     * Looks up one daily item by id; it returns null when there is no such row, and an archived
     * item is still returned.
     */
    override suspend fun dailyItem(id: String): DailyItemEntity? {
        val _sql: String = "SELECT * FROM daily_items WHERE id = ?"
        return performSuspending(db, true, false) { _connection ->
            val _stmt: SQLiteStatement = _connection.prepare(_sql)
            try {
                var _argIndex: Int = 1
                _stmt.bindText(_argIndex, id)
                val _columnIndexOfId: Int = getColumnIndexOrThrow(_stmt, "id")
                val _columnIndexOfTitle: Int = getColumnIndexOrThrow(_stmt, "title")
                val _columnIndexOfStartDate: Int = getColumnIndexOrThrow(_stmt, "startDate")
                val _columnIndexOfArchivedFrom: Int = getColumnIndexOrThrow(_stmt, "archivedFrom")
                val _columnIndexOfSchedulesJson: Int = getColumnIndexOrThrow(_stmt, "schedulesJson")
                val _result: DailyItemEntity?
                if (_stmt.step()) {
                    val _tmpId: String
                    _tmpId = _stmt.getText(_columnIndexOfId)
                    val _tmpTitle: String
                    _tmpTitle = _stmt.getText(_columnIndexOfTitle)
                    val _tmpStartDate: String
                    _tmpStartDate = _stmt.getText(_columnIndexOfStartDate)
                    val _tmpArchivedFrom: String?
                    if (_stmt.isNull(_columnIndexOfArchivedFrom)) {
                        _tmpArchivedFrom = null
                    } else {
                        _tmpArchivedFrom = _stmt.getText(_columnIndexOfArchivedFrom)
                    }
                    val _tmpSchedulesJson: String
                    _tmpSchedulesJson = _stmt.getText(_columnIndexOfSchedulesJson)
                    _result =
                        DailyItemEntity(
                            id = _tmpId,
                            title = _tmpTitle,
                            startDate = _tmpStartDate,
                            archivedFrom = _tmpArchivedFrom,
                            schedulesJson = _tmpSchedulesJson,
                        )
                } else {
                    _result = null
                }
                _result
            } finally {
                _stmt.close()
            }
        }
    }

    /**
     * Every daily mark, sorted by localDate and then itemId.
     */
    override suspend fun dailyMarks(): List<DailyMarkEntity> {
        val _sql: String = "SELECT * FROM daily_marks ORDER BY localDate, itemId"
        return performSuspending(db, true, false) { _connection ->
            val _stmt: SQLiteStatement = _connection.prepare(_sql)
            try {
                val _columnIndexOfItemId: Int = getColumnIndexOrThrow(_stmt, "itemId")
                val _columnIndexOfLocalDate: Int = getColumnIndexOrThrow(_stmt, "localDate")
                val _columnIndexOfDone: Int = getColumnIndexOrThrow(_stmt, "done")
                val _columnIndexOfUpdatedAtMillis: Int = getColumnIndexOrThrow(_stmt, "updatedAtMillis")
                val _result: MutableList<DailyMarkEntity> = mutableListOf()
                while (_stmt.step()) {
                    val _item: DailyMarkEntity
                    val _tmpItemId: String
                    _tmpItemId = _stmt.getText(_columnIndexOfItemId)
                    val _tmpLocalDate: String
                    _tmpLocalDate = _stmt.getText(_columnIndexOfLocalDate)
                    val _tmpDone: Boolean
                    val _tmp: Int
                    _tmp = _stmt.getLong(_columnIndexOfDone).toInt()
                    // done is stored as an integer, and any nonzero value reads as true.
                    _tmpDone = _tmp != 0
                    val _tmpUpdatedAtMillis: Long
                    _tmpUpdatedAtMillis = _stmt.getLong(_columnIndexOfUpdatedAtMillis)
                    _item =
                        DailyMarkEntity(
                            itemId = _tmpItemId,
                            localDate = _tmpLocalDate,
                            done = _tmpDone,
                            updatedAtMillis = _tmpUpdatedAtMillis,
                        )
                    _result.add(_item)
                }
                _result
            } finally {
                _stmt.close()
            }
        }
    }

    /**
     * Marks for one date, sorted by itemId. Items with no mark on that date simply have no entry
     * in the list.
     */
    override suspend fun dailyMarksForDay(date: String): List<DailyMarkEntity> {
        val _sql: String = "SELECT * FROM daily_marks WHERE localDate = ? ORDER BY itemId"
        return performSuspending(db, true, false) { _connection ->
            val _stmt: SQLiteStatement = _connection.prepare(_sql)
            try {
                var _argIndex: Int = 1
                _stmt.bindText(_argIndex, date)
                val _columnIndexOfItemId: Int = getColumnIndexOrThrow(_stmt, "itemId")
                val _columnIndexOfLocalDate: Int = getColumnIndexOrThrow(_stmt, "localDate")
                val _columnIndexOfDone: Int = getColumnIndexOrThrow(_stmt, "done")
                val _columnIndexOfUpdatedAtMillis: Int = getColumnIndexOrThrow(_stmt, "updatedAtMillis")
                val _result: MutableList<DailyMarkEntity> = mutableListOf()
                while (_stmt.step()) {
                    val _item: DailyMarkEntity
                    val _tmpItemId: String
                    _tmpItemId = _stmt.getText(_columnIndexOfItemId)
                    val _tmpLocalDate: String
                    _tmpLocalDate = _stmt.getText(_columnIndexOfLocalDate)
                    val _tmpDone: Boolean
                    val _tmp: Int
                    _tmp = _stmt.getLong(_columnIndexOfDone).toInt()
                    _tmpDone = _tmp != 0
                    val _tmpUpdatedAtMillis: Long
                    _tmpUpdatedAtMillis = _stmt.getLong(_columnIndexOfUpdatedAtMillis)
                    _item =
                        DailyMarkEntity(
                            itemId = _tmpItemId,
                            localDate = _tmpLocalDate,
                            done = _tmpDone,
                            updatedAtMillis = _tmpUpdatedAtMillis,
                        )
                    _result.add(_item)
                }
                _result
            } finally {
                _stmt.close()
            }
        }
    }

    /**
     * Looks up the single mark for one item on one date and returns null when none was saved.
     */
    override suspend fun dailyMark(
        itemId: String,
        date: String,
    ): DailyMarkEntity? {
        val _sql: String = "SELECT * FROM daily_marks WHERE itemId = ? AND localDate = ?"
        return performSuspending(db, true, false) { _connection ->
            val _stmt: SQLiteStatement = _connection.prepare(_sql)
            try {
                var _argIndex: Int = 1
                _stmt.bindText(_argIndex, itemId)
                // The placeholders are numbered in the order they appear in the SQL, so itemId
                // goes to 1 and date to 2. Swapping them would silently match nothing.
                _argIndex = 2
                _stmt.bindText(_argIndex, date)
                val _columnIndexOfItemId: Int = getColumnIndexOrThrow(_stmt, "itemId")
                val _columnIndexOfLocalDate: Int = getColumnIndexOrThrow(_stmt, "localDate")
                val _columnIndexOfDone: Int = getColumnIndexOrThrow(_stmt, "done")
                val _columnIndexOfUpdatedAtMillis: Int = getColumnIndexOrThrow(_stmt, "updatedAtMillis")
                val _result: DailyMarkEntity?
                if (_stmt.step()) {
                    val _tmpItemId: String
                    _tmpItemId = _stmt.getText(_columnIndexOfItemId)
                    val _tmpLocalDate: String
                    _tmpLocalDate = _stmt.getText(_columnIndexOfLocalDate)
                    val _tmpDone: Boolean
                    val _tmp: Int
                    _tmp = _stmt.getLong(_columnIndexOfDone).toInt()
                    _tmpDone = _tmp != 0
                    val _tmpUpdatedAtMillis: Long
                    _tmpUpdatedAtMillis = _stmt.getLong(_columnIndexOfUpdatedAtMillis)
                    _result =
                        DailyMarkEntity(
                            itemId = _tmpItemId,
                            localDate = _tmpLocalDate,
                            done = _tmpDone,
                            updatedAtMillis = _tmpUpdatedAtMillis,
                        )
                } else {
                    _result = null
                }
                _result
            } finally {
                _stmt.close()
            }
        }
    }

    /**
     * Saved meals sorted newest first by savedAtMillis, with ties broken by ascending id. For
     * example, meals saved at 200 and 100 come back as 200 first, then 100.
     */
    override suspend fun savedMeals(): List<SavedMealEntity> {
        val _sql: String = "SELECT * FROM saved_meals ORDER BY savedAtMillis DESC, id"
        return performSuspending(db, true, false) { _connection ->
            val _stmt: SQLiteStatement = _connection.prepare(_sql)
            try {
                val _columnIndexOfId: Int = getColumnIndexOrThrow(_stmt, "id")
                val _columnIndexOfTitle: Int = getColumnIndexOrThrow(_stmt, "title")
                val _columnIndexOfMealJson: Int = getColumnIndexOrThrow(_stmt, "mealJson")
                val _columnIndexOfSavedAtMillis: Int = getColumnIndexOrThrow(_stmt, "savedAtMillis")
                val _result: MutableList<SavedMealEntity> = mutableListOf()
                while (_stmt.step()) {
                    val _item: SavedMealEntity
                    val _tmpId: String
                    _tmpId = _stmt.getText(_columnIndexOfId)
                    val _tmpTitle: String
                    _tmpTitle = _stmt.getText(_columnIndexOfTitle)
                    val _tmpMealJson: String
                    _tmpMealJson = _stmt.getText(_columnIndexOfMealJson)
                    val _tmpSavedAtMillis: Long
                    _tmpSavedAtMillis = _stmt.getLong(_columnIndexOfSavedAtMillis)
                    _item =
                        SavedMealEntity(
                            id = _tmpId,
                            title = _tmpTitle,
                            mealJson = _tmpMealJson,
                            savedAtMillis = _tmpSavedAtMillis,
                        )
                    _result.add(_item)
                }
                _result
            } finally {
                _stmt.close()
            }
        }
    }

    /**
     * Looks up one saved meal by id and returns null when it is missing.
     */
    override suspend fun savedMeal(id: String): SavedMealEntity? {
        val _sql: String = "SELECT * FROM saved_meals WHERE id = ?"
        return performSuspending(db, true, false) { _connection ->
            val _stmt: SQLiteStatement = _connection.prepare(_sql)
            try {
                var _argIndex: Int = 1
                _stmt.bindText(_argIndex, id)
                val _columnIndexOfId: Int = getColumnIndexOrThrow(_stmt, "id")
                val _columnIndexOfTitle: Int = getColumnIndexOrThrow(_stmt, "title")
                val _columnIndexOfMealJson: Int = getColumnIndexOrThrow(_stmt, "mealJson")
                val _columnIndexOfSavedAtMillis: Int = getColumnIndexOrThrow(_stmt, "savedAtMillis")
                val _result: SavedMealEntity?
                if (_stmt.step()) {
                    val _tmpId: String
                    _tmpId = _stmt.getText(_columnIndexOfId)
                    val _tmpTitle: String
                    _tmpTitle = _stmt.getText(_columnIndexOfTitle)
                    val _tmpMealJson: String
                    _tmpMealJson = _stmt.getText(_columnIndexOfMealJson)
                    val _tmpSavedAtMillis: Long
                    _tmpSavedAtMillis = _stmt.getLong(_columnIndexOfSavedAtMillis)
                    _result =
                        SavedMealEntity(
                            id = _tmpId,
                            title = _tmpTitle,
                            mealJson = _tmpMealJson,
                            savedAtMillis = _tmpSavedAtMillis,
                        )
                } else {
                    _result = null
                }
                _result
            } finally {
                _stmt.close()
            }
        }
    }

    /**
     * Emits all goal revisions whenever nutrition_goals changes. The second argument, false, skips
     * the transaction because only one table is read. The ORDER BY is the same as in
     * nutritionGoals, so both return the same sequence.
     */
    override fun observeNutritionGoals(): Flow<List<NutritionGoalEntity>> {
        // Sorted by effectiveFrom as text, then by createdAtMillis, then by id. Among revisions
        // with the same effectiveFrom, the one created later comes later; for example,
        // createdAtMillis 5 comes after 3.
        val _sql: String = "SELECT * FROM nutrition_goals ORDER BY effectiveFrom, createdAtMillis, id"
        return createFlow(
            db,
            false,
            arrayOf("nutrition_goals"),
        ) { _connection ->
            val _stmt: SQLiteStatement = _connection.prepare(_sql)
            try {
                val _columnIndexOfId: Int = getColumnIndexOrThrow(_stmt, "id")
                val _columnIndexOfEffectiveFrom: Int = getColumnIndexOrThrow(_stmt, "effectiveFrom")
                val _columnIndexOfCreatedAtMillis: Int = getColumnIndexOrThrow(_stmt, "createdAtMillis")
                val _columnIndexOfRevisionJson: Int = getColumnIndexOrThrow(_stmt, "revisionJson")
                val _result: MutableList<NutritionGoalEntity> = mutableListOf()
                while (_stmt.step()) {
                    val _item: NutritionGoalEntity
                    val _tmpId: String
                    _tmpId = _stmt.getText(_columnIndexOfId)
                    val _tmpEffectiveFrom: String
                    _tmpEffectiveFrom = _stmt.getText(_columnIndexOfEffectiveFrom)
                    val _tmpCreatedAtMillis: Long
                    _tmpCreatedAtMillis = _stmt.getLong(_columnIndexOfCreatedAtMillis)
                    val _tmpRevisionJson: String
                    _tmpRevisionJson = _stmt.getText(_columnIndexOfRevisionJson)
                    _item =
                        NutritionGoalEntity(
                            id = _tmpId,
                            effectiveFrom = _tmpEffectiveFrom,
                            createdAtMillis = _tmpCreatedAtMillis,
                            revisionJson = _tmpRevisionJson,
                        )
                    _result.add(_item)
                }
                _result
            } finally {
                _stmt.close()
            }
        }
    }

    /**
     * One-shot version of observeNutritionGoals, with the same SQL and the same ordering; if
     * either query is changed, the other has to change with it.
     */
    override suspend fun nutritionGoals(): List<NutritionGoalEntity> {
        val _sql: String = "SELECT * FROM nutrition_goals ORDER BY effectiveFrom, createdAtMillis, id"
        return performSuspending(db, true, false) { _connection ->
            val _stmt: SQLiteStatement = _connection.prepare(_sql)
            try {
                val _columnIndexOfId: Int = getColumnIndexOrThrow(_stmt, "id")
                val _columnIndexOfEffectiveFrom: Int = getColumnIndexOrThrow(_stmt, "effectiveFrom")
                val _columnIndexOfCreatedAtMillis: Int = getColumnIndexOrThrow(_stmt, "createdAtMillis")
                val _columnIndexOfRevisionJson: Int = getColumnIndexOrThrow(_stmt, "revisionJson")
                val _result: MutableList<NutritionGoalEntity> = mutableListOf()
                while (_stmt.step()) {
                    val _item: NutritionGoalEntity
                    val _tmpId: String
                    _tmpId = _stmt.getText(_columnIndexOfId)
                    val _tmpEffectiveFrom: String
                    _tmpEffectiveFrom = _stmt.getText(_columnIndexOfEffectiveFrom)
                    val _tmpCreatedAtMillis: Long
                    _tmpCreatedAtMillis = _stmt.getLong(_columnIndexOfCreatedAtMillis)
                    val _tmpRevisionJson: String
                    _tmpRevisionJson = _stmt.getText(_columnIndexOfRevisionJson)
                    _item =
                        NutritionGoalEntity(
                            id = _tmpId,
                            effectiveFrom = _tmpEffectiveFrom,
                            createdAtMillis = _tmpCreatedAtMillis,
                            revisionJson = _tmpRevisionJson,
                        )
                    _result.add(_item)
                }
                _result
            } finally {
                _stmt.close()
            }
        }
    }

    /**
     * Looks up one goal revision by id and returns null when it is missing.
     */
    override suspend fun nutritionGoal(id: String): NutritionGoalEntity? {
        val _sql: String = "SELECT * FROM nutrition_goals WHERE id = ?"
        return performSuspending(db, true, false) { _connection ->
            val _stmt: SQLiteStatement = _connection.prepare(_sql)
            try {
                var _argIndex: Int = 1
                _stmt.bindText(_argIndex, id)
                val _columnIndexOfId: Int = getColumnIndexOrThrow(_stmt, "id")
                val _columnIndexOfEffectiveFrom: Int = getColumnIndexOrThrow(_stmt, "effectiveFrom")
                val _columnIndexOfCreatedAtMillis: Int = getColumnIndexOrThrow(_stmt, "createdAtMillis")
                val _columnIndexOfRevisionJson: Int = getColumnIndexOrThrow(_stmt, "revisionJson")
                val _result: NutritionGoalEntity?
                if (_stmt.step()) {
                    val _tmpId: String
                    _tmpId = _stmt.getText(_columnIndexOfId)
                    val _tmpEffectiveFrom: String
                    _tmpEffectiveFrom = _stmt.getText(_columnIndexOfEffectiveFrom)
                    val _tmpCreatedAtMillis: Long
                    _tmpCreatedAtMillis = _stmt.getLong(_columnIndexOfCreatedAtMillis)
                    val _tmpRevisionJson: String
                    _tmpRevisionJson = _stmt.getText(_columnIndexOfRevisionJson)
                    _result =
                        NutritionGoalEntity(
                            id = _tmpId,
                            effectiveFrom = _tmpEffectiveFrom,
                            createdAtMillis = _tmpCreatedAtMillis,
                            revisionJson = _tmpRevisionJson,
                        )
                } else {
                    _result = null
                }
                _result
            } finally {
                _stmt.close()
            }
        }
    }

    /**
     * Deletes a saved meal by id in a write transaction. An unknown id deletes nothing and raises
     * no error.
     */
    override suspend fun deleteSavedMeal(id: String) {
        val _sql: String = "DELETE FROM saved_meals WHERE id = ?"
        performSuspending(db, false, true) { _connection ->
            val _stmt: SQLiteStatement = _connection.prepare(_sql)
            try {
                var _argIndex: Int = 1
                _stmt.bindText(_argIndex, id)
                // A DELETE returns no rows, so one step runs it to completion; no result is read.
                _stmt.step()
            } finally {
                _stmt.close()
            }
        }
    }

    /**
     * Empties saved_meals in one statement inside a write transaction.
     */
    override suspend fun clearSavedMeals() {
        val _sql: String = "DELETE FROM saved_meals"
        performSuspending(db, false, true) { _connection ->
            val _stmt: SQLiteStatement = _connection.prepare(_sql)
            try {
                _stmt.step()
            } finally {
                _stmt.close()
            }
        }
    }

    /**
     * Empties nutrition_goals. That is the only way in this class to remove a revision, and
     * observeNutritionGoals then emits an empty list.
     */
    override suspend fun clearNutritionGoals() {
        val _sql: String = "DELETE FROM nutrition_goals"
        performSuspending(db, false, true) { _connection ->
            val _stmt: SQLiteStatement = _connection.prepare(_sql)
            try {
                _stmt.step()
            } finally {
                _stmt.close()
            }
        }
    }

    /**
     * Replaces the whole schedulesJson text of one item. An unknown itemId updates no row and
     * raises no error.
     */
    override suspend fun setDailyItemSchedule(
        itemId: String,
        schedulesJson: String,
    ) {
        val _sql: String = "UPDATE daily_items SET schedulesJson = ? WHERE id = ?"
        performSuspending(db, false, true) { _connection ->
            val _stmt: SQLiteStatement = _connection.prepare(_sql)
            try {
                var _argIndex: Int = 1
                // schedulesJson is the first ? in the SQL, so it takes position 1, and the id in
                // the WHERE clause takes position 2.
                _stmt.bindText(_argIndex, schedulesJson)
                _argIndex = 2
                _stmt.bindText(_argIndex, itemId)
                _stmt.step()
            } finally {
                _stmt.close()
            }
        }
    }

    /**
     * Sets archivedFrom on one item and leaves the row in place, so dailyItems and dailyItem still
     * return it. This statement only writes a non-null date.
     */
    override suspend fun archiveDailyItem(
        itemId: String,
        fromDate: String,
    ) {
        val _sql: String = "UPDATE daily_items SET archivedFrom = ? WHERE id = ?"
        performSuspending(db, false, true) { _connection ->
            val _stmt: SQLiteStatement = _connection.prepare(_sql)
            try {
                var _argIndex: Int = 1
                _stmt.bindText(_argIndex, fromDate)
                _argIndex = 2
                _stmt.bindText(_argIndex, itemId)
                _stmt.step()
            } finally {
                _stmt.close()
            }
        }
    }

    /**
     * Deletes one record by id. Its photos row is left alone; once no other record points to it,
     * deleteUnusedPhoto can remove it.
     */
    override suspend fun deleteRecord(id: String) {
        val _sql: String = "DELETE FROM records WHERE id = ?"
        performSuspending(db, false, true) { _connection ->
            val _stmt: SQLiteStatement = _connection.prepare(_sql)
            try {
                var _argIndex: Int = 1
                _stmt.bindText(_argIndex, id)
                _stmt.step()
            } finally {
                _stmt.close()
            }
        }
    }

    /**
     * Empties records. Photos are untouched, so afterwards every photo counts as unused for
     * deleteUnusedPhoto.
     */
    override suspend fun clearRecords() {
        val _sql: String = "DELETE FROM records"
        performSuspending(db, false, true) { _connection ->
            val _stmt: SQLiteStatement = _connection.prepare(_sql)
            try {
                _stmt.step()
            } finally {
                _stmt.close()
            }
        }
    }

    /**
     * Empties daily_marks; the daily items themselves remain.
     */
    override suspend fun clearDailyMarks() {
        val _sql: String = "DELETE FROM daily_marks"
        performSuspending(db, false, true) { _connection ->
            val _stmt: SQLiteStatement = _connection.prepare(_sql)
            try {
                _stmt.step()
            } finally {
                _stmt.close()
            }
        }
    }

    /**
     * Empties daily_items. Marks in daily_marks are not deleted by this statement.
     */
    override suspend fun clearDailyItems() {
        val _sql: String = "DELETE FROM daily_items"
        performSuspending(db, false, true) { _connection ->
            val _stmt: SQLiteStatement = _connection.prepare(_sql)
            try {
                _stmt.step()
            } finally {
                _stmt.close()
            }
        }
    }

    /**
     * Empties days. Records and marks are not deleted, so their dates still appear in
     * observeRecordedDates, while observeDay emits null for every date.
     */
    override suspend fun clearDays() {
        val _sql: String = "DELETE FROM days"
        performSuspending(db, false, true) { _connection ->
            val _stmt: SQLiteStatement = _connection.prepare(_sql)
            try {
                _stmt.step()
            } finally {
                _stmt.close()
            }
        }
    }

    /**
     * Deletes one photo row only when no record refers to it, and returns how many rows were
     * deleted.
     */
    override suspend fun deleteUnusedPhoto(id: String): Int {
        // The subquery drops NULL photoIds on purpose. In SQL, x NOT IN a list that contains NULL
        // is never true, so a single record without a photo would otherwise stop every delete.
        val _sql: String =
            "DELETE FROM photos WHERE id = ? AND id NOT IN (SELECT photoId FROM records WHERE photoId IS NOT NULL)"
        return performSuspending(db, false, true) { _connection ->
            val _stmt: SQLiteStatement = _connection.prepare(_sql)
            try {
                var _argIndex: Int = 1
                _stmt.bindText(_argIndex, id)
                _stmt.step()
                // getTotalChangedRows runs on the same connection, right after the DELETE and
                // inside the same transaction, so it reports this statement's effect. The result
                // is 1 when the photo was removed and 0 when it was missing or still referenced.
                getTotalChangedRows(_connection)
            } finally {
                _stmt.close()
            }
        }
    }

    /**
     * Like deleteUnusedPhoto, but the row must also still have the given relativePath and sha256.
     * If savePhoto has replaced those values since the caller read them, nothing is deleted and
     * the method returns 0.
     */
    override suspend fun deleteUnusedPhotoMatching(
        id: String,
        relativePath: String,
        sha256: String,
    ): Int {
        val _sql: String =
            "DELETE FROM photos WHERE id = ? AND relativePath = ? AND sha256 = ? AND id NOT IN (SELECT photoId FROM records WHERE photoId IS NOT NULL)"
        return performSuspending(db, false, true) { _connection ->
            val _stmt: SQLiteStatement = _connection.prepare(_sql)
            try {
                var _argIndex: Int = 1
                // The three values fill the placeholders from left to right: id, relativePath,
                // then sha256.
                _stmt.bindText(_argIndex, id)
                _argIndex = 2
                _stmt.bindText(_argIndex, relativePath)
                _argIndex = 3
                _stmt.bindText(_argIndex, sha256)
                _stmt.step()
                // Returns the change count of the DELETE just run: 1 when id, path and hash all
                // matched and the photo was unused, and 0 otherwise.
                getTotalChangedRows(_connection)
            } finally {
                _stmt.close()
            }
        }
    }

    /**
     * Empties photos without touching records. Records keep their photoId values, which photo()
     * then no longer finds.
     */
    override suspend fun clearPhotos() {
        val _sql: String = "DELETE FROM photos"
        performSuspending(db, false, true) { _connection ->
            val _stmt: SQLiteStatement = _connection.prepare(_sql)
            try {
                _stmt.step()
            } finally {
                _stmt.close()
            }
        }
    }

    /**
     * Fills each list in _map with the records whose localDate equals that list's key. The lists
     * are filled in place, which is why observeDay can read them from the map afterwards.
     */
    private fun fetchRecordsMap(
        _connection: SQLiteConnection,
        _map: ArrayMap<String, MutableList<RecordEntity>>,
    ) {
        val _keySet: Set<String> = _map.keys
        // With no keys there is nothing to look up, and an empty IN () list would not be valid
        // SQL, so the method returns before building a statement.
        if (_keySet.isEmpty()) {
            return
        }
        // Too many keys for one statement's bind parameters: fetch in chunks.
        if (_map.size > 999) {
            // Each chunk comes back into this method with a smaller map, and those calls then take
            // the single-statement path below.
            recursiveFetchArrayMap(_map, true) { _tmpMap ->
                fetchRecordsMap(_connection, _tmpMap)
            }
            return
        }
        val _stringBuilder: StringBuilder = StringBuilder()
        // The columns are named explicitly in a fixed order, which is what makes the fixed getText
        // and getLong indexes 0 to 7 below valid.
        _stringBuilder.append("SELECT `id`,`localDate`,`atMillis`,`offsetMinutes`,`updatedAtMillis`,`payloadType`,`payloadJson`,`photoId` FROM `records` WHERE `localDate` IN (")
        val _inputSize: Int = _keySet.size
        // One placeholder per key; for example, three dates give IN (?,?,?).
        appendPlaceholders(_stringBuilder, _inputSize)
        _stringBuilder.append(")")
        val _sql: String = _stringBuilder.toString()
        val _stmt: SQLiteStatement = _connection.prepare(_sql)
        var _argIndex: Int = 1
        // Keys are bound in the order the key set yields them. Order does not matter for IN; only
        // the count has to match the placeholders.
        for (_item: String in _keySet) {
            _stmt.bindText(_argIndex, _item)
            _argIndex++
        }
        try {
            // The key column is looked up by name. If it were missing, the method returns with
            // every list left empty, and the finally block still closes the statement.
            val _itemKeyIndex: Int = getColumnIndex(_stmt, "localDate")
            if (_itemKeyIndex == -1) {
                return
            }
            // The query has no ORDER BY, so records are added to each list in whatever order
            // SQLite returns them.
            while (_stmt.step()) {
                val _tmpKey: String
                _tmpKey = _stmt.getText(_itemKeyIndex)
                val _tmpRelation: MutableList<RecordEntity>? = _map[_tmpKey]
                // Rows are only added for keys the map holds. Given the IN filter every row should
                // match, and the check guards the add.
                if (_tmpRelation != null) {
                    val _item_1: RecordEntity
                    val _tmpId: String
                    _tmpId = _stmt.getText(0)
                    val _tmpLocalDate: String
                    _tmpLocalDate = _stmt.getText(1)
                    val _tmpAtMillis: Long
                    _tmpAtMillis = _stmt.getLong(2)
                    val _tmpOffsetMinutes: Int
                    _tmpOffsetMinutes = _stmt.getLong(3).toInt()
                    val _tmpUpdatedAtMillis: Long
                    _tmpUpdatedAtMillis = _stmt.getLong(4)
                    val _tmpPayloadType: String
                    _tmpPayloadType = _stmt.getText(5)
                    val _tmpPayloadJson: String
                    _tmpPayloadJson = _stmt.getText(6)
                    val _tmpPhotoId: String?
                    if (_stmt.isNull(7)) {
                        _tmpPhotoId = null
                    } else {
                        _tmpPhotoId = _stmt.getText(7)
                    }
                    _item_1 =
                        RecordEntity(
                            id = _tmpId,
                            localDate = _tmpLocalDate,
                            atMillis = _tmpAtMillis,
                            offsetMinutes = _tmpOffsetMinutes,
                            updatedAtMillis = _tmpUpdatedAtMillis,
                            payloadType = _tmpPayloadType,
                            payloadJson = _tmpPayloadJson,
                            photoId = _tmpPhotoId,
                        )
                    _tmpRelation.add(_item_1)
                }
            }
        } finally {
            _stmt.close()
        }
    }

    /**
     * requiredConverters is empty because every column used here is bound and read directly as
     * text, a 64-bit integer, or a 0/1 flag, with no type converter involved.
     */
    public companion object {
        public val requiredConverters: List<KClass<*>>
            get() = emptyList()
    }
}
