/*
 * Exercises SensorStepService against a step-counter sensor registered with Robolectric's
 * SensorManager. The helpers start the service the way resumeIfEnabled requests, feed cumulative
 * counter readings and read the day's steps record from the repository. The first test checks
 * counting from a baseline, stopping, and a fresh baseline after restart. The second checks that
 * withSensorRestoreBoundary stops collection, drops readings taken during a repository replace,
 * and lets collection resume from the restored total. Readings are followed by await because the
 * record updates asynchronously.
 */
package ru.calrabex.diary.steps

import android.Manifest
import android.hardware.Sensor
import android.hardware.SensorManager
import androidx.test.core.app.ApplicationProvider
import java.time.LocalDate
import kotlinx.coroutines.runBlocking
import org.junit.Assert.assertEquals
import org.junit.Assert.assertNull
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.Shadows.shadowOf
import org.robolectric.annotation.Config
import org.robolectric.shadows.SensorBuilder
import org.robolectric.shadows.SensorEventBuilder
import ru.calrabex.diary.DiaryApplication
import ru.calrabex.diary.await
import ru.calrabex.diary.domain.DiaryRecord
import ru.calrabex.diary.domain.EntryPayload
import ru.calrabex.diary.domain.StepSource
import ru.calrabex.diary.settings.DiarySettings
import ru.calrabex.diary.settings.DiarySettingsStore

@RunWith(RobolectricTestRunner::class)
@Config(application = DiaryApplication::class)
class SensorStepServiceTest {
    private val app = ApplicationProvider.getApplicationContext<DiaryApplication>()
    private val sensors = app.getSystemService(SensorManager::class.java)
    /**
     * Registering a TYPE_STEP_COUNTER sensor with the shadow SensorManager gives the service a
     * counter to listen to.
     */
    private val counter = SensorBuilder.newBuilder().setType(Sensor.TYPE_STEP_COUNTER).build().also { shadowOf(sensors).addSensor(it) }
    /**
     * Id of today's sensor record; steps() looks the record up by this id.
     */
    private val recordId = "steps-sensor-${LocalDate.now()}"

    /**
     * Null while no such record exists or its payload is not Steps.
     */
    private fun steps() = runBlocking { (app.repository.snapshot().records.singleOrNull { it.id == recordId }?.payload as? EntryPayload.Steps)?.total }

    private fun count(value: Float) = shadowOf(sensors).sendSensorEventToListeners(SensorEventBuilder.newBuilder(counter, floatArrayOf(value)).build())

    /** Starts the service the way resumeIfEnabled asks Android to. */
    private fun resume() {
        SensorStepService.resumeIfEnabled(app)
        // Null when resumeIfEnabled started nothing. Otherwise the started intent goes to a
        // Robolectric-built service, which runs onCreate and then onStartCommand.
        val started = shadowOf(app).nextStartedService ?: return
        Robolectric.buildService(SensorStepService::class.java, started).create().startCommand(0, 1)
    }

    @Test
    fun collectsWhileEnabledAndStops() {
        shadowOf(app).grantPermissions(Manifest.permission.ACTIVITY_RECOGNITION)
        DiarySettingsStore(app).save(DiarySettings(StepSource.SENSOR))
        resume()
        assertEquals(SensorCollectionStatus.RUNNING, SensorStepService.state.value.status)
        // The first reading is the baseline; the day's record grows by what the counter adds.
        count(1000f)
        await("baseline") { steps() == 0L }
        // Counter values are cumulative: 1250 - 1000 = 250 steps since the baseline.
        count(1250f)
        await("250 steps") { steps() == 250L }

        SensorStepService.stop(app)
        assertEquals(SensorStepService::class.java.name, shadowOf(app).nextStoppedService.component?.className)
        // With the service stopped, this reading reaches no listener, so the total stays at 250.
        count(1400f)
        assertEquals(250L, steps())
        // Steps taken while stopped are not counted: the restarted service takes a new baseline.
        resume()
        // 1500 becomes the new baseline and 1600 adds 100, so 250 + 100 = 350.
        count(1500f)
        count(1600f)
        await("350 steps") { steps() == 350L }
    }

    @Test
    fun restorePausesAndReseeds() {
        shadowOf(app).grantPermissions(Manifest.permission.ACTIVITY_RECOGNITION)
        DiarySettingsStore(app).save(DiarySettings(StepSource.SENSOR))
        resume()
        count(100f)
        await("baseline") { steps() == 0L }
        val restored = DiaryRecord(recordId, LocalDate.now().toString(), 0, 0, 1, EntryPayload.Steps(5000, StepSource.SENSOR, false))
        runBlocking {
            withSensorRestoreBoundary(app, app.repository) {
                // Readings during the restore are dropped.
                count(900f)
                // Replacing the snapshot swaps today's record for the restored one holding 5000
                // steps.
                app.repository.replace(app.repository.snapshot().copy(records = listOf(restored)))
            }
        }
        assertEquals(SensorCollectionStatus.STOPPED, SensorStepService.state.value.status)
        // The restore must leave the mutation gate without a reconciliation error.
        assertNull(SensorMutations.gate.state.value.reconciliationError)
        resume()
        // After resume, 1000 is a fresh baseline and 1100 adds 100, giving 5100. Had the 900
        // reading from the restore been kept as the baseline, the two readings would add 200 and
        // give 5200.
        count(1000f)
        count(1100f)
        await("restored total and 100 more") { steps() == 5100L }
    }
}
