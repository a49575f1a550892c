package ru.calrabex.diary.steps

import android.content.Context
import android.content.pm.PackageManager
import android.hardware.Sensor
import android.hardware.SensorManager
import android.os.Build
import androidx.core.content.ContextCompat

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
