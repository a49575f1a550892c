package ru.calrabex.diary.ui

import android.Manifest
import android.app.AlarmManager
import android.os.Looper
import androidx.activity.ComponentActivity
import androidx.compose.runtime.collectAsState
import androidx.compose.ui.test.junit4.createAndroidComposeRule
import androidx.compose.ui.test.onAllNodesWithText
import androidx.compose.ui.test.onNodeWithTag
import androidx.compose.ui.test.onNodeWithText
import androidx.compose.ui.test.performClick
import androidx.compose.ui.test.performScrollTo
import androidx.compose.ui.test.performTextInput
import java.time.LocalDate
import kotlinx.coroutines.runBlocking
import org.junit.Assert.assertEquals
import org.junit.Rule
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.Shadows.shadowOf
import org.robolectric.annotation.Config
import ru.calrabex.diary.DiaryApplication
import ru.calrabex.diary.domain.DailyChecklistItem
import ru.calrabex.diary.ui.today.DayViewModel

@RunWith(RobolectricTestRunner::class)
@Config(application = DiaryApplication::class)
class DayChecklistTest {
    @get:Rule val rule = createAndroidComposeRule<ComponentActivity>()
    private val app get() = rule.activity.application as DiaryApplication
    private val today = LocalDate.now()

    /** The day view model observes on the main looper, which the compose rule alone does not run. */
    private fun until(done: () -> Boolean) = rule.waitUntil(5_000) { shadowOf(Looper.getMainLooper()).idle(); done() }

    private fun items() = runBlocking { app.repository.snapshot().dailyItems }

    /** Today's checklist card over the app's repository, with the given items stored first. */
    private fun show(vararg stored: String) {
        runBlocking { stored.forEach { app.repository.addDailyItem(DailyChecklistItem(it, "Таблетка $it", today.toString())) } }
        val model = DayViewModel(app.repository)
        var rows = -1
        rule.setContent { model.day.collectAsState().value?.let { rows = it.checklist.size; DayChecklist(model, it) } }
        until { rows == stored.size }
    }

    private fun openSchedule(id: String) {
        rule.onNodeWithTag("checklist.manage.$id").performClick()
        rule.onNodeWithText("Запланировать…").performClick()
        rule.onNodeWithTag("checklist.schedule.reminder").performScrollTo().performClick()
    }

    @Test
    fun addsAnItem() {
        show()
        rule.onNodeWithTag("checklist.add").performClick()
        rule.onNodeWithTag("checklist.name").performTextInput("  Прогулка ")
        rule.onNodeWithTag("checklist.confirm").performClick()
        until { rule.onAllNodesWithText("0 из 1 отмечено").fetchSemanticsNodes().isNotEmpty() }
        assertEquals("Прогулка" to today.toString(), items().single().let { it.title to it.startDate })
    }

    @Test
    fun ticksAnItem() {
        show("pill")
        rule.onNodeWithTag("checklist.toggle.pill").performClick()
        // The day's snapshot reads the mark back from the repository.
        until { rule.onAllNodesWithText("1 из 1 отмечено").fetchSemanticsNodes().isNotEmpty() }
    }

    @Test
    fun scheduledReminderGetsAnAlarm() {
        val alarms = shadowOf(app.getSystemService(AlarmManager::class.java))
        show("pill")
        openSchedule("pill")
        rule.onNodeWithTag("checklist.schedule.save").performClick()
        until { alarms.scheduledAlarms.size == 1 }
        assertEquals("09:00", items().single().schedules.single().reminderTime)
    }

    @Test
    fun archivesAnItem() {
        show("pill")
        rule.onNodeWithTag("checklist.manage.pill").performClick()
        rule.onNodeWithText("В архив").performClick()
        rule.onNodeWithTag("checklist.confirm").performClick()
        until { items().single().archivedFrom == today.toString() }
    }

    @Test
    fun scheduleDialogAsksForNotifications() {
        show("pill")
        openSchedule("pill")
        rule.onNodeWithText("Уведомления выключены", substring = true).assertExists()
        rule.onNodeWithTag("checklist.schedule.permission").performScrollTo().performClick()
        assertEquals(Manifest.permission.POST_NOTIFICATIONS, shadowOf(rule.activity).lastRequestedPermission.requestedPermissions.single())
    }
}
