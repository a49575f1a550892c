/*
 * One measured value in a metric series, tied to its source record and time.
 */
package ru.calrabex.diary.ui.history

data class MetricPoint(
    val recordId: String,
    val date: String,
    val atMillis: Long,
    val offsetMinutes: Int,
    val value: Double,
    val detail: String? = null,
)
