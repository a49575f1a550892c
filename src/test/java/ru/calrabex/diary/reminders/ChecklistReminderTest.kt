/*
 * Runs daily checklist reminders end to end under Robolectric. Two items due at 00:00 get alarms
 * from refresh, and firing those alarms posts two notifications. One notification's first action
 * marks its item done, and the other's second action snoozes it. The shadow AlarmManager and
 * NotificationManager are polled with await between steps because delivery is asynchronous. At the
 * end every alarm is cancelled, and a boot broadcast must rebuild the same trigger times,
 * including the snooze.
 */
package ru.calrabex.diary.reminders

import android.Manifest
import android.app.AlarmManager
import android.app.NotificationManager
import android.content.Intent
import androidx.test.core.app.ApplicationProvider
import java.time.LocalDate
import java.time.ZoneOffset
import java.time.ZonedDateTime
import java.util.TimeZone
import kotlinx.coroutines.runBlocking
import org.junit.After
import org.junit.Assert.assertEquals
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.Shadows.shadowOf
import org.robolectric.annotation.Config
import ru.calrabex.diary.DiaryApplication
import ru.calrabex.diary.await
import ru.calrabex.diary.domain.DailyChecklistItem
import ru.calrabex.diary.domain.DailyItemSchedule

@RunWith(RobolectricTestRunner::class)
@Config(application = DiaryApplication::class)
class ChecklistReminderTest {
    private val app = ApplicationProvider.getApplicationContext<DiaryApplication>()
    private val alarms = shadowOf(app.getSystemService(AlarmManager::class.java))
    private val notifications = shadowOf(app.getSystemService(NotificationManager::class.java))
    /**
     * Captured when the test object is built, so restoreZone can undo the zone the test sets.
     */
    private val zone = TimeZone.getDefault()

    @After fun restoreZone() = TimeZone.setDefault(zone)

    /**
     * True when the repository holds a done mark for the item on that date; the date is compared
     * as LocalDate.toString() text.
     */
    private fun marked(itemId: String, date: LocalDate) =
        runBlocking { app.repository.snapshot().dailyMarks.any { it.itemId == itemId && it.localDate == date.toString() && it.done } }

    @Test
    fun remindsMarksDoneSnoozesAndRebuildsAfterBoot() {
        // A zone where it is about noon now, so a snooze never crosses midnight.
        TimeZone.setDefault(TimeZone.getTimeZone(ZoneOffset.ofHours(12 - ZonedDateTime.now(ZoneOffset.UTC).hour)))
        shadowOf(app).grantPermissions(Manifest.permission.POST_NOTIFICATIONS)
        // Read after the zone change, so this is the local date in the noon zone. The offset is 12
        // minus the UTC hour: at 05 UTC it is +07:00, giving a local time near 12:00.
        val today = LocalDate.now()
        // Start of the next local day in epoch millis. Once today's 00:00 reminders are handled,
        // both items expect their next alarm at this instant.
        val tomorrow = today.plusDays(1).atStartOfDay(TimeZone.getDefault().toZoneId()).toInstant().toEpochMilli()
        runBlocking {
            // 00:00 has passed, so today's reminders are due at once.
            for (id in listOf("pill", "walk")) app.repository.addDailyItem(DailyChecklistItem(id, "Дело $id", today.toString(), schedules = listOf(DailyItemSchedule(today.toString(), reminderTime = "00:00"))))
        }
        app.checklistReminders.refresh()
        await("two alarms") { alarms.scheduledAlarms.size == 2 }

        alarms.scheduledAlarms.forEach(alarms::fireAlarm)
        await("two notifications") { notifications.allNotifications.size == 2 }
        // Sorting by title puts "Дело pill" before "Дело walk", so the destructuring assigns pill
        // first.
        val (pill, walk) = notifications.allNotifications.sortedBy { it.extras.getString("android.title") }

        // Action 0 marks the item done: the mark must be stored and its notification removed.
        pill.actions[0].actionIntent.send()
        await("pill done") { marked("pill", today) && notifications.allNotifications.size == 1 }

        val snoozedAt = System.currentTimeMillis()
        // Accepts triggers from 15 minutes to 15 minutes plus 5 s after the tap, allowing for
        // delay between the tap and scheduling.
        val inFifteenMinutes = { at: Long -> at - snoozedAt in 15 * 60_000L..15 * 60_000L + 5_000 }
        walk.actions[1].actionIntent.send()
        await("walk snoozed") { notifications.allNotifications.isEmpty() && alarms.scheduledAlarms.any { inFifteenMinutes(it.triggerAtMs) } }
        val walkAlarm = alarms.scheduledAlarms.single { inFifteenMinutes(it.triggerAtMs) }.triggerAtMs

        // A reboot drops every alarm; the boot broadcast schedules them again.
        val scheduled = alarms.scheduledAlarms.map { it.triggerAtMs }.sorted()
        // Expected alarms: the snoozed walk alarm plus one alarm per item at tomorrow's midnight.
        assertEquals(listOf(walkAlarm, tomorrow, tomorrow), scheduled)
        val manager = app.getSystemService(AlarmManager::class.java)
        // Cancelling each PendingIntent empties the shadow's alarm list, the state a reboot leaves
        // behind.
        alarms.scheduledAlarms.forEach { manager.cancel(it.operation) }
        assertEquals(emptyList<Any>(), alarms.scheduledAlarms)
        app.sendBroadcast(Intent(Intent.ACTION_BOOT_COMPLETED).setPackage(app.packageName))
        // Comparing with the earlier sorted list means the snooze time must also come back after
        // the boot broadcast.
        await("alarms rebuilt") { alarms.scheduledAlarms.map { it.triggerAtMs }.sorted() == scheduled }
    }
}
