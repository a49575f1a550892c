/*
 * Summarizes a backup: schema version, optional date range, and item counts, the later counts
 * defaulting to zero.
 */
package ru.calrabex.diary.backup

data class BackupPreview(
    val schemaVersion: Int,
    val fromDate: String?,
    val toDate: String?,
    val recordCount: Int,
    val photoCount: Int,
    val dailyItemCount: Int = 0,
    val dailyMarkCount: Int = 0,
    val savedMealCount: Int = 0,
    val goalRevisionCount: Int = 0,
)
