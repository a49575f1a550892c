/*
 * Turns a diary snapshot into charts. metricSeries pulls the pressure and weight readings into
 * three series sorted by time. metricSegments splits a series into runs where neighbouring
 * readings are close in calendar days. MetricCharts draws each series on a Canvas, joins points
 * only within a run, and then lists every reading as text. position maps a reading to pixels from
 * the series' overall time and value range. metricSegments compares each point only with the one
 * before it, so it expects time-ordered input, as metricSeries produces.
 */
package ru.calrabex.diary.ui.history

import androidx.compose.foundation.Canvas
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.height
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.ui.Modifier
import androidx.compose.ui.geometry.Offset
import androidx.compose.ui.graphics.drawscope.DrawScope
import androidx.compose.ui.semantics.contentDescription
import androidx.compose.ui.semantics.semantics
import androidx.compose.ui.unit.dp

import java.time.Instant
import java.time.LocalDate
import java.time.ZoneOffset
import java.time.format.DateTimeFormatter
import java.time.temporal.ChronoUnit

import kotlin.math.abs

import ru.calrabex.diary.domain.DiarySnapshot
import ru.calrabex.diary.domain.EntryPayload
import ru.calrabex.diary.domain.PressurePeriod
import ru.calrabex.diary.domain.formatDecimal

/**
 * A Pressure record adds one point to each blood-pressure series, and a Weight record adds one to
 * the weight series. Other payloads are dropped. For pressure, MORNING gets the label "Утро" and
 * every other period gets "Вечер". The final map sorts by atMillis and breaks ties with recordId,
 * so readings with the same timestamp keep a fixed order.
 */
internal fun metricSeries(snapshot: DiarySnapshot): List<MetricSeries> = listOf(
    MetricSeries(
        label = "Систолическое давление",
        unit = "мм рт. ст.",
        points = snapshot.records.mapNotNull { record ->
            (record.payload as? EntryPayload.Pressure)?.let { pressure ->
                MetricPoint(
                    recordId = record.id,
                    date = record.localDate,
                    atMillis = record.atMillis,
                    offsetMinutes = record.offsetMinutes,
                    value = pressure.systolic.toDouble(),
                    detail = if (pressure.period == PressurePeriod.MORNING) "Утро" else "Вечер",
                )
            }
        },
    ),
    MetricSeries(
        label = "Диастолическое давление",
        unit = "мм рт. ст.",
        points = snapshot.records.mapNotNull { record ->
            (record.payload as? EntryPayload.Pressure)?.let { pressure ->
                MetricPoint(
                    recordId = record.id,
                    date = record.localDate,
                    atMillis = record.atMillis,
                    offsetMinutes = record.offsetMinutes,
                    value = pressure.diastolic.toDouble(),
                    detail = if (pressure.period == PressurePeriod.MORNING) "Утро" else "Вечер",
                )
            }
        },
    ),
    MetricSeries(
        label = "Вес",
        unit = "кг",
        points = snapshot.records.mapNotNull { record ->
            (record.payload as? EntryPayload.Weight)?.let { weight ->
                MetricPoint(record.id, record.localDate, record.atMillis, record.offsetMinutes, weight.kilograms)
            }
        },
    ),
    ).map { it.copy(points = it.points.sortedWith(compareBy(MetricPoint::atMillis, MetricPoint::recordId))) }

/** Точки соединяются, когда календарных дней между измерениями не больше трёх. */
internal fun metricSegments(points: List<MetricPoint>, maxGapDays: Long = 3): List<List<MetricPoint>> {
    // A negative limit could never join two points, since the gap is an absolute value. require
    // rejects it with IllegalArgumentException.
    require(maxGapDays >= 0)
    val segments = mutableListOf<MutableList<MetricPoint>>()
    points.forEach { point ->
        val previous = segments.lastOrNull()?.lastOrNull()
        if (previous != null) {
            // The gap counts whole calendar days between the stored ISO dates and ignores time of
            // day. Readings three days apart stay in one segment under the default; readings four
            // days apart start a new one.
            val gap = abs(ChronoUnit.DAYS.between(LocalDate.parse(previous.date), LocalDate.parse(point.date)))
            if (gap <= maxGapDays) {
                segments.last().add(point)
                return@forEach
            }
        }
        // This runs for the first point and whenever the gap is too large. An empty input gives no
        // segments. A lone point forms a one-point segment, which draws no line but still gets its
        // circle.
        segments.add(mutableListOf(point))
    }
    return segments
}

