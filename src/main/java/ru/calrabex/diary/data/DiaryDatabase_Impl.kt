/*
 * Implements the diary's Room database over seven tables (days, records, photos, daily_items,
 * daily_marks, saved_meals and nutrition_goals), with one DAO created lazily. Room gets the open
 * delegate from createOpenDelegate and uses it to build the schema on a fresh file, check an
 * existing file against the expected layout, and prepare each opened connection. On open, the
 * delegate turns on foreign keys and attaches the connection to the invalidation tracker. The
 * table names are repeated in the create, drop, validate, tracker and clear code, so adding or
 * renaming a table means changing every one of those lists.
 */
package ru.calrabex.diary.data

import androidx.room.InvalidationTracker
import androidx.room.RoomOpenDelegate
import androidx.room.migration.AutoMigrationSpec
import androidx.room.migration.Migration
import androidx.room.util.TableInfo
import androidx.room.util.dropFtsSyncTriggers
import androidx.sqlite.execSQL
import androidx.sqlite.SQLiteConnection
import kotlin.reflect.KClass

@Suppress("UNCHECKED_CAST", "DEPRECATION")
public class DiaryDatabase_Impl : DiaryDatabase() {
  /**
   * Backed by Kotlin's default synchronized lazy, so every diaryDao() call on this database gets
   * the same DaoImpl instance, built on the first call even when several threads call at once.
   */
  private val _diaryDao: Lazy<DiaryDao> = lazy {
    DiaryDao_Impl(this)
  }

