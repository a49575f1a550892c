/*
 * Abstracts the step source so HealthConnectSteps can use any implementation; a null aggregate
 * means no reading.
 */
package ru.calrabex.diary.steps

import android.content.pm.PackageManager
import java.time.Instant

interface HealthStepAccess {
    fun available(): Boolean
    @Throws(PackageManager.NameNotFoundException::class) suspend fun hasReadPermission(): Boolean
    suspend fun aggregate(start: Instant, end: Instant): Long?
}