@Composable
fun MetricCharts(
    snapshot: DiarySnapshot,
    modifier: Modifier = Modifier,
) {
    Column(modifier = modifier, verticalArrangement = Arrangement.spacedBy(20.dp)) {
        metricSeries(snapshot).forEach { series ->
            Column(verticalArrangement = Arrangement.spacedBy(8.dp)) {
                Text(series.label, style = MaterialTheme.typography.titleMedium)
                if (series.points.isEmpty()) {
                    Text("Измерений за период нет", color = MaterialTheme.colorScheme.onSurfaceVariant)
                } else {
                    val color = MaterialTheme.colorScheme.primary
                    // Screen readers get every reading as date, value and unit, because the Canvas
                    // itself has no readable content.
                    val chartDescription = series.points.joinToString("; ") { point ->
                        "${point.date}: ${formatDecimal(point.value)} ${series.unit}"
                    }
                    Canvas(
                        modifier = Modifier
                            .fillMaxWidth()
                            .height(120.dp)
                            .semantics { contentDescription = "${series.label}. $chartDescription" },
                    ) {
                        val rawMin = series.points.minOf { it.value }
                        val rawMax = series.points.maxOf { it.value }
                        // If every value is equal, the range is zero and position would divide by
                        // it. Widening the range by one on each side avoids that: all readings at
                        // 80 give a range of 79..81, so the points sit at mid-height.
                        val minValue = if (rawMin == rawMax) rawMin - 1 else rawMin
                        val maxValue = if (rawMin == rawMax) rawMax + 1 else rawMax
                        val minTime = series.points.minOf { it.atMillis }
                        val maxTime = series.points.maxOf { it.atMillis }
                        val padding = 5.dp.toPx()
                        // Lines join only neighbours inside a segment, so a long gap shows as a
                        // break. Circles are drawn afterwards so that they sit on top of the
                        // lines.
                        metricSegments(series.points).forEach { segment ->
                            segment.zipWithNext().forEach { (start, end) ->
                                drawLine(
                                    color = color,
                                    start = position(minTime, maxTime, padding, minValue, maxValue, start),
                                    end = position(minTime, maxTime, padding, minValue, maxValue, end),
                                    strokeWidth = 2.dp.toPx(),
                                )
                            }
                        }
                        series.points.forEach { point ->
                            drawCircle(color, radius = 4.dp.toPx(), center = position(minTime, maxTime, padding, minValue, maxValue, point))
                        }
                    }
                    // The clock time uses the record's own offset, in minutes turned into seconds.
                    // ZoneOffset.ofTotalSeconds throws beyond ±18 hours.
                    series.points.forEach { point ->
                        val localTime = Instant.ofEpochMilli(point.atMillis)
                            .atOffset(ZoneOffset.ofTotalSeconds(point.offsetMinutes * 60))
                            .format(DateTimeFormatter.ofPattern("HH:mm"))
                        // The shown date comes from the stored local date, not from atMillis.
                        val recordedAt = LocalDate.parse(point.date).format(DateTimeFormatter.ofPattern("dd.MM.yyyy"))
                        val detail = point.detail?.let { " · $it" }.orEmpty()
                        Text("$recordedAt $localTime$detail  ·  ${formatDecimal(point.value)} ${series.unit}", style = MaterialTheme.typography.bodySmall)
                    }
                    Text("Линия прерывается при пропуске больше трёх дней.", color = MaterialTheme.colorScheme.onSurfaceVariant, style = MaterialTheme.typography.bodySmall)
                }
            }
        }
    }
}

/** Переводит точку в координаты холста с отступом padding от краёв. */
private fun DrawScope.position(
    minTime: Long,
    maxTime: Long,
    padding: Float,
    minValue: Double,
    maxValue: Double,
    point: MetricPoint,
): Offset {
    // A single timestamp is centred. Otherwise time maps linearly: the earliest reading lands at
    // padding and the latest at width minus padding. With width 100 and padding 5, a reading
    // halfway in time lands at x 50.
    val x = if (minTime == maxTime) size.width / 2 else {
        (((point.atMillis.toDouble() - minTime.toDouble()) / (maxTime - minTime.toDouble())) * (size.width - 2 * padding)).toFloat() + padding
    }
    // Canvas y grows downward, so the value is flipped. With height 120 and padding 5, minValue
    // lands at y 115 and maxValue at y 5.
    val y = (size.height - padding - ((point.value - minValue) / (maxValue - minValue)) * (size.height - 2 * padding)).toFloat()
    return Offset(x, y)
}
