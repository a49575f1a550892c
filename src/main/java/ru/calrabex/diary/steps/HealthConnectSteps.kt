/*
 * Reads one day's step total from a health data source behind HealthStepAccess, turning any
 * failure other than cancellation into false or null. readDay calls hasReadPermission, which calls
 * available, so each read asks the access in a fixed order: availability, then permission, then
 * the aggregate for the day.
 */
package ru.calrabex.diary.steps

import android.content.Context
import androidx.health.connect.client.permission.HealthPermission
import androidx.health.connect.client.records.StepsRecord
import java.time.LocalDate
import java.time.ZoneId
import java.util.concurrent.CancellationException

class HealthConnectSteps(private val access: HealthStepAccess, private val zone: ZoneId = ZoneId.systemDefault()) {
    constructor(context: Context) : this(AndroidHealthStepAccess(context.applicationContext))

    fun available(): Boolean { return try { access.available() } catch (e: Exception) { false } }

    // Cancellation is propagated; any other failure is treated as "no permission".
    suspend fun hasReadPermission(): Boolean { return try {
        if (!available()) return false
        access.hasReadPermission()
    } catch (e: CancellationException) { throw e } catch (e: Exception) { false } }

    // Cancellation is propagated; any other failure yields no reading.
    suspend fun readDay(date: LocalDate): StepReading? { return try {
        if (!hasReadPermission()) return null
        // The bounds run from midnight to the next midnight in zone, so a day with a clock change
        // is covered in full, whether it has 23 or 25 hours.
        val start = date.atStartOfDay(zone).toInstant(); val end = date.plusDays(1).atStartOfDay(zone).toInstant()
        val total = access.aggregate(start, end) ?: return null
        // A negative total is dropped the same way as a missing one.
        StepReading(total.takeIf { it >= 0 } ?: return null, false)
    } catch (e: CancellationException) { throw e } catch (e: Exception) { null } }
    companion object { val PERMISSIONS = setOf(HealthPermission.getReadPermission(StepsRecord::class)) }
}
