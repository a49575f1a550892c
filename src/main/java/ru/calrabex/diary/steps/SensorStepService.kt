package ru.calrabex.diary.steps

import android.app.Notification
import android.app.Service
import android.content.Context
import android.content.Intent
import android.content.pm.PackageManager
import android.content.pm.ServiceInfo
import android.hardware.Sensor
import android.hardware.SensorEvent
import android.hardware.SensorEventListener
import android.hardware.SensorManager
import android.os.Build
import android.os.IBinder
import android.provider.Settings
import androidx.core.app.NotificationChannelCompat
import androidx.core.app.NotificationCompat
import androidx.core.app.NotificationManagerCompat
import androidx.core.app.ServiceCompat
import androidx.core.content.ContextCompat
import java.time.LocalDate
import java.util.concurrent.CancellationException
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.SupervisorJob
import kotlinx.coroutines.cancel
import kotlinx.coroutines.channels.Channel
import kotlinx.coroutines.flow.MutableStateFlow
import kotlinx.coroutines.flow.StateFlow
import kotlinx.coroutines.flow.asStateFlow
import kotlinx.coroutines.launch
import ru.calrabex.diary.DiaryApplication
import ru.calrabex.diary.R
import ru.calrabex.diary.domain.StepSource
import ru.calrabex.diary.settings.DiarySettingsStore

fun sensorAvailable(context: Context): Boolean {
    val manager = context.getSystemService(SensorManager::class.java)
    // A missing SensorManager and a missing step counter both count as unavailable.
    return manager?.getDefaultSensor(Sensor.TYPE_STEP_COUNTER) != null
}

/**
 * Below Android 10, ACTIVITY_RECOGNITION is not a runtime permission, so it is treated as granted.
 */
fun sensorPermissionGranted(context: Context): Boolean =
    Build.VERSION.SDK_INT < Build.VERSION_CODES.Q ||
        ContextCompat.checkSelfPermission(
            context,
            android.Manifest.permission.ACTIVITY_RECOGNITION,
        ) == PackageManager.PERMISSION_GRANTED

/**
 * Foreground service that counts steps with the step-counter sensor while its collection session
 * is current, saving the day's total as the "steps-sensor-<date>" record.
 */
class SensorStepService : Service(), SensorEventListener {
    private val gate = SensorMutations.gate
    private val scope = CoroutineScope(SupervisorJob() + Dispatchers.IO)
    // Saved one by one in arrival order: the first reading after a gap is the baseline of the next.
    private val observations = Channel<SensorObservation>(Channel.UNLIMITED)
    private val accumulator by lazy { StepAccumulator(PreferenceStepStore(this)) }
    private var session: Long? = null

    override fun onBind(intent: Intent?): IBinder? = null

    override fun onCreate() {
        super.onCreate()
        val repository = (application as DiaryApplication).repository
        // The hardware counter restarts from zero on boot, so the boot count tells counters apart.
        val bootId = Settings.Global.getInt(contentResolver, Settings.Global.BOOT_COUNT, 0).toString()
        scope.launch {
            for (observation in observations) {
                try {
                    if (saveSensorObservation(observation, gate, accumulator, bootId, repository)) {
                        publish(SensorCollectionStatus.RUNNING, System.currentTimeMillis())
                        NotificationManagerCompat.from(this@SensorStepService).notify(NOTIFICATION_ID, notification())
                    }
                } catch (e: CancellationException) { throw e } catch (e: Exception) {
                    publish(SensorCollectionStatus.ERROR)
                }
            }
        }
    }

    override fun onStartCommand(intent: Intent?, flags: Int, startId: Int): Int {
        // A service started with startForegroundService must enter the foreground even when it
        // stops at once.
        ServiceCompat.startForeground(this, NOTIFICATION_ID, notification(), ServiceInfo.FOREGROUND_SERVICE_TYPE_HEALTH)
        if (session?.let(gate::isCurrentCollectionSession) == true) return START_STICKY
        // A restarted process may find a restore's reseed unfinished.
        val token = if (PreferenceStepStore(this).reconciliationPending()) null else gate.beginCollectionSession()
        if (token == null) {
            // A restore holds the gate or left its reseed unfinished; the next resume starts again.
            publish(SensorCollectionStatus.RESTRICTED)
            stopSelf()
            return START_NOT_STICKY
        }
        val manager = getSystemService(SensorManager::class.java)
        val sensor = manager?.getDefaultSensor(Sensor.TYPE_STEP_COUNTER)
        if (sensor == null || !sensorPermissionGranted(this) || !manager.registerListener(this, sensor, SensorManager.SENSOR_DELAY_NORMAL)) {
            gate.finishCollectionSession(token) { publish(SensorCollectionStatus.ERROR) }
            stopSelf()
            return START_NOT_STICKY
        }
        session = token
        publish(SensorCollectionStatus.RUNNING)
        return START_STICKY
    }

