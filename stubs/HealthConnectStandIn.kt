// Stand-in for Health Connect, the system health-data service these machines lack. Under Robolectric it
// is published as the "healthconnect" system service, so androidx HealthConnectClient (Android 14+) reaches
// it through the platform's own HealthConnectManager, as on a phone. It keeps the step records other apps
// wrote and answers aggregate requests for the steps total, refusing callers without READ_STEPS.
package ru.calrabex.diary.stubs

import android.content.AttributionSource
import android.content.Context
import android.content.pm.PackageInfo
import android.content.pm.PackageManager
import android.health.connect.AggregateRecordsResponse
import android.health.connect.AggregateResult
import android.health.connect.HealthConnectException
import android.health.connect.HealthPermissions
import android.health.connect.aidl.AggregateDataRequestParcel
import android.health.connect.aidl.AggregateDataResponseParcel
import android.health.connect.aidl.HealthConnectExceptionParcel
import android.health.connect.aidl.IAggregateRecordsResponseCallback
import android.health.connect.aidl.IHealthConnectService
import android.health.connect.datatypes.StepsRecord
import java.time.Duration
import java.time.Instant
import org.robolectric.shadows.ShadowServiceManager

/**
 * Only aggregateRecords is overridden, so every other call, such as inserting or reading records,
 * falls to the AIDL-generated Default, which does nothing and never answers its callback, whereas
 * the real Health Connect service serves them.
 */
class HealthConnectStandIn private constructor(private val context: Context) : IHealthConnectService.Default() {
    private class Steps(val start: Instant, val end: Instant, val count: Long, val origin: String)

    private val steps = mutableListOf<Steps>()

    /** Records steps as a tracker app would write them. */
    fun insertSteps(start: Instant, end: Instant, count: Long, origin: String = "com.example.tracker") = synchronized(steps) {
        require(start.isBefore(end) && count >= 0)
        steps += Steps(start, end, count, origin)
    }

    override fun aggregateRecords(source: AttributionSource, request: AggregateDataRequestParcel, callback: IAggregateRecordsResponseCallback) {
        val total = StepsRecord.STEPS_COUNT_TOTAL.aggregationTypeIdentifier
        // Health permissions are runtime permissions of the calling package.
        val caller = context.packageManager.getPackageInfo(source.packageName!!, PackageManager.GET_PERMISSIONS)
        val index = caller.requestedPermissions.orEmpty().indexOf(HealthPermissions.READ_STEPS)
        if (index < 0 || caller.requestedPermissionsFlags!![index] and PackageInfo.REQUESTED_PERMISSION_GRANTED == 0) {
            return callback.onError(HealthConnectExceptionParcel(HealthConnectException(HealthConnectException.ERROR_SECURITY, "READ_STEPS not granted")))
        }
        // The real service aggregates many record types; this one refuses any aggregate but the
        // steps total with ERROR_UNSUPPORTED_OPERATION.
        if (request.aggregateIds.any { it != total }) {
            return callback.onError(HealthConnectExceptionParcel(HealthConnectException(HealthConnectException.ERROR_UNSUPPORTED_OPERATION)))
        }
        val from = Instant.ofEpochMilli(request.startTime)
        val to = Instant.ofEpochMilli(request.endTime)
        // A record crossing the window's edge counts with the share of its time inside it.
        val inside = synchronized(steps) { steps.filter { it.start < to && it.end > from } }
        val sum = inside.sumOf { record ->
            val overlap = Duration.between(maxOf(record.start, from), minOf(record.end, to)).toMillis()
            record.count * overlap / Duration.between(record.start, record.end).toMillis()
        }
        val result = AggregateResult(sum).setDataOrigins(inside.map { it.origin }.distinct())
        callback.onResult(AggregateDataResponseParcel(listOf(AggregateRecordsResponse<Long>(mapOf(total to result)))))
    }

    companion object {
        /** Publishes a new, empty Health Connect for this Robolectric run. */
        fun install(context: Context) = HealthConnectStandIn(context.applicationContext).also {
            ShadowServiceManager.addBinderService(Context.HEALTHCONNECT_SERVICE, IHealthConnectService::class.java, it)
        }
    }
}
