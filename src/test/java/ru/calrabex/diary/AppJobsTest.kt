/*
 * End-to-end Robolectric tests that launch MainActivity inside the StandIns rule. They cover
 * backup and restore, AI access activation and chat, meal photo recognition, restarting the step
 * service on resume, and the path from the update notification. Each test mixes direct repository
 * and application calls, used for setup and checks, with Compose UI actions by tag or text, and
 * waits by idling the main looper. Results of system activities such as the file picker and the
 * camera are answered through Robolectric's activity shadow. StandIns lets tests change the server
 * side, such as AI activation or the update folder.
 */
package ru.calrabex.diary

import android.Manifest
import android.app.Activity
import android.app.job.JobScheduler
import android.content.Intent
import android.graphics.Bitmap
import android.hardware.Sensor
import android.hardware.SensorManager
import android.net.Uri
import android.os.Looper
import android.provider.MediaStore
import androidx.compose.ui.test.assertTextEquals
import androidx.compose.ui.test.hasAnyAncestor
import androidx.compose.ui.test.hasSetTextAction
import androidx.compose.ui.test.hasTestTag
import androidx.compose.ui.test.hasText
import androidx.compose.ui.test.junit4.createAndroidComposeRule
import androidx.compose.ui.test.onNodeWithContentDescription
import androidx.compose.ui.test.onNodeWithTag
import androidx.compose.ui.test.onNodeWithText
import androidx.compose.ui.test.performClick
import androidx.compose.ui.test.performScrollTo
import androidx.compose.ui.test.performTextInput
import androidx.core.content.FileProvider
import androidx.lifecycle.Lifecycle
import androidx.test.platform.app.InstrumentationRegistry
import java.io.File
import java.time.LocalDate
import kotlinx.coroutines.runBlocking
import org.junit.Assert.assertEquals
import org.junit.Assert.assertNull
import org.junit.Assert.assertTrue
import org.junit.Before
import org.junit.Rule
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.Shadows.shadowOf
import org.robolectric.annotation.Config
import org.robolectric.shadows.SensorBuilder
import ru.calrabex.diary.domain.DiaryRecord
import ru.calrabex.diary.domain.EntryPayload
import ru.calrabex.diary.domain.MealType
import ru.calrabex.diary.domain.StepSource
import ru.calrabex.diary.media.PhotoStore
import ru.calrabex.diary.settings.DiarySettings
import ru.calrabex.diary.settings.DiarySettingsStore
import ru.calrabex.diary.steps.SensorStepService
import ru.calrabex.diary.updates.UpdateNotificationJob

/** The jobs of backup, AI access, steps and updates that only the running app shows, through MainActivity. */
@RunWith(RobolectricTestRunner::class)
@Config(qualifiers = "w411dp-h1400dp")
class AppJobsTest {
    /**
     * The same ordering as AppDriver: StandIns wraps the activity's whole lifetime.
     */
    @get:Rule(order = 0) val standIns = StandIns()
    @get:Rule(order = 1) val rule = createAndroidComposeRule<MainActivity>()
    private val app get() = rule.activity.application as DiaryApplication

    // FileProvider keeps its roots in a static cache, while each test gets a new cache folder.
    @Before fun freshProviderRoots() =
        FileProvider::class.java.getDeclaredField("sCache").run { isAccessible = true; (get(null) as MutableMap<*, *>).clear() }

    /**
     * Polls for up to 10 s and idles the main looper before each check.
     */
    private fun waitFor(condition: () -> Boolean) = rule.waitUntil(10_000) {
        shadowOf(Looper.getMainLooper()).idle()
        condition()
    }

    /**
     * Matches by substring, so a message inside a longer text counts.
     */
    private fun waitForText(text: String) = waitFor { rule.onAllNodes(hasText(text, substring = true)).fetchSemanticsNodes().isNotEmpty() }

    /**
     * Writes a real 64×48 JPEG at quality 90, so photo import and recognition get decodable image
     * bytes.
     */
    private fun jpeg(uri: Uri) = app.contentResolver.openOutputStream(uri)!!.use {
        Bitmap.createBitmap(64, 48, Bitmap.Config.ARGB_8888).compress(Bitmap.CompressFormat.JPEG, 90, it)
    }

    /** Answers the system activity the app opened for a result (file picker or camera). */
    private fun answer(data: Uri? = null): Intent {
        // Takes the oldest pending activity started for a result. Each call consumes one, so calls
        // must follow the app's launches in order.
        val request = shadowOf(rule.activity).nextStartedActivityForResult.intent
        // Without data, no result intent is sent; the camera case relies on the file written to
        // its output URI instead.
        shadowOf(rule.activity).receiveResult(request, Activity.RESULT_OK, data?.let { Intent().setData(it) })
        return request
    }

