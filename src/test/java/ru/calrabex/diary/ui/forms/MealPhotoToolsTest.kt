/*
 * Runs the meal record editor with MealPhotoTools against AiServerStandIn, which the app reaches
 * through the ru.calrabex.diary.ai.server system property. openMeal registers the device through
 * AiAccessCoordinator, has the server activate it with a daily limit and waits for access. It then
 * composes RecordEditor with a result registry that answers any gallery launch with a generated
 * JPEG. The test recognizes one photo, hits the daily limit, lets access expire, and finally saves
 * the meal through a Room-backed RoomDiaryRepository. @Before sets the property before any test
 * calls the coordinator, and stop cancels the scope before the server and database close.
 */
package ru.calrabex.diary.ui.forms

import android.content.Context
import android.graphics.Bitmap
import androidx.activity.compose.LocalActivityResultRegistryOwner
import androidx.activity.result.ActivityResultRegistry
import androidx.activity.result.ActivityResultRegistryOwner
import androidx.activity.result.contract.ActivityResultContract
import androidx.compose.runtime.CompositionLocalProvider
import androidx.compose.runtime.collectAsState
import androidx.compose.runtime.getValue
import androidx.compose.ui.test.junit4.createComposeRule
import androidx.compose.ui.test.onAllNodesWithText
import androidx.compose.ui.test.onNodeWithTag
import androidx.compose.ui.test.onNodeWithText
import androidx.compose.ui.test.performClick
import androidx.compose.ui.test.performScrollTo
import androidx.compose.ui.test.performTextInput
import androidx.core.app.ActivityOptionsCompat
import androidx.core.content.FileProvider
import androidx.room.Room
import androidx.test.core.app.ApplicationProvider
import java.io.File
import java.io.OutputStream
import java.time.LocalDate
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.SupervisorJob
import kotlinx.coroutines.cancel
import kotlinx.coroutines.runBlocking
import org.junit.After
import org.junit.Assert.assertEquals
import org.junit.Before
import org.junit.Rule
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import ru.calrabex.diary.await
import ru.calrabex.diary.ai.AiAccessCoordinator
import ru.calrabex.diary.ai.AiClient
import ru.calrabex.diary.ai.DeviceConnectionStore
import ru.calrabex.diary.data.DiaryDatabase
import ru.calrabex.diary.data.RoomDiaryRepository
import ru.calrabex.diary.domain.EntryPayload
import ru.calrabex.diary.media.PhotoStore
import ru.calrabex.diary.stubs.AiServerStandIn

/** Meal-photo jobs through the record editor, behind the access gate of the stand-in AI server. */
@RunWith(RobolectricTestRunner::class)
class MealPhotoToolsTest {
    @get:Rule val rule = createComposeRule()
    private val server = AiServerStandIn()
    private val context = ApplicationProvider.getApplicationContext<Context>()
    /**
     * Unconfined runs the coordinator's coroutines on the calling thread until their first
     * suspension. SupervisorJob keeps one failed child from cancelling the rest.
     */
    private val scope = CoroutineScope(SupervisorJob() + Dispatchers.Unconfined)
    /**
     * A file database named diary.db with the 1→2, 2→3 and 3→4 migrations registered.
     */
    private val database = Room.databaseBuilder(context, DiaryDatabase::class.java, "diary.db").addMigrations(
        DiaryDatabase.MIGRATION_1_2, DiaryDatabase.MIGRATION_2_3, DiaryDatabase.MIGRATION_3_4,
    ).build()
    private val photos = PhotoStore(context, database.diaryDao())
    /**
     * Both lambdas hand cleanup to PhotoStore: one passes on what the repository gives it, the
     * other retries saved-photo cleanups still pending.
     */
    private val repo = RoomDiaryRepository(database, { photos.cleanupSaved(it) }, { photos.retryPendingSavedCleanup() })
    private val coordinator = AiAccessCoordinator(DeviceConnectionStore(context), AiClient(), scope)

    /** Answers the gallery with a picked JPEG. */
    private val launcher = object : ActivityResultRegistryOwner {
        // onLaunch ignores the contract and input and dispatches a result at once, so every launch
        // from the editor receives the same picked photo.
        override val activityResultRegistry = object : ActivityResultRegistry() {
            override fun <I, O> onLaunch(requestCode: Int, contract: ActivityResultContract<I, O>, input: I, options: ActivityOptionsCompat?) {
                // The file is rewritten under cacheDir/camera on every launch, and its URI uses
                // the packageName.files authority. The provider cache cleared before each test
                // makes this resolve against the current test's cache folder.
                dispatchResult(requestCode, FileProvider.getUriForFile(context, "${context.packageName}.files",
                    File(context.cacheDir, "camera/picked.jpg").apply { parentFile!!.mkdirs(); outputStream().use(::jpeg) }))
            }
        }
    }