    override fun onSensorChanged(event: SensorEvent) {
        val token = session ?: return
        // A restore or stop() ended this session; the service goes with it.
        if (!gate.isCurrentCollectionSession(token)) { stopSelf(); return }
        val epoch = gate.observationEpoch() ?: return
        observations.trySend(SensorObservation(LocalDate.now(), event.values[0].toLong(), epoch))
    }

    override fun onAccuracyChanged(sensor: Sensor?, accuracy: Int) {}

    override fun onDestroy() {
        getSystemService(SensorManager::class.java)?.unregisterListener(this)
        // Steps taken while nothing listens are not counted: the next reading starts a new baseline.
        session?.let { gate.finishCollectionSession(it) { accumulator.markGap(); publish(SensorCollectionStatus.STOPPED) } }
        scope.cancel()
        super.onDestroy()
    }

    private fun notification(): Notification {
        NotificationManagerCompat.from(this).createNotificationChannel(
            NotificationChannelCompat.Builder(CHANNEL, NotificationManagerCompat.IMPORTANCE_LOW).setName("Сбор шагов").build(),
        )
        return NotificationCompat.Builder(this, CHANNEL)
            .setSmallIcon(R.drawable.ic_notification)
            .setContentTitle("Сбор шагов включён")
            .setContentText("Сегодня: ${accumulator.read(LocalDate.now())?.total ?: 0} шагов")
            .setOngoing(true)
            .setOnlyAlertOnce(true)
            .build()
    }

    companion object {
        internal const val CHANNEL = "step-counter"
        private const val NOTIFICATION_ID = 2001
        private val mutableState = MutableStateFlow(SensorCollectionState())
        val state: StateFlow<SensorCollectionState> = mutableState.asStateFlow()

        private fun publish(status: SensorCollectionStatus, observedAt: Long? = mutableState.value.lastObservationAtMillis) {
            mutableState.value = SensorCollectionState(status, observedAt)
        }

        fun start(context: Context): SensorStartResult {
            val app = context.applicationContext
            if (!sensorAvailable(app)) return SensorStartResult.UNAVAILABLE
            if (!sensorPermissionGranted(app)) return SensorStartResult.PERMISSION_REQUIRED
            // A restore whose reseed did not finish leaves the counter unprepared.
            if (PreferenceStepStore(app).reconciliationPending()) return SensorStartResult.RESTRICTED
            val gate = SensorMutations.gate
            return gate.withStartIfAllowed {
                try {
                    // A running session keeps its state; a repeated start only re-delivers the command.
                    gate.withNoCollectionSession { publish(SensorCollectionStatus.STARTING) }
                    ContextCompat.startForegroundService(app, Intent(app, SensorStepService::class.java))
                    SensorStartResult.STARTED
                } catch (e: IllegalStateException) {
                    // Android refuses foreground starts from the background.
                    publish(SensorCollectionStatus.RESTRICTED)
                    SensorStartResult.RESTRICTED
                }
            } ?: SensorStartResult.RESTRICTED
        }

        fun resumeIfEnabled(context: Context) {
            if (DiarySettingsStore(context).load().stepSource == StepSource.SENSOR) start(context)
        }

        /** Ends collection without changing the chosen step source. */
        fun stop(context: Context) {
            val app = context.applicationContext
            SensorMutations.gate.stopCollectionSessions {
                StepAccumulator(PreferenceStepStore(app)).markGap()
                publish(SensorCollectionStatus.STOPPED)
            }
            app.stopService(Intent(app, SensorStepService::class.java))
        }
    }
}
