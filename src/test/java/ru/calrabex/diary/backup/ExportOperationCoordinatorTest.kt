/*
 * Exercises ExportOperationCoordinator on Robolectric over a real Room database and PhotoStore,
 * both directly and through ExportBackupScreen hosted by a Compose rule. seed() stores one day
 * holding a meal with an imported photo, a pressure reading and a weight. Each test then starts a
 * job and spins the main looper through await() until the coordinator's state stops being busy. It
 * then checks that state, the text on screen, or the file written under cacheDir/exports. Every
 * file is reached through a FileProvider content URI, so the provider's root cache is emptied
 * before each test. One test instead calls DiaryReport.from on a hand-built snapshot that holds
 * two revisions of each record.
 */
package ru.calrabex.diary.backup

import android.app.Activity
import android.content.Context
import android.content.Intent
import android.graphics.Bitmap
import android.net.Uri
import android.os.Looper
import androidx.activity.ComponentActivity
import androidx.compose.ui.test.assertIsNotEnabled
import androidx.compose.ui.test.junit4.createAndroidComposeRule
import androidx.compose.ui.test.onNodeWithTag
import androidx.compose.ui.test.onNodeWithText
import androidx.compose.ui.test.performClick
import androidx.core.content.FileProvider
import androidx.room.Room
import androidx.test.core.app.ApplicationProvider
import java.io.File
import java.time.LocalDate
import java.time.ZoneOffset
import kotlinx.coroutines.runBlocking
import org.junit.After
import org.junit.Before
import org.junit.Assert.assertEquals
import org.junit.Assert.assertNull
import org.junit.Assert.assertTrue
import org.junit.Rule
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.Shadows.shadowOf
import ru.calrabex.diary.data.DiaryDatabase
import ru.calrabex.diary.data.RoomDiaryRepository
import ru.calrabex.diary.domain.DateRange
import ru.calrabex.diary.domain.DiaryRecord
import ru.calrabex.diary.domain.DiarySnapshot
import ru.calrabex.diary.domain.EntryPayload
import ru.calrabex.diary.domain.MealType
import ru.calrabex.diary.domain.PressurePeriod
import ru.calrabex.diary.export.DiaryReport
import ru.calrabex.diary.media.PhotoStore
import ru.calrabex.diary.ui.settings.ExportBackupScreen

@RunWith(RobolectricTestRunner::class)
class ExportOperationCoordinatorTest {
    /**
     * The host activity lets the Robolectric shadow capture the pickers and choosers the screen
     * starts, and lets the test feed their results back.
     */
    @get:Rule val compose = createAndroidComposeRule<ComponentActivity>()
    private val context = ApplicationProvider.getApplicationContext<Context>()
    // Built as DiaryApplication builds them, with plain lambdas for the AI, chat and reminder parts.
    private val database = Room.databaseBuilder(context, DiaryDatabase::class.java, "diary.db").addMigrations(
        DiaryDatabase.MIGRATION_1_2, DiaryDatabase.MIGRATION_2_3, DiaryDatabase.MIGRATION_3_4
    ).build()
    /**
     * Repository and coordinator share this one PhotoStore, so photos imported by seed() are the
     * ones the export reads.
     */
    private val photos = PhotoStore(context, database.diaryDao())
    /**
     * Replaced or deleted photos and the retry of pending cleanup are routed back into the same
     * PhotoStore.
     */
    private val repository = RoomDiaryRepository(database, { photos.cleanupSaved(it) }, { photos.retryPendingSavedCleanup() })
    /**
     * restoreBoundary just runs the block it is given, and the AI and post-restore hooks do
     * nothing, so only export and restore logic is exercised.
     */
    private val exports = ExportOperationCoordinator(
        context = context, repository = repository, photos = photos,
        clearAiConnection = {},
        restoreBoundary = { block -> block() },
        afterRestoreCommitted = {},
    )
    /**
     * A one-day range that matches the seeded day, so every seeded record falls inside it and the
     * report holds a single day.
     */
    private val day = LocalDate.of(2024, 5, 6)
    private val range = DateRange(day, day)

