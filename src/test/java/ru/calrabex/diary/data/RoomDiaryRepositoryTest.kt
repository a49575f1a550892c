/*
 * Tests RoomDiaryRepository on Robolectric over a file-backed Room database built with the app's
 * migrations. The photo-cleanup callback appends each released PhotoRef to cleaned, so tests can
 * check which photos were freed and in what order. Most tests write through the repository and
 * read back through observeDay, snapshot or the observe flows. Validation tests check that every
 * refused write throws IllegalArgumentException and that the final snapshot contains only the
 * accepted writes. The last test writes a version-1 schema by hand before Room first opens the
 * file, so the migrations run on it.
 */
package ru.calrabex.diary.data

import android.content.Context
import androidx.room.Room
import androidx.test.core.app.ApplicationProvider
import java.time.LocalDate
import kotlinx.coroutines.flow.first
import kotlinx.coroutines.runBlocking
import org.junit.After
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import ru.calrabex.diary.domain.DailyChecklistItem
import ru.calrabex.diary.domain.DailyItemSchedule
import ru.calrabex.diary.domain.DateRange
import ru.calrabex.diary.domain.DayState
import ru.calrabex.diary.domain.DiaryRecord
import ru.calrabex.diary.domain.DiarySnapshot
import ru.calrabex.diary.domain.EntryPayload
import ru.calrabex.diary.domain.MealType
import ru.calrabex.diary.domain.PhotoRef
import ru.calrabex.diary.domain.SavedMeal
import ru.calrabex.diary.goals.ActivityLevel
import ru.calrabex.diary.goals.FormulaSex
import ru.calrabex.diary.goals.GoalSource
import ru.calrabex.diary.goals.NutritionGoalRevision
import ru.calrabex.diary.goals.NutritionProfile
import ru.calrabex.diary.goals.NutritionTargets
import ru.calrabex.diary.goals.calculateNutritionGoal
import ru.calrabex.diary.goals.nutritionGoalForDate

@RunWith(RobolectricTestRunner::class)
class RoomDiaryRepositoryTest {
    private val context = ApplicationProvider.getApplicationContext<Context>()
    // Built as DiaryApplication builds it, in a file of its own: the app opens diary.db at start.
    private val database = Room.databaseBuilder(context, DiaryDatabase::class.java, "test-diary.db").addMigrations(
        DiaryDatabase.MIGRATION_1_2,
        DiaryDatabase.MIGRATION_2_3,
        DiaryDatabase.MIGRATION_3_4
    ).build()
    /**
     * Photos the repository hands to its cleanup callback, in the order it released them.
     */
    private val cleaned = mutableListOf<PhotoRef>()
    /**
     * The second callback, for retrying pending cleanup, does nothing here.
     */
    private val repo = RoomDiaryRepository(database, { cleaned += it }, {})
    private val day = LocalDate.of(2024, 5, 6) // a Monday
    /**
     * Every record shares atMillis 1000, offsetMinutes 180 and updatedAtMillis 1000; only id,
     * payload and date vary.
     */
    private fun record(id: String, payload: EntryPayload, date: LocalDate = day) = DiaryRecord(id, "$date", 1_000, 180, 1_000, payload)
    private val water = record("w1", EntryPayload.Water(250))
    private val stool = record("s1", EntryPayload.Stool())
    private val walk = DailyChecklistItem("walk", "Прогулка", "$day")

    /**
     * Passes only when the block throws an instance of T. A block that completes normally gives a
     * null exception and fails the assertion.
     */
    private inline fun <reified T : Throwable> assertFails(block: () -> Unit) =
        assertTrue(runCatching(block).exceptionOrNull() is T)

    @After fun close() = database.close()

    /**
     * Saving again under the same id replaces the record rather than adding one, and delete then
     * empties the day.
     */
    @Test fun recordIsSavedEditedAndDeletedOnANewDay() = runBlocking {
        repo.save(water)
        assertEquals(listOf(water), repo.observeDay(day).first().records)
        val edited = water.copy(payload = EntryPayload.Water(500), updatedAtMillis = 2_000)
        repo.save(edited)
        assertEquals(listOf(edited), repo.observeDay(day).first().records)
        repo.delete("w1")
        assertTrue(repo.observeDay(day).first().records.isEmpty())
    }

    @Test fun dayNoteAndNoStoolConfirmation() = runBlocking {
        repo.saveDay(DayState("$day", "Болела голова"))
        repo.save(stool)
        // Confirming no stool removes the listed stool records and sets the day's flag.
        repo.confirmNoStool(day, listOf(stool))
        val snapshot = repo.observeDay(day).first()
        assertEquals(DayState("$day", "Болела голова", true), snapshot.state)
        assertTrue(snapshot.records.isEmpty())
        // A new stool record withdraws the confirmation.
        repo.save(stool)
        assertFalse(repo.observeDay(day).first().state.noStoolConfirmed)
    }

