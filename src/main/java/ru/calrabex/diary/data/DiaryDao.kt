/*
 * Declares the Room queries over the diary tables: flows that emit again whenever a table they
 * read changes, one-shot suspend reads and writes, and bulk clears. Each insert's conflict
 * strategy decides what a duplicate key does: IGNORE keeps the old row, REPLACE overwrites it,
 * ABORT throws, and Upsert updates in place. Because daily_marks points at days and daily_items
 * through foreign keys, the order of deletes matters.
 */
package ru.calrabex.diary.data

import androidx.room.Dao
import androidx.room.Insert
import androidx.room.OnConflictStrategy
import androidx.room.Query
import androidx.room.Transaction
import androidx.room.Upsert
import kotlinx.coroutines.flow.Flow

@Dao interface DiaryDao {
    /**
     * Each date with at least one non-deleted record appears once.
     */
    @Query("SELECT DISTINCT localDate FROM records WHERE deleted=0") fun observeRecordedDates(): Flow<List<String>>
    @Query("SELECT localDate,note,noStoolConfirmed FROM days WHERE localDate=:date") suspend fun day(date: String): DayEntity?
    @Query("SELECT * FROM records WHERE localDate=:date AND deleted=0 ORDER BY occurredAtMillis") suspend fun recordsForDay(date: String): List<RecordEntity>
    @Transaction @Query("SELECT localDate,note,noStoolConfirmed FROM days WHERE localDate=:date") fun observeDay(date: String): Flow<DayWithRecords?>
    /**
     * IGNORE keeps an existing row for the date as it is, with its note and daily marks.
     */
    @Insert(onConflict = OnConflictStrategy.IGNORE) suspend fun ensureDay(day: DayEntity)
    /**
     * Upsert inserts, or updates the existing row on a key clash, so the days row is not removed.
     */
    @Upsert suspend fun saveDay(day: DayEntity)
    @Insert(onConflict = OnConflictStrategy.REPLACE) suspend fun saveRecord(record: RecordEntity)
    /**
     * Removes the row outright, whatever its deleted flag; an unknown id deletes nothing.
     */
    @Query("DELETE FROM records WHERE id=:id") suspend fun deleteRecord(id: String)
    @Query("SELECT * FROM records WHERE id=:id") suspend fun record(id: String): RecordEntity?
    @Query("SELECT * FROM records") suspend fun records(): List<RecordEntity>
    @Query("SELECT * FROM days ORDER BY localDate") suspend fun days(): List<DayEntity>
    @Query("SELECT * FROM stool_episodes WHERE localDate=:date AND deleted=0 ORDER BY occurredAtMillis") suspend fun stoolEpisodes(date: String): List<RecordEntity>
    @Query("SELECT * FROM photos") suspend fun photos(): List<PhotoEntity>
    @Query("SELECT * FROM photos WHERE id=:id") suspend fun photo(id: String): PhotoEntity?
    @Query("SELECT * FROM daily_items ORDER BY startDate,title") suspend fun dailyItems(): List<DailyItemEntity>
    @Query("SELECT * FROM daily_items WHERE id=:id") suspend fun dailyItem(id: String): DailyItemEntity?
    @Query("SELECT * FROM saved_meals ORDER BY savedAtMillis DESC,title") suspend fun savedMeals(): List<SavedMealEntity>
    @Query("SELECT * FROM saved_meals WHERE id=:id") suspend fun savedMeal(id: String): SavedMealEntity?
    @Query("SELECT * FROM daily_marks") suspend fun dailyMarks(): List<DailyMarkEntity>
    @Query("SELECT * FROM daily_marks WHERE localDate=:date") suspend fun dailyMarksForDay(date: String): List<DailyMarkEntity>
    @Query("SELECT * FROM daily_marks WHERE itemId=:itemId AND localDate=:date") suspend fun dailyMark(itemId: String, date: String): DailyMarkEntity?
    @Insert(onConflict = OnConflictStrategy.ABORT) suspend fun addDailyItem(item: DailyItemEntity)
    /**
     * An unknown itemId updates no row and raises no error.
     */
    @Query("UPDATE daily_items SET schedulesJson=:schedulesJson WHERE id=:itemId") suspend fun setDailyItemSchedule(itemId: String, schedulesJson: String)
    @Insert(onConflict = OnConflictStrategy.ABORT) suspend fun addSavedMeal(meal: SavedMealEntity)
    @Query("DELETE FROM saved_meals WHERE id=:id") suspend fun deleteSavedMeal(id: String)
    /**
     * With the item-and-date key, REPLACE swaps an existing mark for the new one.
     */
    @Insert(onConflict = OnConflictStrategy.REPLACE) suspend fun saveDailyMark(mark: DailyMarkEntity)
    /**
     * Archiving keeps the item row, which marks still refer to under the RESTRICT key.
     */
    @Query("UPDATE daily_items SET archivedFrom=:fromDate WHERE id=:itemId") suspend fun archiveDailyItem(itemId: String, fromDate: String)
    /**
     * createdAtMillis breaks ties on one effectiveFrom, oldest first, and id settles any remaining
     * tie.
     */
    @Query("SELECT * FROM nutrition_goals ORDER BY effectiveFrom,createdAtMillis,id") suspend fun nutritionGoals(): List<NutritionGoalEntity>
    @Query("SELECT * FROM nutrition_goals ORDER BY effectiveFrom,createdAtMillis,id") fun observeNutritionGoals(): Flow<List<NutritionGoalEntity>>
    @Query("SELECT * FROM nutrition_goals WHERE id=:id") suspend fun nutritionGoal(id: String): NutritionGoalEntity?
    @Insert(onConflict = OnConflictStrategy.ABORT) suspend fun addNutritionGoal(revision: NutritionGoalEntity)
    @Insert(onConflict = OnConflictStrategy.ABORT) suspend fun savePhoto(photo: PhotoEntity)
    /**
     * Deletes only when no record uses this photoId and no saved meal JSON contains the id as a
     * substring; returns the rows deleted, so 0 means still used or absent.
     */
    @Query("DELETE FROM photos WHERE id=:id AND NOT EXISTS(SELECT 1 FROM records WHERE photoId=:id) AND NOT EXISTS(SELECT 1 FROM saved_meals WHERE mealJson LIKE '%' || :id || '%')") suspend fun deleteUnusedPhoto(id: String): Int
    /**
     * Also requires relativePath and sha256 to match, so a row whose path or hash differs is kept
     * and 0 is returned.
     */
    @Query("DELETE FROM photos WHERE id=:id AND relativePath=:relativePath AND sha256=:sha256 AND NOT EXISTS(SELECT 1 FROM records WHERE photoId=:id) AND NOT EXISTS(SELECT 1 FROM saved_meals WHERE mealJson LIKE '%' || :id || '%')") suspend fun deleteUnusedPhotoMatching(id: String, relativePath: String, sha256: String): Int
    /**
     * Under the declared keys, clearDailyMarks must run before clearDailyItems, and clearDays also
     * cascades to any marks left.
     */
    @Query("DELETE FROM records") suspend fun clearRecords(); @Query("DELETE FROM photos") suspend fun clearPhotos(); @Query("DELETE FROM days") suspend fun clearDays(); @Query("DELETE FROM daily_items") suspend fun clearDailyItems(); @Query("DELETE FROM daily_marks") suspend fun clearDailyMarks(); @Query("DELETE FROM saved_meals") suspend fun clearSavedMeals(); @Query("DELETE FROM nutrition_goals") suspend fun clearNutritionGoals()
}