  protected override fun createOpenDelegate(): RoomOpenDelegate {
    // The schema version is 4. The first hash must be the same string that createAllTables writes
    // into room_master_table. Room compares the stored hash with this one to detect a schema that
    // changed without a version bump.
    val _openDelegate: RoomOpenDelegate = object : RoomOpenDelegate(4,
        "d21f17aa23dfc018674102b10734a6a3", "b30312fe1cb32c65f91f41fe44e20e11") {
      public override fun createAllTables(connection: SQLiteConnection) {
        // days is the parent table for records and daily_marks. Its text localDate key is what
        // both children reference.
        connection.execSQL("CREATE TABLE IF NOT EXISTS `days` (`localDate` TEXT NOT NULL, `note` TEXT NOT NULL, `noStoolConfirmed` INTEGER NOT NULL, PRIMARY KEY(`localDate`))")
        // The photoId foreign key points at photos, which is created later; SQLite checks foreign
        // keys on writes, not on CREATE, so this order is accepted. Deleting a day cascades to its
        // records. A photo cannot be deleted while any record still points at it. A null photoId
        // means the record has no photo.
        connection.execSQL("CREATE TABLE IF NOT EXISTS `records` (`id` TEXT NOT NULL, `localDate` TEXT NOT NULL, `atMillis` INTEGER NOT NULL, `offsetMinutes` INTEGER NOT NULL, `updatedAtMillis` INTEGER NOT NULL, `payloadType` TEXT NOT NULL, `payloadJson` TEXT NOT NULL, `photoId` TEXT, PRIMARY KEY(`id`), FOREIGN KEY(`localDate`) REFERENCES `days`(`localDate`) ON UPDATE NO ACTION ON DELETE CASCADE , FOREIGN KEY(`photoId`) REFERENCES `photos`(`id`) ON UPDATE NO ACTION ON DELETE RESTRICT )")
        // These indexes cover the two foreign-key child columns, so cascade and restrict checks on
        // days or photos deletes can look up matching records without scanning the whole table.
        connection.execSQL("CREATE INDEX IF NOT EXISTS `index_records_localDate` ON `records` (`localDate`)")
        connection.execSQL("CREATE INDEX IF NOT EXISTS `index_records_photoId` ON `records` (`photoId`)")
        connection.execSQL("CREATE TABLE IF NOT EXISTS `photos` (`id` TEXT NOT NULL, `relativePath` TEXT NOT NULL, `sha256` TEXT NOT NULL, PRIMARY KEY(`id`))")
        connection.execSQL("CREATE TABLE IF NOT EXISTS `daily_items` (`id` TEXT NOT NULL, `title` TEXT NOT NULL, `startDate` TEXT NOT NULL, `archivedFrom` TEXT, `schedulesJson` TEXT NOT NULL DEFAULT '[]', PRIMARY KEY(`id`))")
        // The composite key allows at most one mark per item per day. Deleting a daily item is
        // refused while marks refer to it. Deleting a day removes that day's marks.
        connection.execSQL("CREATE TABLE IF NOT EXISTS `daily_marks` (`itemId` TEXT NOT NULL, `localDate` TEXT NOT NULL, `done` INTEGER NOT NULL, `updatedAtMillis` INTEGER NOT NULL, PRIMARY KEY(`itemId`, `localDate`), FOREIGN KEY(`itemId`) REFERENCES `daily_items`(`id`) ON UPDATE NO ACTION ON DELETE RESTRICT , FOREIGN KEY(`localDate`) REFERENCES `days`(`localDate`) ON UPDATE NO ACTION ON DELETE CASCADE )")
        // Only localDate needs its own index here: itemId is the leading column of the primary
        // key, so its automatic index already serves lookups by itemId.
        connection.execSQL("CREATE INDEX IF NOT EXISTS `index_daily_marks_localDate` ON `daily_marks` (`localDate`)")
        connection.execSQL("CREATE TABLE IF NOT EXISTS `saved_meals` (`id` TEXT NOT NULL, `title` TEXT NOT NULL, `mealJson` TEXT NOT NULL, `savedAtMillis` INTEGER NOT NULL, PRIMARY KEY(`id`))")
        connection.execSQL("CREATE TABLE IF NOT EXISTS `nutrition_goals` (`id` TEXT NOT NULL, `effectiveFrom` TEXT NOT NULL, `createdAtMillis` INTEGER NOT NULL, `revisionJson` TEXT NOT NULL, PRIMARY KEY(`id`))")
        // Indexes effectiveFrom so queries that select goals by their start date avoid a full
        // scan.
        connection.execSQL("CREATE INDEX IF NOT EXISTS `index_nutrition_goals_effectiveFrom` ON `nutrition_goals` (`effectiveFrom`)")
        connection.execSQL("CREATE TABLE IF NOT EXISTS room_master_table (id INTEGER PRIMARY KEY,identity_hash TEXT)")
        // Id 42 is a fixed single-row key, so INSERT OR REPLACE always overwrites the one row and
        // never adds a second.
        connection.execSQL("INSERT OR REPLACE INTO room_master_table (id,identity_hash) VALUES(42, 'd21f17aa23dfc018674102b10734a6a3')")
      }

      // Drops only the seven data tables. Their indexes go with them, and room_master_table is
      // kept; createAllTables overwrites its hash row anyway.
      public override fun dropAllTables(connection: SQLiteConnection) {
        connection.execSQL("DROP TABLE IF EXISTS `days`")
        connection.execSQL("DROP TABLE IF EXISTS `records`")
        connection.execSQL("DROP TABLE IF EXISTS `photos`")
        connection.execSQL("DROP TABLE IF EXISTS `daily_items`")
        connection.execSQL("DROP TABLE IF EXISTS `daily_marks`")
        connection.execSQL("DROP TABLE IF EXISTS `saved_meals`")
        connection.execSQL("DROP TABLE IF EXISTS `nutrition_goals`")
      }

      public override fun onOpen(connection: SQLiteConnection) {
        connection.execSQL("PRAGMA foreign_keys = ON")
        // Attaches this connection to the tracker built in createInvalidationTracker, so writes to
        // the listed tables can be detected.
        internalInitInvalidationTracker(connection)
      }

      public override fun onPreMigrate(connection: SQLiteConnection): Unit = dropFtsSyncTriggers(connection)

      // Checks the tables one by one in a fixed order: for each, it builds the expected TableInfo,
      // reads the actual one from the connection and compares them. It returns at the first
      // mismatch, so only one broken table is reported per open. The message holds the entity name
      // plus the expected and found descriptions.
      public override fun onValidateSchema(connection: SQLiteConnection): RoomOpenDelegate.ValidationResult {
        val _columnsDays: MutableMap<String, TableInfo.Column> = mutableMapOf()
        // Column arguments are name, type affinity, not-null, position in the primary key
        // (1-based, 0 for non-key columns), default value and origin. localDate is position 1, the
        // sole key column of days.
        _columnsDays.put("localDate", TableInfo.Column("localDate", "TEXT", true, 1, null, TableInfo.CREATED_FROM_ENTITY))
        _columnsDays.put("note", TableInfo.Column("note", "TEXT", true, 0, null, TableInfo.CREATED_FROM_ENTITY))
        _columnsDays.put("noStoolConfirmed", TableInfo.Column("noStoolConfirmed", "INTEGER", true, 0, null, TableInfo.CREATED_FROM_ENTITY))
        val _foreignKeysDays: MutableSet<TableInfo.ForeignKey> = mutableSetOf()
        val _indicesDays: MutableSet<TableInfo.Index> = mutableSetOf()
        // days declares no foreign keys or indexes of its own. It is only referenced by other
        // tables.
        val _infoDays: TableInfo = TableInfo("days", _columnsDays, _foreignKeysDays, _indicesDays)
        val _existingDays: TableInfo = TableInfo.read(connection, "days")
        // A difference such as note becoming nullable, or the key moving to another column, makes
        // the TableInfo objects unequal and ends validation here with a failure.
        if (!_infoDays.equals(_existingDays)) {
          return RoomOpenDelegate.ValidationResult(false, """
              |days(ru.calrabex.diary.data.DayEntity).
              | Expected:
              |""".trimMargin() + _infoDays + """
              |
              | Found:
              |""".trimMargin() + _existingDays)
        }
        val _columnsRecords: MutableMap<String, TableInfo.Column> = mutableMapOf()
        _columnsRecords.put("id", TableInfo.Column("id", "TEXT", true, 1, null, TableInfo.CREATED_FROM_ENTITY))
        _columnsRecords.put("localDate", TableInfo.Column("localDate", "TEXT", true, 0, null, TableInfo.CREATED_FROM_ENTITY))
        _columnsRecords.put("atMillis", TableInfo.Column("atMillis", "INTEGER", true, 0, null, TableInfo.CREATED_FROM_ENTITY))
        _columnsRecords.put("offsetMinutes", TableInfo.Column("offsetMinutes", "INTEGER", true, 0, null, TableInfo.CREATED_FROM_ENTITY))
        _columnsRecords.put("updatedAtMillis", TableInfo.Column("updatedAtMillis", "INTEGER", true, 0, null, TableInfo.CREATED_FROM_ENTITY))
        _columnsRecords.put("payloadType", TableInfo.Column("payloadType", "TEXT", true, 0, null, TableInfo.CREATED_FROM_ENTITY))
        _columnsRecords.put("payloadJson", TableInfo.Column("payloadJson", "TEXT", true, 0, null, TableInfo.CREATED_FROM_ENTITY))
        _columnsRecords.put("photoId", TableInfo.Column("photoId", "TEXT", false, 0, null, TableInfo.CREATED_FROM_ENTITY))
        val _foreignKeysRecords: MutableSet<TableInfo.ForeignKey> = mutableSetOf()
        _foreignKeysRecords.add(TableInfo.ForeignKey("days", "CASCADE", "NO ACTION", listOf("localDate"), listOf("localDate")))
        _foreignKeysRecords.add(TableInfo.ForeignKey("photos", "RESTRICT", "NO ACTION", listOf("photoId"), listOf("id")))
        val _indicesRecords: MutableSet<TableInfo.Index> = mutableSetOf()
        _indicesRecords.add(TableInfo.Index("index_records_localDate", false, listOf("localDate"), listOf("ASC")))
        _indicesRecords.add(TableInfo.Index("index_records_photoId", false, listOf("photoId"), listOf("ASC")))
        val _infoRecords: TableInfo = TableInfo("records", _columnsRecords, _foreignKeysRecords, _indicesRecords)
        val _existingRecords: TableInfo = TableInfo.read(connection, "records")
        if (!_infoRecords.equals(_existingRecords)) {
          return RoomOpenDelegate.ValidationResult(false, """
              |records(ru.calrabex.diary.data.RecordEntity).
              | Expected:
              |""".trimMargin() + _infoRecords + """
              |
              | Found:
              |""".trimMargin() + _existingRecords)
        }
        val _columnsPhotos: MutableMap<String, TableInfo.Column> = mutableMapOf()
        _columnsPhotos.put("id", TableInfo.Column("id", "TEXT", true, 1, null, TableInfo.CREATED_FROM_ENTITY))
        _columnsPhotos.put("relativePath", TableInfo.Column("relativePath", "TEXT", true, 0, null, TableInfo.CREATED_FROM_ENTITY))
        _columnsPhotos.put("sha256", TableInfo.Column("sha256", "TEXT", true, 0, null, TableInfo.CREATED_FROM_ENTITY))
        val _foreignKeysPhotos: MutableSet<TableInfo.ForeignKey> = mutableSetOf()
        val _indicesPhotos: MutableSet<TableInfo.Index> = mutableSetOf()
        val _infoPhotos: TableInfo = TableInfo("photos", _columnsPhotos, _foreignKeysPhotos, _indicesPhotos)
        val _existingPhotos: TableInfo = TableInfo.read(connection, "photos")
        if (!_infoPhotos.equals(_existingPhotos)) {
          return RoomOpenDelegate.ValidationResult(false, """
              |photos(ru.calrabex.diary.data.PhotoEntity).
              | Expected:
              |""".trimMargin() + _infoPhotos + """
              |
              | Found:
              |""".trimMargin() + _existingPhotos)
        }
        val _columnsDailyItems: MutableMap<String, TableInfo.Column> = mutableMapOf()
        _columnsDailyItems.put("id", TableInfo.Column("id", "TEXT", true, 1, null, TableInfo.CREATED_FROM_ENTITY))
        _columnsDailyItems.put("title", TableInfo.Column("title", "TEXT", true, 0, null, TableInfo.CREATED_FROM_ENTITY))
        _columnsDailyItems.put("startDate", TableInfo.Column("startDate", "TEXT", true, 0, null, TableInfo.CREATED_FROM_ENTITY))
        _columnsDailyItems.put("archivedFrom", TableInfo.Column("archivedFrom", "TEXT", false, 0, null, TableInfo.CREATED_FROM_ENTITY))
        _columnsDailyItems.put("schedulesJson", TableInfo.Column("schedulesJson", "TEXT", true, 0, "'[]'", TableInfo.CREATED_FROM_ENTITY))
        val _foreignKeysDailyItems: MutableSet<TableInfo.ForeignKey> = mutableSetOf()
        val _indicesDailyItems: MutableSet<TableInfo.Index> = mutableSetOf()
        val _infoDailyItems: TableInfo = TableInfo("daily_items", _columnsDailyItems, _foreignKeysDailyItems, _indicesDailyItems)
        val _existingDailyItems: TableInfo = TableInfo.read(connection, "daily_items")
        if (!_infoDailyItems.equals(_existingDailyItems)) {
          return RoomOpenDelegate.ValidationResult(false, """
              |daily_items(ru.calrabex.diary.data.DailyItemEntity).
              | Expected:
              |""".trimMargin() + _infoDailyItems + """
              |
              | Found:
              |""".trimMargin() + _existingDailyItems)
        }
        val _columnsDailyMarks: MutableMap<String, TableInfo.Column> = mutableMapOf()
        _columnsDailyMarks.put("itemId", TableInfo.Column("itemId", "TEXT", true, 1, null, TableInfo.CREATED_FROM_ENTITY))
        _columnsDailyMarks.put("localDate", TableInfo.Column("localDate", "TEXT", true, 2, null, TableInfo.CREATED_FROM_ENTITY))
        _columnsDailyMarks.put("done", TableInfo.Column("done", "INTEGER", true, 0, null, TableInfo.CREATED_FROM_ENTITY))
        _columnsDailyMarks.put("updatedAtMillis", TableInfo.Column("updatedAtMillis", "INTEGER", true, 0, null, TableInfo.CREATED_FROM_ENTITY))
        val _foreignKeysDailyMarks: MutableSet<TableInfo.ForeignKey> = mutableSetOf()
        _foreignKeysDailyMarks.add(TableInfo.ForeignKey("daily_items", "RESTRICT", "NO ACTION", listOf("itemId"), listOf("id")))
        _foreignKeysDailyMarks.add(TableInfo.ForeignKey("days", "CASCADE", "NO ACTION", listOf("localDate"), listOf("localDate")))
        val _indicesDailyMarks: MutableSet<TableInfo.Index> = mutableSetOf()
        _indicesDailyMarks.add(TableInfo.Index("index_daily_marks_localDate", false, listOf("localDate"), listOf("ASC")))
        val _infoDailyMarks: TableInfo = TableInfo("daily_marks", _columnsDailyMarks, _foreignKeysDailyMarks, _indicesDailyMarks)
        val _existingDailyMarks: TableInfo = TableInfo.read(connection, "daily_marks")
        if (!_infoDailyMarks.equals(_existingDailyMarks)) {
          return RoomOpenDelegate.ValidationResult(false, """
              |daily_marks(ru.calrabex.diary.data.DailyMarkEntity).
              | Expected:
              |""".trimMargin() + _infoDailyMarks + """
              |
              | Found:
              |""".trimMargin() + _existingDailyMarks)
        }
        val _columnsSavedMeals: MutableMap<String, TableInfo.Column> = mutableMapOf()
        _columnsSavedMeals.put("id", TableInfo.Column("id", "TEXT", true, 1, null, TableInfo.CREATED_FROM_ENTITY))
        _columnsSavedMeals.put("title", TableInfo.Column("title", "TEXT", true, 0, null, TableInfo.CREATED_FROM_ENTITY))
        _columnsSavedMeals.put("mealJson", TableInfo.Column("mealJson", "TEXT", true, 0, null, TableInfo.CREATED_FROM_ENTITY))
        _columnsSavedMeals.put("savedAtMillis", TableInfo.Column("savedAtMillis", "INTEGER", true, 0, null, TableInfo.CREATED_FROM_ENTITY))
        val _foreignKeysSavedMeals: MutableSet<TableInfo.ForeignKey> = mutableSetOf()
        val _indicesSavedMeals: MutableSet<TableInfo.Index> = mutableSetOf()
        val _infoSavedMeals: TableInfo = TableInfo("saved_meals", _columnsSavedMeals, _foreignKeysSavedMeals, _indicesSavedMeals)
        val _existingSavedMeals: TableInfo = TableInfo.read(connection, "saved_meals")
        if (!_infoSavedMeals.equals(_existingSavedMeals)) {
          return RoomOpenDelegate.ValidationResult(false, """
              |saved_meals(ru.calrabex.diary.data.SavedMealEntity).
              | Expected:
              |""".trimMargin() + _infoSavedMeals + """
              |
              | Found:
              |""".trimMargin() + _existingSavedMeals)
        }
        val _columnsNutritionGoals: MutableMap<String, TableInfo.Column> = mutableMapOf()
        _columnsNutritionGoals.put("id", TableInfo.Column("id", "TEXT", true, 1, null, TableInfo.CREATED_FROM_ENTITY))
        _columnsNutritionGoals.put("effectiveFrom", TableInfo.Column("effectiveFrom", "TEXT", true, 0, null, TableInfo.CREATED_FROM_ENTITY))
        _columnsNutritionGoals.put("createdAtMillis", TableInfo.Column("createdAtMillis", "INTEGER", true, 0, null, TableInfo.CREATED_FROM_ENTITY))
        _columnsNutritionGoals.put("revisionJson", TableInfo.Column("revisionJson", "TEXT", true, 0, null, TableInfo.CREATED_FROM_ENTITY))
        val _foreignKeysNutritionGoals: MutableSet<TableInfo.ForeignKey> = mutableSetOf()
        val _indicesNutritionGoals: MutableSet<TableInfo.Index> = mutableSetOf()
        _indicesNutritionGoals.add(TableInfo.Index("index_nutrition_goals_effectiveFrom", false, listOf("effectiveFrom"), listOf("ASC")))
        val _infoNutritionGoals: TableInfo = TableInfo("nutrition_goals", _columnsNutritionGoals, _foreignKeysNutritionGoals, _indicesNutritionGoals)
        val _existingNutritionGoals: TableInfo = TableInfo.read(connection, "nutrition_goals")
        if (!_infoNutritionGoals.equals(_existingNutritionGoals)) {
          return RoomOpenDelegate.ValidationResult(false, """
              |nutrition_goals(ru.calrabex.diary.data.NutritionGoalEntity).
              | Expected:
              |""".trimMargin() + _infoNutritionGoals + """
              |
              | Found:
              |""".trimMargin() + _existingNutritionGoals)
        }
        // Reached only when all seven tables matched their expected layouts.
        return RoomOpenDelegate.ValidationResult(true, null)
      }

      // No extra work after the first creation beyond what createAllTables already did.
      public override fun onCreate(connection: SQLiteConnection): Unit = Unit

      // Nothing to adjust after migrations run.
      public override fun onPostMigrate(connection: SQLiteConnection): Unit = Unit
    }
    return _openDelegate
  }