    /**
     * The item is marked done on day, then rescheduled by a schedule that starts the next day.
     */
    @Test fun checklistItemIsMarkedRescheduledAndArchived() = runBlocking {
        repo.addDailyItem(walk)
        repo.setDailyItemDone("walk", day, true, 1)
        assertTrue(repo.observeDay(day).first().checklist.single().done)
        // This schedule starts on the Tuesday after day, so that Tuesday shows no item, while the
        // Monday a week after day accepts a reminder mark.
        val mondays = DailyItemSchedule("${day.plusDays(1)}", listOf(1))
        repo.setDailyItemSchedule("walk", mondays)
        assertTrue(repo.observeDay(day.plusDays(1)).first().checklist.isEmpty())
        assertTrue(repo.markDailyItemFromReminder("walk", day.plusDays(7), mondays, 2))
        assertTrue(repo.observeDay(day.plusDays(7)).first().checklist.single().done)
        // A reminder built from the replaced schedule is stale.
        assertFalse(repo.markDailyItemFromReminder("walk", day.plusDays(14), DailyItemSchedule("$day"), 3))
        // Archiving from two weeks on hides the item on that day and stores the date in
        // archivedFrom.
        repo.archiveDailyItem("walk", day.plusDays(14))
        assertTrue(repo.observeDay(day.plusDays(14)).first().checklist.isEmpty())
        assertEquals("${day.plusDays(14)}", repo.snapshot().dailyItems.single().archivedFrom)
    }

    /**
     * The template is read back through the full snapshot and is gone from it after deletion.
     */
    @Test fun mealTemplateIsSavedAndDeleted() = runBlocking {
        val meal = SavedMeal("m1", "Овсянка", EntryPayload.Meal(MealType.BREAKFAST, "Овсянка"), 1)
        repo.saveMealTemplate(meal)
        assertEquals(listOf(meal), repo.snapshot().savedMeals)
        repo.deleteMealTemplate("m1")
        assertTrue(repo.snapshot().savedMeals.isEmpty())
    }

    /**
     * The goal applies from its own date onward: three days later it is found, and the day before
     * it nothing is.
     */
    @Test fun calculatedGoalIsSavedAndInForceFromItsDate() = runBlocking {
        val profile = NutritionProfile(40, FormulaSex.FEMALE, 165.0, 70.0, ActivityLevel.LIGHT)
        val calculation = calculateNutritionGoal(profile).calculation!!
        val goal = NutritionGoalRevision("g1", "$day", 1, calculation.targets, GoalSource.CALCULATED, profile, calculation)
        repo.saveNutritionGoalRevision(goal)
        val saved = repo.observeNutritionGoals().first()
        assertEquals(listOf(goal), saved)
        assertEquals(goal, nutritionGoalForDate(saved, day.plusDays(3)))
        assertEquals(null, nutritionGoalForDate(saved, day.minusDays(1)))
    }

    /**
     * A date counts once it has a record or a note that is not blank; the day whose note is a
     * single space is left out.
     */
    @Test fun recordedDatesFollowRecordsAndNotes() = runBlocking {
        repo.save(water)
        repo.saveDay(DayState("${day.plusDays(2)}", "Заметка"))
        repo.saveDay(DayState("${day.plusDays(3)}", " "))
        assertEquals(setOf(day, day.plusDays(2)), repo.observeRecordedDates().first())
    }

    /**
     * Only the record inside the range is kept. Saving a record also creates a day row for its
     * date, which is why an empty DayState appears.
     */
    @Test fun snapshotKeepsOnlyTheRange() = runBlocking {
        repo.save(water)
        repo.save(record("w2", EntryPayload.Water(100), day.plusDays(1)))
        val snapshot = repo.snapshot(DateRange(day, day))
        assertEquals(listOf(water), snapshot.records)
        assertEquals(listOf(DayState("$day")), snapshot.days)
    }

