/*
 * A named list of MetricPoint values that share one unit of measure.
 */
package ru.calrabex.diary.ui.history

data class MetricSeries(
    val label: String,
    val unit: String,
    val points: List<MetricPoint>,
)