    /**
     * Takes the record's time as UTC epoch millis with an offset of 0 minutes and updatedAtMillis
     * 1; hour 9 therefore appears as 09:00 in the chart labels.
     */
    private fun record(id: String, hour: Int, payload: EntryPayload) =
        DiaryRecord(id, "$day", day.atTime(hour, 0).toEpochSecond(ZoneOffset.UTC) * 1000, 0, 1, payload)

    /**
     * The JPEG must go through photos.import first, because the repository refuses a meal whose
     * photoId is not registered.
     */
    private fun seed() = runBlocking {
        // A 64×48 bitmap compressed at quality 90 gives a real JPEG for the import to read.
        val image = File(context.cacheDir, "meal.jpg")
        image.outputStream().use { Bitmap.createBitmap(64, 48, Bitmap.Config.ARGB_8888).compress(Bitmap.CompressFormat.JPEG, 90, it) }
        val photo = photos.import(Uri.fromFile(image))
        repository.save(record("m1", 8, EntryPayload.Meal(MealType.BREAKFAST, "Каша", photoId = photo.id)))
        repository.save(record("p1", 9, EntryPayload.Pressure(PressurePeriod.MORNING, 121, 79)))
        repository.save(record("k1", 10, EntryPayload.Weight(70.5)))
    }

    /**
     * Maps a name under cacheDir/exports to a content URI of the app's own FileProvider authority;
     * the file need not exist yet, since the export job creates it.
     */
    private fun uri(name: String): Uri =
        FileProvider.getUriForFile(context, "${context.packageName}.files", File(context.cacheDir, "exports/$name"))

    /**
     * Jobs finish on background threads and post their state to the main looper, so the loop idles
     * that looper and sleeps 5 ms between checks. It has no time limit and ends only when busy
     * turns false.
     */
    private fun await(start: () -> Unit): ExportOperationState {
        start()
        while (exports.state.value.busy) { shadowOf(Looper.getMainLooper()).idle(); Thread.sleep(5) }
        return exports.state.value
    }

    // FileProvider keeps its roots in a static cache, while each test gets a new cache folder.
    @Before fun freshProviderRoots() =
        FileProvider::class.java.getDeclaredField("sCache").run { isAccessible = true; (get(null) as MutableMap<*, *>).clear() }

    /**
     * Closes the Room database after each test.
     */
    @After fun close() = database.close()

    /**
     * A plain text file fed to prepareRestore yields no preview and the generic failure message.
     * The three seeded records are still there afterwards, so the failed restore left the diary as
     * it was.
     */
    @Test fun fileThatIsNoBackupIsRefusedWithAMessage() {
        seed()
        File(context.cacheDir, "exports/notes.txt").writeText("не архив")
        val state = await { exports.prepareRestore(uri("notes.txt")) }
        assertNull(state.preview)
        assertEquals("Не удалось выполнить операцию. Дневник сохранён; проверьте файл и свободное место.", state.message)
        assertEquals(3, runBlocking { repository.snapshot() }.records.size)
    }

    // The export screen's buttons start the jobs; their results come back through the coordinator state.
    @Test fun screenWritesThePdfReportToTheChosenUri() {
        seed()
        compose.setContent { ExportBackupScreen(exports, selectedRange = range) }
        // Pressing the PDF button opens a document-creation picker rather than writing anything at
        // once.
        compose.onNodeWithTag("report.pdf").performClick()
        val picker = shadowOf(compose.activity).nextStartedActivityForResult.intent
        assertEquals(Intent.ACTION_CREATE_DOCUMENT, picker.action)
        // While the picker is open the other jobs stay locked.
        compose.onNodeWithTag("report.share").assertIsNotEnabled()
        // Returning RESULT_OK with a URI inside the exports folder lets the coordinator write the
        // PDF there; await keeps going until the write has finished.
        await { shadowOf(compose.activity).receiveResult(picker, Activity.RESULT_OK, Intent().setData(uri("report.pdf"))) }
        compose.onNodeWithText("PDF сохранён.").assertExists()
        // The shadow writes out the text the report drew: the day with its records.
        val pdf = File(context.cacheDir, "exports/report.pdf").readText()
        // The day appears as day, month and year separated by dots, and the weight uses a comma as
        // its decimal separator.
        listOf("06.05.2024", "Завтрак", "Что съедено: Каша", "Давление: 121/79 мм рт. ст.", "Вес: 70,5 кг")
            .forEach { assertTrue(it, it in pdf) }
    }