  /**
   * No shadow tables or views take part, so both maps stay empty. Writes to any of the seven named
   * tables notify observers whose queries read from that table.
   */
  protected override fun createInvalidationTracker(): InvalidationTracker {
    val _shadowTablesMap: MutableMap<String, String> = mutableMapOf()
    val _viewTables: MutableMap<String, Set<String>> = mutableMapOf()
    return InvalidationTracker(this, _shadowTablesMap, _viewTables, "days", "records", "photos", "daily_items", "daily_marks", "saved_meals", "nutrition_goals")
  }

  public override fun clearAllTables() {
    // The true flag tells Room the schema has foreign keys, so it defers their checks until the
    // clearing transaction ends. daily_marks is listed before daily_items, so the children are
    // emptied before the parent rows they restrict.
    super.performClear(true, "days", "records", "photos", "daily_marks", "daily_items", "saved_meals", "nutrition_goals")
  }

  /**
   * Maps DiaryDao to the converter classes its DaoImpl declares, so Room can match them against
   * the converter instances supplied when the database is built.
   */
  protected override fun getRequiredTypeConverterClasses(): Map<KClass<*>, List<KClass<*>>> {
    val _typeConvertersMap: MutableMap<KClass<*>, List<KClass<*>>> = mutableMapOf()
    _typeConvertersMap.put(DiaryDao::class, DiaryDao_Impl.requiredConverters)
    return _typeConvertersMap
  }

  /**
   * Returns an empty set: this database declares no auto-migration specs.
   */
  public override fun getRequiredAutoMigrationSpecClasses(): Set<KClass<out AutoMigrationSpec>> {
    val _autoMigrationSpecsSet: MutableSet<KClass<out AutoMigrationSpec>> = mutableSetOf()
    return _autoMigrationSpecsSet
  }

  /**
   * Returns an empty list, so Room gets no auto-migrations from here for any version step.
   */
  public override fun createAutoMigrations(autoMigrationSpecs: Map<KClass<out AutoMigrationSpec>, AutoMigrationSpec>): List<Migration> {
    val _autoMigrations: MutableList<Migration> = mutableListOf()
    return _autoMigrations
  }

  /**
   * Each call returns the single lazily created instance from _diaryDao.
   */
  public override fun diaryDao(): DiaryDao = _diaryDao.value
}
