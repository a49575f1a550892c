/*
 * Declares the Room database over the seven diary tables at schema version 4 and exposes its one
 * DAO. The companion holds one migration per version step, 1 to 2, 2 to 3 and 3 to 4, each issuing
 * raw SQL that creates the tables, columns and indexes added at that step.
 */
package ru.calrabex.diary.data

import androidx.room.Database
import androidx.room.RoomDatabase
import androidx.room.migration.Migration
import androidx.sqlite.db.SupportSQLiteDatabase

@Database(entities = [DayEntity::class, RecordEntity::class, PhotoEntity::class, DailyItemEntity::class, DailyMarkEntity::class, SavedMealEntity::class, NutritionGoalEntity::class], version = 4, exportSchema = true)
abstract class DiaryDatabase : RoomDatabase() {
    abstract fun diaryDao(): DiaryDao
    companion object {
        /**
         * IF NOT EXISTS lets these statements run on a database that already has the table or
         * index.
         */
        val MIGRATION_1_2 = object : Migration(1, 2) { override fun migrate(db: SupportSQLiteDatabase) {
            db.execSQL("CREATE TABLE IF NOT EXISTS daily_items (id TEXT NOT NULL, title TEXT NOT NULL, startDate TEXT NOT NULL, archivedFrom TEXT, PRIMARY KEY(id))")
            // These foreign keys repeat those on DailyMarkEntity: RESTRICT on the item, CASCADE on
            // the day.
            db.execSQL("CREATE TABLE IF NOT EXISTS daily_marks (itemId TEXT NOT NULL, localDate TEXT NOT NULL, done INTEGER NOT NULL, updatedAtMillis INTEGER NOT NULL, PRIMARY KEY(itemId, localDate), FOREIGN KEY(itemId) REFERENCES daily_items(id) ON UPDATE NO ACTION ON DELETE RESTRICT, FOREIGN KEY(localDate) REFERENCES days(localDate) ON UPDATE NO ACTION ON DELETE CASCADE)")
            db.execSQL("CREATE INDEX IF NOT EXISTS index_daily_marks_localDate ON daily_marks(localDate)")
        }}
        val MIGRATION_2_3 = object : Migration(2, 3) { override fun migrate(db: SupportSQLiteDatabase) {
            // SQLite needs a default to add a NOT NULL column; '[]' fills existing rows with an
            // empty JSON array, matching the entity default.
            db.execSQL("ALTER TABLE daily_items ADD COLUMN schedulesJson TEXT NOT NULL DEFAULT '[]'")
            db.execSQL("CREATE TABLE IF NOT EXISTS saved_meals (id TEXT NOT NULL, title TEXT NOT NULL, mealJson TEXT NOT NULL, savedAtMillis INTEGER NOT NULL, PRIMARY KEY(id))")
        }}
        val MIGRATION_3_4 = object : Migration(3, 4) { override fun migrate(db: SupportSQLiteDatabase) {
            db.execSQL("CREATE TABLE IF NOT EXISTS nutrition_goals (id TEXT NOT NULL, effectiveFrom TEXT NOT NULL, createdAtMillis INTEGER NOT NULL, revisionJson TEXT NOT NULL, PRIMARY KEY(id))")
            db.execSQL("CREATE INDEX IF NOT EXISTS index_nutrition_goals_effectiveFrom ON nutrition_goals(effectiveFrom)")
        }}
    }
}
