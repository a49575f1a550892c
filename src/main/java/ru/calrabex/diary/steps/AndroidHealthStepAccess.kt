/*
 * Reads step totals from Health Connect over a time range. client() gates both suspend calls on
 * SDK availability, so callers should check available() first.
 */
package ru.calrabex.diary.steps

import android.content.Context
import android.content.pm.PackageManager
import androidx.health.connect.client.HealthConnectClient
import androidx.health.connect.client.records.StepsRecord
import androidx.health.connect.client.request.AggregateRequest
import androidx.health.connect.client.time.TimeRangeFilter
import java.time.Instant

class AndroidHealthStepAccess(private val context: Context) : HealthStepAccess {

    override fun available(): Boolean =
        HealthConnectClient.getSdkStatus(context) == HealthConnectClient.SDK_AVAILABLE

    private fun client(): HealthConnectClient {
        // Throws IllegalStateException for any SDK status other than available, before a client is
        // created.
        check(available())
        return HealthConnectClient.getOrCreate(context)
    }

    @Throws(PackageManager.NameNotFoundException::class)
    override suspend fun hasReadPermission(): Boolean =
        client().permissionController.getGrantedPermissions()
            .containsAll(HealthConnectSteps.PERMISSIONS)

    override suspend fun aggregate(start: Instant, end: Instant): Long? {
        val aggregated = client().aggregate(
            AggregateRequest(
                metrics = setOf(StepsRecord.COUNT_TOTAL),
                timeRangeFilter = TimeRangeFilter.between(start, end),
            ),
        )
        // Null when the range holds no data for this metric.
        return aggregated[StepsRecord.COUNT_TOTAL]
    }
}