    /** Activates this install on the stand-in (the test's own call) and waits until the app holds the access. */
    private fun activate(dailyLimit: Int) {
        // The access record and its deviceId exist only after the app has registered the install
        // asynchronously.
        waitFor { app.aiAccess.state.value.access != null }
        // Activates the install on the server side with the given model and daily limit; the app
        // learns of this only through refresh.
        standIns.ai.activate(app.aiAccess.state.value.access!!.deviceId, "vision-1", dailyLimit)
        app.aiAccess.refresh()
        waitFor { app.aiAccess.currentAccess() != null }
    }

    @Test fun backupAndRestoreRunFromTheExportScreenWithBusyDialogAndBanner() {
        val today = LocalDate.now()
        // The image goes through the photo store, so the diary has exactly one photo for the
        // backup to carry.
        val image = File(app.cacheDir, "meal.jpg").also { jpeg(Uri.fromFile(it)) }
        val photo = runBlocking { app.photos.import(Uri.fromFile(image)) }
        val meal = DiaryRecord("m1", "$today", System.currentTimeMillis(), 0, 1, EntryPayload.Meal(MealType.LUNCH, "Каша", photoId = photo.id))
        runBlocking { app.repository.save(meal) }
        val saved = runBlocking { app.repository.snapshot() }
        rule.onNodeWithTag("tab.profile").performClick()
        rule.onNodeWithTag("profile.report").performClick()
        // A plain file URI, returned as the picker's answer for both saving and restoring.
        val backup = Uri.fromFile(File(app.filesDir, "backup.zip"))
        // Holding the photo lock keeps the backup running, so its busy dialog stays up.
        runBlocking { PhotoStore.LOCK.lock() }
        rule.onNodeWithTag("backup.save").performScrollTo().performClick()
        answer(backup)
        waitForText("Идёт операция с ледженом")
        // Releasing the lock lets the backup finish, after which the busy flag clears.
        PhotoStore.LOCK.unlock()
        waitFor { !app.exports.state.value.busy }
        rule.onNodeWithTag("operation.message").assertTextEquals("Резервная копия сохранена.")

        // A water record added after the backup must be gone once that backup is restored.
        runBlocking { app.repository.save(meal.copy(id = "w1", payload = EntryPayload.Water(250))) }
        // The first pass cancels at the confirmation dialog, which must leave the data as it is;
        // the second pass confirms. The summary lists 1 record and 1 photo because the backup
        // holds only the meal.
        repeat(2) {
            rule.onNodeWithTag("backup.restore").performScrollTo().performClick()
            answer(backup)
            waitForText("Записей: 1, фото: 1.")
            rule.onNodeWithText(if (it == 0) "Отмена" else "Заменить данные").performClick()
        }
        // A restoreRevision of 1 shows that only the confirmed pass restored anything.
        waitFor { app.exports.state.value.restoreRevision == 1L && !app.exports.state.value.busy }
        rule.onNodeWithTag("operation.message").assertTextEquals("Дневник восстановлен. Подключение к общему ИИ сохранено.")
        // The app content is built anew for the restored diary: the Today screen with its records.
        rule.onNodeWithTag("screen.today").assertExists()
        rule.onNodeWithTag("record.m1").assertExists()
        rule.onNodeWithTag("record.w1").assertDoesNotExist()
        val restored = runBlocking { app.repository.snapshot() }
        // Restored records must equal those saved before the backup, and the restored photo must
        // have the original file's byte length.
        assertEquals(saved.records, restored.records)
        assertEquals(image.length(), app.photos.file(restored.photos.single()).length())
    }

    /**
     * The promo code is refused, and the status stays not activated until the install is activated
     * on the server side and refresh is tapped.
     */
    @Test fun startRegistersTheInstallShowsItsStatusRechecksAndRefusesPromoCode() {
        rule.onNodeWithTag("tab.profile").performClick()
        waitForText("Доступ пока не активирован")
        rule.onNodeWithTag("profile.aiAccess").performClick()
        rule.onNodeWithTag("ai.access.promo").performTextInput("SUMMER-25")
        rule.onNodeWithTag("ai.access.redeem").performClick()
        waitForText("Промокод недействителен или больше не доступен")
        rule.onNodeWithTag("ai.access.status.title").assertTextEquals("Доступ пока не активирован")
        // Activation happens outside the app, so only the refresh tap below makes the UI show the
        // 5-of-5 quota.
        standIns.ai.activate(app.aiAccess.state.value.access!!.deviceId, "vision-1", 5)
        rule.onNodeWithTag("ai.access.refresh").performClick()
        waitForText("Осталось сегодня: 5 из 5")
        rule.onNodeWithTag("ai.access.status.title").assertTextEquals("ИИ доступен")
    }

    @Test fun chatTabAnswersAMessage() {
        activate(dailyLimit = 5)
        rule.onNodeWithTag("tab.chat").performClick()
        rule.onNode(hasSetTextAction()).performTextInput("Сколько пить воды?")
        rule.onNodeWithContentDescription("Отправить").performClick()
        // The reply is matched as a substring of the chat's text.
        waitForText("Вы написали: «Сколько пить воды?». Реплик в беседе: 1.")
    }