    // Like the weekly summary, the report counts only the latest revision of a record.
    @Test fun reportHoldsOnlyTheLatestRevisionOfEachRecord() {
        // Each id has two revisions; the later one carries updatedAtMillis 2 against the default
        // 1.
        val revisions = listOf(
            record("w1", 8, EntryPayload.Water(200)), record("w1", 8, EntryPayload.Water(300)).copy(updatedAtMillis = 2),
            record("s1", 9, EntryPayload.Stool()), record("s1", 9, EntryPayload.Stool(note = "позже")).copy(updatedAtMillis = 2),
        )
        // single() also asserts that the one-day range yields exactly one report day.
        val report = DiaryReport.from(DiarySnapshot(4, emptyList(), revisions, emptyList()), range).days.single()
        // A single volume field worth 300 ml shows that the 200 ml revision was dropped rather
        // than listed.
        assertEquals(listOf("Объём" to "300 мл"), report.entries.flatMap { it.fields }.filter { it.first == "Объём" })
        // The day's drinks total 300 ml, not 500, so the totals also skip the older revision.
        assertTrue(("Все напитки" to "300 мл") in report.entries.single { it.title == "Напитки за день" }.fields)
        // Two revisions of s1 count as one episode.
        assertEquals("Эпизодов: 1", report.stoolStatus)
    }

    @Test fun screenSharesThePdfAndAcknowledgesTheShare() {
        seed()
        compose.setContent { ExportBackupScreen(exports, selectedRange = range) }
        // await covers the whole job, from the click to the share request appearing in the
        // coordinator state.
        await { compose.onNodeWithTag("report.share").performClick() }
        // waitForIdle lets the screen consume the share request and launch the chooser. The null
        // share that follows shows the screen acknowledged it.
        compose.waitForIdle()
        assertNull(exports.state.value.share)
        val chooser = shadowOf(compose.activity).nextStartedActivity
        assertEquals(Intent.ACTION_CHOOSER, chooser.action)
        // The chooser wraps an ACTION_SEND whose stream is a content URI, and reading it through
        // the ContentResolver shows the report text.
        val send = chooser.getParcelableExtra(Intent.EXTRA_INTENT, Intent::class.java)!!
        assertEquals(Intent.ACTION_SEND, send.action)
        val shared = send.getParcelableExtra(Intent.EXTRA_STREAM, Uri::class.java)!!
        assertEquals("content", shared.scheme)
        assertTrue("Завтрак" in context.contentResolver.openInputStream(shared)!!.reader().use { it.readText() })
    }

    /**
     * After the charts job, chartsRange holds the selected range and the screen lists each reading
     * with its time: pressure at 09:00 and weight at 10:00, as seeded.
     */
    @Test fun screenShowsPressureAndWeightChartsForTheRange() {
        seed()
        compose.setContent { ExportBackupScreen(exports, selectedRange = range) }
        await { compose.onNodeWithTag("report.charts").performClick() }
        assertEquals(range, exports.state.value.chartsRange)
        compose.onNodeWithText("Систолическое давление").assertExists()
        compose.onNodeWithText("06.05.2024 09:00 · Утро  ·  121 мм рт. ст.").assertExists()
        compose.onNodeWithText("06.05.2024 10:00  ·  70,5 кг").assertExists()
    }
}
