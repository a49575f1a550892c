/*
 * Checks that HealthConnectSteps, reached through StepSources with the HEALTH_CONNECT source,
 * returns nothing until the app holds READ_STEPS. After the grant it returns the day's step total.
 * HealthConnectStandIn.install seeds the step records before the reader is built.
 */
package ru.calrabex.diary.steps

import android.health.connect.HealthPermissions
import android.os.Process
import androidx.test.core.app.ApplicationProvider
import java.time.LocalDate
import java.time.ZoneId
import kotlinx.coroutines.runBlocking
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertNull
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import ru.calrabex.diary.domain.StepSource
import ru.calrabex.diary.stubs.HealthConnectStandIn

@RunWith(RobolectricTestRunner::class)
class HealthConnectStepsTest {
    @Test
    fun readsTheDayTotalOnlyWithPermission() = runBlocking {
        val app = ApplicationProvider.getApplicationContext<android.app.Application>()
        val day = LocalDate.of(2026, 3, 10)
        // 09:00 in the default zone, so both records are placed relative to the local day.
        val morning = day.atTime(9, 0).atZone(ZoneId.systemDefault()).toInstant()
        HealthConnectStandIn.install(app).apply {
            insertSteps(morning, morning.plusSeconds(3600), 4200)
            // Half of this walk falls on the next day.
            insertSteps(morning.plusSeconds(14 * 3600), morning.plusSeconds(16 * 3600), 1000)
        }
        val health = HealthConnectSteps(app)
        // The card reads Health Connect through StepSources.
        val sources = StepSources({ false }, health::available, { _, _ -> null }, health::readDay)
        assertFalse(health.hasReadPermission())
        assertNull(sources.readDay(day, StepSource.HEALTH_CONNECT))
        // Granted in Health Connect's permission screen.
        app.packageManager.grantRuntimePermission(app.packageName, HealthPermissions.READ_STEPS, Process.myUserHandle())
        // 4200 steps from the 09:00–10:00 record, plus 500 (the half of the 23:00–01:00 record's
        // 1000 steps that falls on this day), gives 4700.
        assertEquals(StepReading(4700, false), sources.readDay(day, StepSource.HEALTH_CONNECT))
    }
}