    /**
     * In turn: month 13 is rejected; the no-stool flag is refused while a stool record exists; a
     * confirmation with no records is refused; a second item with the id walk is refused; a mark
     * outside the item's schedule is refused; a template carrying a photo is refused; a changed
     * revision under an existing id is refused; a new goal without targets is refused. The
     * snapshot then holds only the accepted writes.
     */
    @Test fun invalidWritesAreRefusedAndChangeNothing() = runBlocking {
        assertFails<IllegalArgumentException> { repo.save(water.copy(localDate = "2024-13-01")) }
        repo.save(stool)
        assertFails<IllegalArgumentException> { repo.saveDay(DayState("$day", noStoolConfirmed = true)) }
        assertFails<IllegalArgumentException> { repo.confirmNoStool(day, emptyList()) }
        repo.addDailyItem(walk.copy(schedules = listOf(DailyItemSchedule("$day", listOf(2)))))
        assertFails<IllegalArgumentException> { repo.addDailyItem(walk) }
        assertFails<IllegalArgumentException> { repo.setDailyItemDone("walk", day, true, 1) }
        val withPhoto = EntryPayload.Meal(MealType.LUNCH, "Суп", photoId = "p1")
        assertFails<IllegalArgumentException> { repo.saveMealTemplate(SavedMeal("m1", "Суп", withPhoto, 1)) }
        val goal = NutritionGoalRevision("g1", "$day", 1, NutritionTargets(1800.0), GoalSource.MANUAL)
        repo.saveNutritionGoalRevision(goal)
        assertFails<IllegalArgumentException> { repo.saveNutritionGoalRevision(goal.copy(note = "Другая")) }
        assertFails<IllegalArgumentException> { repo.saveNutritionGoalRevision(goal.copy(id = "g2", targets = null)) }
        val snapshot = repo.snapshot()
        assertEquals(listOf(stool), snapshot.records)
        assertEquals(listOf(DayState("$day")), snapshot.days)
        assertTrue(snapshot.dailyMarks.isEmpty() && snapshot.savedMeals.isEmpty())
        assertEquals(listOf(goal), snapshot.nutritionGoalRevisions)
    }

    @Test fun photoMustBeRegisteredAndIsCleanedAfterReplaceOrDelete() = runBlocking {
        // Saving fails until a photo row with that id exists.
        val meal = record("m1", EntryPayload.Meal(MealType.LUNCH, photoId = "p1"))
        assertFails<IllegalArgumentException> { repo.save(meal) }
        val p1 = PhotoRef("p1", "photos/p1.jpg", "a".repeat(64))
        val p2 = PhotoRef("p2", "photos/p2.jpg", "b".repeat(64))
        listOf(p1, p2).forEach { database.diaryDao().savePhoto(PhotoEntity(it.id, it.relativePath, it.sha256)) }
        repo.save(meal)
        repo.save(meal.copy(payload = EntryPayload.Meal(MealType.LUNCH, photoId = "p2")))
        repo.delete("m1")
        // Switching the meal to p2 releases p1, and deleting the record releases p2.
        assertEquals(listOf(p1, p2), cleaned)
    }

    @Test fun writesAreRefusedWhileARestoreRuns() = runBlocking {
        repo.save(water)
        // Inside restoreExclusively any other write throws DiaryRestoreInProgressException.
        // replace swaps in a snapshot with one noted day and no records.
        repo.restoreExclusively { replace ->
            assertFails<DiaryRestoreInProgressException> { repo.save(stool) }
            replace(DiarySnapshot(4, listOf(DayState("$day", "Из архива")), emptyList(), emptyList())) {}
        }
        // Afterwards the water record saved before the restore is gone, the day has the restored
        // note, and writes work again.
        assertEquals(DayState("$day", "Из архива"), repo.observeDay(day).first().state)
        assertTrue(repo.observeDay(day).first().records.isEmpty())
        repo.save(stool)
    }

    /**
     * Room opens the file lazily, on its first query, so the hand-built version-1 tables exist
     * before the migrations run.
     */
    @Test fun version1DatabaseIsMigrated() = runBlocking {
        context.openOrCreateDatabase("test-diary.db", 0, null).use { db ->
            db.execSQL("CREATE TABLE days (localDate TEXT NOT NULL, note TEXT NOT NULL, noStoolConfirmed INTEGER NOT NULL, PRIMARY KEY(localDate))")
            db.execSQL("CREATE TABLE records (id TEXT NOT NULL, localDate TEXT NOT NULL, atMillis INTEGER NOT NULL, offsetMinutes INTEGER NOT NULL, updatedAtMillis INTEGER NOT NULL, payloadType TEXT NOT NULL, payloadJson TEXT NOT NULL, photoId TEXT, PRIMARY KEY(id), FOREIGN KEY(localDate) REFERENCES days(localDate) ON UPDATE NO ACTION ON DELETE CASCADE, FOREIGN KEY(photoId) REFERENCES photos(id) ON UPDATE NO ACTION ON DELETE RESTRICT)")
            db.execSQL("CREATE INDEX index_records_localDate ON records(localDate)")
            db.execSQL("CREATE INDEX index_records_photoId ON records(photoId)")
            db.execSQL("CREATE TABLE photos (id TEXT NOT NULL, relativePath TEXT NOT NULL, sha256 TEXT NOT NULL, PRIMARY KEY(id))")
            db.execSQL("INSERT INTO days VALUES ('$day', 'Старая заметка', 0)")
            db.version = 1
        }
        // The checklist works on the migrated database, and the old day note survives all three
        // migrations.
        repo.addDailyItem(walk)
        repo.setDailyItemDone("walk", day, true, 1)
        val snapshot = repo.observeDay(day).first()
        assertEquals("Старая заметка", snapshot.state.note)
        assertTrue(snapshot.checklist.single().done)
    }
}