    @Test fun cameraPhotoInTheMealEditorIsRecognisedAndItsEstimateReset() {
        activate(dailyLimit = 5)
        rule.onNodeWithTag("entry.add").performClick()
        rule.onNodeWithTag("entry.meal").performClick()
        rule.onNodeWithText("Обед").performClick()
        rule.onNodeWithTag("meal.amount").performScrollTo().performTextInput("200 г")
        rule.onNodeWithText("Снять фото").performScrollTo().performClick()
        // The camera writes its picture to the FileProvider address it was given.
        val camera = shadowOf(rule.activity).peekNextStartedActivityForResult().intent
        jpeg(camera.getParcelableExtra(MediaStore.EXTRA_OUTPUT, Uri::class.java)!!)
        // No data intent is sent; the camera's result is the file it wrote.
        answer()
        // The description and the estimate come from the server's answer for this photo and portion.
        waitForText("Приблизительная оценка ИИ")
        // Resetting removes the estimate but keeps the description and amount, as the assertions
        // below check.
        rule.onNodeWithText("Сбросить оценку").performScrollTo().performClick()
        rule.onNodeWithText("Сохранить").performClick()
        // Waits until the save reaches the repository before reading the record.
        waitFor { runBlocking { app.repository.snapshot() }.records.isNotEmpty() }
        val saved = runBlocking { app.repository.snapshot() }.records.single().payload as EntryPayload.Meal
        assertEquals("200 г", saved.amount)
        // \d+ accepts any byte count, since the JPEG's encoded size is not fixed.
        assertTrue(saved.description!!.matches(Regex("Блюдо на фото \\d+ байт, порция «200 г»")))
        assertNull(saved.nutritionEstimate)
        // The saved photoId resolves to a stored photo whose file exists on disk.
        assertTrue(app.photos.file(runBlocking { app.photos.find(saved.photoId!!) }!!).exists())
    }

    @Test fun resumeRestartsTheStepServiceWhenEnabled() {
        // A step counter sensor and the activity-recognition permission are present from the
        // start, so only the saved setting decides whether the service starts.
        shadowOf(app.getSystemService(SensorManager::class.java)).addSensor(SensorBuilder.newBuilder().setType(Sensor.TYPE_STEP_COUNTER).build())
        shadowOf(app).grantPermissions(Manifest.permission.ACTIVITY_RECOGNITION)
        fun resume() = rule.activityRule.scenario.moveToState(Lifecycle.State.STARTED).moveToState(Lifecycle.State.RESUMED)
        resume()
        // With the default settings, resuming starts no service.
        assertNull(shadowOf(app).nextStartedService)
        // Saving SENSOR as the step source makes the next resume start SensorStepService.
        DiarySettingsStore(app).save(DiarySettings(StepSource.SENSOR))
        resume()
        assertEquals(SensorStepService::class.java.name, shadowOf(app).nextStartedService.component?.className)
    }

    @Test fun updateNotificationOpensTheUpdatesCardAndANewerVersionShowsAboveTheApp() {
        // DiaryApplication.onCreate schedules the periodic check.
        assertTrue(app.getSystemService(JobScheduler::class.java)!!.allPendingJobs.any { it.service.className == UpdateNotificationJob::class.java.name })
        // Writes a 1000-byte package into StandIns.updateFolder, next to the manifest.
        File(standIns.updateFolder, "diary.apk").writeBytes(ByteArray(1000) { it.toByte() })
        // The manifest names this app's package and a relative apkUrl, which fetchUpdate resolves
        // against the server address.
        File(standIns.updateFolder, "update.json").writeText(
            """{"packageName":"${app.packageName}","versionCode":30,"versionName":"0.17.0","releaseNotes":"Новые графики",
              "apkUrl":"diary.apk","minSdk":26,"signerSha256":["${"0".repeat(64)}"]}"""
        )
        // The notification's intent reaches the running activity; ActivityScenario knows it by the intent it launched.
        val launch = rule.activity.intent
        InstrumentationRegistry.getInstrumentation().callActivityOnNewIntent(rule.activity, Intent("ru.calrabex.diary.action.OPEN_UPDATES"))
        // Puts back the launch intent that the new intent replaced.
        rule.activity.intent = launch
        // The updates card is already open right after the intent is handled.
        rule.onNodeWithTag("updates.settings").assertExists()
        // Waits until no check is running before tapping check.
        waitFor { !app.updates.controller.state.value.checking }
        rule.onNodeWithTag("updates.check").performScrollTo().performClick()
        waitFor { rule.onAllNodes(hasTestTag("updates.notice")).fetchSemanticsNodes().isNotEmpty() }
        // Both the version title and the release notes must sit inside the notice node.
        listOf("Обновление 0.17.0", "Новые графики").forEach {
            rule.onNode(hasText(it) and hasAnyAncestor(hasTestTag("updates.notice"))).assertExists()
        }
    }
}