    /**
     * A 64×48 ARGB bitmap compressed to JPEG at quality 90.
     */
    private fun jpeg(out: OutputStream) = Bitmap.createBitmap(64, 48, Bitmap.Config.ARGB_8888).compress(Bitmap.CompressFormat.JPEG, 90, out)

    @Before fun start() = System.setProperty("ru.calrabex.diary.ai.server", server.url).let {}

    // FileProvider keeps its roots in a static cache, while each test gets a new cache folder.
    @Before @After fun freshProviderRoots() =
        FileProvider::class.java.getDeclaredField("sCache").run { isAccessible = true; (get(null) as MutableMap<*, *>).clear() }

    @After fun stop() {
        // Cancelled first so that no coordinator coroutine is still running when the server and
        // database shut down.
        scope.cancel()
        server.close()
        System.clearProperty("ru.calrabex.diary.ai.server")
        database.close()
    }

    /** Activates the device on the stand-in (the test's own call) and opens a new meal with the photo tools. */
    private fun openMeal(dailyLimit: Int) {
        coordinator.prepare()
        // Registration is finished once the state holds an access with a deviceId; the server
        // activates that id.
        await("registration") { coordinator.state.value.access != null }
        // Activation enables the vision-1 model with dailyLimit recognitions per day.
        server.activate(coordinator.state.value.access!!.deviceId, "vision-1", dailyLimit)
        coordinator.refresh()
        await("access") { coordinator.currentAccess() != null }
        rule.setContent {
            CompositionLocalProvider(LocalActivityResultRegistryOwner provides launcher) {
                // Collected so that MealPhotoTools recomposes with the new revision whenever the
                // coordinator's access changes, for example when the refusal in the test drops it.
                val revision by coordinator.accessRevision.collectAsState()
                RecordEditor("meal", LocalDate.of(2024, 5, 6), null, { repo.save(it) }, {}, {}, {}, mealTools = { draft, update ->
                    MealPhotoTools(draft, update, photos, AiClient(), { coordinator.currentAccess()?.shared }, {}, revision,
                        { coordinator.currentAccess() }, coordinator::rejected, { coordinator.requireAccess() })
                })
            }
        }
        click("Обед")
        rule.onNodeWithTag("meal.amount").performScrollTo().performTextInput("200 г")
    }

    private fun click(text: String) = rule.onNodeWithText(text).performScrollTo().performClick()

    private fun waitFor(text: String) =
        rule.waitUntil(10_000) { rule.onAllNodesWithText(text, substring = true).fetchSemanticsNodes().isNotEmpty() }

    /**
     * Expects exactly one record with a meal payload; single and the cast throw otherwise.
     */
    private fun saved() = runBlocking { repo.snapshot(null).records.single().payload as EntryPayload.Meal }

    @Test fun dailyLimitAndAccessRefusalShowTheirMessagesAndTheMealIsStillSaved() {
        // A limit of 1 lets the first recognition succeed and makes the following recalculation
        // exceed it.
        openMeal(dailyLimit = 1)
        click("Выбрать фото")
        waitFor("Приблизительная оценка ИИ")
        click("Пересчитать")
        waitFor("Дневной лимит ИИ исчерпан. Доступ восстановится завтра.")
        // Expiring the device on the server makes the next recalculation fail with an access
        // refusal rather than the limit message.
        server.expire(coordinator.state.value.access!!.deviceId)
        click("Пересчитать")
        waitFor("Доступ к ИИ пока не активен")
        // The refusal drops the access, so the tools offer the AI settings instead of recognition.
        waitFor("Настроить ИИ")
        rule.onNodeWithText("Сохранить").performClick()
        rule.waitUntil(10_000) { runBlocking { repo.snapshot(null).records.isNotEmpty() } }
        // The saved meal still has a 240 kcal minimum, so the estimate from the successful
        // recognition survives both refused recalculations.
        assertEquals(240.0, saved().nutritionEstimate!!.caloriesKcalMin!!, 0.0)
    }
}
