/*
 * Turns a DiarySnapshot into a day-by-day report and writes it out as a PDF. `from` picks the days
 * to show, keeps only the newest revision of each record, and converts each record into a
 * ReportEntry of label/value pairs. It then adds per-day placeholders, the checklist, nutrition
 * totals, drink totals, a steps note and a stool summary. `write` passes the finished report to
 * PdfReportWriter under a caller-supplied mutex. Every timestamp is shown in the UTC offset saved
 * with its own record.
 */
package ru.calrabex.diary.export

import android.content.Context
import android.net.Uri
import java.time.Instant
import java.time.LocalDate
import java.time.ZoneOffset
import java.time.format.DateTimeFormatter
import java.time.temporal.ChronoUnit
import kotlinx.coroutines.sync.Mutex
import kotlinx.coroutines.sync.withLock

import ru.calrabex.diary.domain.DateRange
import ru.calrabex.diary.domain.DayState
import ru.calrabex.diary.domain.DiaryRecord
import ru.calrabex.diary.domain.DiarySnapshot
import ru.calrabex.diary.domain.DrinkType
import ru.calrabex.diary.domain.EntryPayload
import ru.calrabex.diary.domain.MealType
import ru.calrabex.diary.domain.NutritionEstimate
import ru.calrabex.diary.domain.PhotoRef
import ru.calrabex.diary.domain.PortionBasis
import ru.calrabex.diary.domain.PressurePeriod
import ru.calrabex.diary.domain.StepSource
import ru.calrabex.diary.domain.coverage
import ru.calrabex.diary.domain.dailyChecklistRows
import ru.calrabex.diary.domain.display
import ru.calrabex.diary.domain.displayName
import ru.calrabex.diary.domain.drinkTotals
import ru.calrabex.diary.domain.formatDecimal
import ru.calrabex.diary.domain.nutritionFieldsForDisplay
import ru.calrabex.diary.domain.nutritionTotals
import ru.calrabex.diary.domain.sleepDurationMinutes
import ru.calrabex.diary.domain.sourceLabel
import ru.calrabex.diary.media.PhotoStore

data class DiaryReport(val days: List<ReportDay>) {
    companion object {
        /**
         * With no range, every stored day is used, sorted by date string. With a range, every date
         * from start to end inclusive appears, even dates that have no stored day.
         */
        fun from(snapshot: DiarySnapshot, range: DateRange? = null): DiaryReport {
            val photosById = snapshot.photos.associateBy { it.id }
            val selectedDays = if (range == null) {
                snapshot.days.sortedBy { it.localDate }
            } else {
                // The range is inclusive, so equal from and to give length 1. A `to` one day
                // before `from` gives -1 + 1 = 0, so `0 until length` is empty and the report has
                // no days.
                val length = ChronoUnit.DAYS.between(range.from, range.to) + 1
                // Longer ranges fail here with an IllegalArgumentException that carries a message
                // meant for the user.
                require(length <= 10_000) { "Выберите меньший период отчёта" }
                // If two stored days share a date, associateBy keeps the last one.
                val byDate = snapshot.days.associateBy { it.localDate }
                (0 until length).map { offset ->
                    val date = range.from.plusDays(offset).toString()
                    // An absent date gets an empty DayState, so it still prints with placeholders
                    // and "Не отмечено" summaries.
                    byDate[date] ?: DayState(date)
                }
            }
            // Only the latest revision of each record counts, as in the weekly summary.
            val latest = snapshot.records.groupBy { it.id }.map { (_, group) -> group.maxBy { it.updatedAtMillis } }
            return DiaryReport(selectedDays.map { day ->
                val records = latest
                    .filter { it.localDate == day.localDate }
                    .sortedWith(compareBy<DiaryRecord>({ it.atMillis }, { it.id }))
                val entries = mutableListOf<ReportEntry>()
                records.forEach { record ->
                    var category = "Сон"
                    var optionalValue = "Не отмечено"
                    var photo: PhotoRef? = null
                    // Only the clock time is shown here, in the offset stored with the record.
                    val fields = mutableListOf("Время" to record.atMillis.time(record.offsetMinutes))
                    when (val payload = record.payload) {
                        is EntryPayload.Meal -> {
                            category = when (payload.mealType) {
                                MealType.BREAKFAST -> "Завтрак"; MealType.LUNCH -> "Обед"
                                MealType.DINNER -> "Ужин"; MealType.SNACK -> "Перекус"
                            }
                            // For example, hunger 3 becomes "3 из 5". The same text is reused in
                            // the "Голод" field.
                            optionalValue = payload.hunger?.let { "$it из 5" } ?: "Не отмечено"
                            fields += listOf(
                                "Что съедено" to payload.description.marked(),
                                "Количество" to payload.amount.marked(), "Голод" to optionalValue,
                                "Настроение" to payload.mood.marked(),
                                "Причина еды" to payload.reason.marked()
                            )
                            // A photo id that is not in the snapshot leaves the entry without a
                            // photo.
                            photo = photosById[payload.photoId]
                            payload.nutritionEstimate?.let {
                                fields += nutritionFields(it, record.offsetMinutes)
                            }
                        }
                        is EntryPayload.Pressure -> {
                            category = if (payload.period == PressurePeriod.MORNING) {
                                "Давление утром"
                            } else {
                                "Давление вечером"
                            }
                            // With no pulse, the default "Не отмечено" stays in the field.
                            payload.pulse?.let { optionalValue = "$it уд/мин" }
                            fields += listOf(
                                "Давление" to "${payload.systolic}/${payload.diastolic} мм рт. ст.",
                                "Пульс" to optionalValue, "Заметка" to payload.note.marked()
                            )
                        }
                        is EntryPayload.Water -> {
                            category = payload.displayName
                            optionalValue = when (payload.sugar) {
                                true -> "Есть"; false -> "Нет"; null -> "Не отмечено"
                            }
                            fields += listOf(
                                "Объём" to "${payload.millilitres} мл",
                                "Сахар" to optionalValue
                            )
                            payload.nutritionEstimate?.let {
                                fields += nutritionFields(it, record.offsetMinutes)
                            }
                        }
                        is EntryPayload.Stool -> {
                            category = "Стул"
                            optionalValue = when (payload.discomfort) {
                                true -> "Да"; false -> "Нет"; null -> "Не отмечено"
                            }
                            fields += listOf(
                                "Консистенция" to payload.consistency.marked(),
                                "Дискомфорт" to optionalValue,
                                "Заметка" to payload.note.marked()
                            )
                        }
                        is EntryPayload.Sleep -> {
                            // Start and end include the date because the two can fall on different
                            // days.
                            fields += listOf(
                                "С" to payload.startMillis.time(record.offsetMinutes, true),
                                "До" to payload.endMillis.time(record.offsetMinutes, true),
                                "Продолжительность" to "${sleepDurationMinutes(payload.startMillis, payload.endMillis)} мин"
                            )
                        }
                        is EntryPayload.Weight -> {
                            fields += listOf(
                                "Вес" to "${formatDecimal(payload.kilograms)} кг",
                                "Заметка" to payload.note.marked()
                            )
                            category = "Вес"
                        }

                        is EntryPayload.Steps -> {
                            val sourceLabel = when (payload.source) {
                                StepSource.MANUAL -> "Вручную"
                                StepSource.SENSOR -> "Датчик телефона"
                                StepSource.HEALTH_CONNECT -> "Health Connect"
                            }
                            fields += listOf(
                                "Шаги" to payload.total.toString(),
                                "Источник" to sourceLabel,
                                "Полнота" to if (payload.complete) "Полный день" else "неполный день"
                            )
                            category = "Шаги"
                        }
                    }
                    entries += ReportEntry(category, fields, photo)
                }
                // Placeholders and summaries are appended after all recorded entries.
                // Categories that have no record on this day get a placeholder entry
                val missing = (MealType.entries.map { meal ->
                    val label = when (meal) {
                        MealType.BREAKFAST -> "Завтрак"; MealType.LUNCH -> "Обед"
                        MealType.DINNER -> "Ужин"; MealType.SNACK -> "Перекус"
                    }
                    label to records.any { (it.payload as? EntryPayload.Meal)?.mealType == meal }
                } + listOf(
                    "Давление утром" to records.any { (it.payload as? EntryPayload.Pressure)?.period == PressurePeriod.MORNING },
                    "Давление вечером" to records.any { (it.payload as? EntryPayload.Pressure)?.period == PressurePeriod.EVENING },
                    "Напитки" to records.any { it.payload is EntryPayload.Water },
                    "Сон" to records.any { it.payload is EntryPayload.Sleep },
                    "Вес" to records.any { it.payload is EntryPayload.Weight },
                    "Шаги" to records.any { it.payload is EntryPayload.Steps }
                )).filter { !it.second }
                missing.forEach {
                    entries += ReportEntry(it.first, listOf("Запись" to "Не отмечено"))
                }
                // LocalDate.parse throws if the day's date string is not ISO formatted.
                val checklist = dailyChecklistRows(
                    snapshot.dailyItems,
                    snapshot.dailyMarks,
                    LocalDate.parse(day.localDate)
                )
                if (checklist.isNotEmpty()) {
                    entries += ReportEntry(
                        "Мои пункты",
                        checklist.map {
                            it.item.title to if (it.done) "Отмечено" else "Не отмечено"
                        }
                    )
                }
                val totals = records.nutritionTotals(day.localDate)
                if (totals.eligibleCount > 0) {
                    // The first totals field is labelled in kilocalories and the rest in grams.
                    // This depends on nutritionTotals putting energy first.
                    val totalFields = totals.fields.mapIndexed { index, field ->
                        field.first to "${field.second.display(
                            if (index == 0) "ккал" else "г"
                        )} · ${field.second.coverage(totals.eligibleCount)}"
                    }
                    // One approximate field is enough to add the note for the whole day.
                    val totalNotes = if (totals.fields.any { it.second.approximate }) {
                        listOf("Примечание" to "Содержит приблизительные оценки")
                    } else {
                        emptyList()
                    }
                    entries += ReportEntry("КБЖУ за день", totalFields + totalNotes)
                }
                val drinks = records.drinkTotals()
                // The drinks summary appears only when the day has at least one drink record.
                // "Вода" reads "Не отмечено" when none of those drinks is of kind WATER, even if
                // the all-drinks total is above zero.
                if (records.any { it.payload is EntryPayload.Water }) {
                    val hasWaterDrinks = records.any {
                        (it.payload as? EntryPayload.Water)?.kind == DrinkType.WATER
                    }
                    entries += ReportEntry("Напитки за день", listOf(
                        "Вода" to if (hasWaterDrinks) "${drinks.waterMillilitres} мл" else "Не отмечено",
                        "Все напитки" to "${drinks.allDrinkMillilitres} мл"
                    ))
                }
                val stepEntries = records.count { it.payload is EntryPayload.Steps }
                // Two or more step records get a note saying their values are listed separately
                // and not added together.
                if (stepEntries > 1) {
                    entries += ReportEntry("Источники шагов", listOf("Примечание" to "Источники указаны отдельно; значения не суммируются."))
                }
                // The stool summary counts the day's stool records. With none, it falls back to
                // the day's confirmed "none" flag, and otherwise reads "Не отмечено".
                ReportDay(day.localDate, entries, day.note.marked(), when {
                    records.any { it.payload is EntryPayload.Stool } -> "Эпизодов: ${records.count { it.payload is EntryPayload.Stool }}"
                    day.noStoolConfirmed -> "Не было"
                    else -> "Не отмечено"
                })
            })
        }

        /**
         * Null, empty and whitespace-only text all show as "Не отмечено".
         */
        private fun String?.marked(): String = if (isNullOrBlank()) "Не отмечено" else this

        /**
         * The fields come in this order: the estimate's own display fields, the source label, the
         * model id (only if not blank), the analysis date in the record's offset, and the photo
         * portion text for photo-based estimates.
         */
        private fun nutritionFields(estimate: NutritionEstimate, offset: Int) =
            buildList {
                addAll(estimate.nutritionFieldsForDisplay())
                add("Источник КБЖУ" to estimate.sourceLabel())
                if (estimate.modelId.isNotBlank()) {
                    add("Источник расчёта" to estimate.modelId)
                }
                add("Дата оценки" to estimate.analyzedAtMillis.time(offset, true))
                if (estimate.portionBasis == PortionBasis.PHOTO_ESTIMATE) {
                    // A photo estimate without portion text gets an empty value rather than the
                    // placeholder.
                    add("Порция по фото" to (estimate.estimatedPortionText ?: ""))
                }
            }

        /** Writes the report as a PDF to [uri] while holding [lock], so its photos stay in place. */
        suspend fun write(report: DiaryReport, context: Context, uri: Uri, lock: Mutex) = lock.withLock {
            // Mode "wt" truncates any existing content. A null stream from the resolver fails here
            // with IllegalArgumentException, and `use` closes the stream even if writing throws.
            requireNotNull(context.contentResolver.openOutputStream(uri, "wt")).use { stream ->
                PdfReportWriter(PhotoStore(context)::file).write(report, stream)
            }
        }

        /**
         * Formats epoch millis at a fixed offset given in minutes and appends that offset. For
         * example, offset 180 shows as "HH:mm (UTC+03:00)". An offset of zero has id "Z", so it is
         * spelled "+00:00" instead.
         */
        private fun Long.time(offset: Int, withDate: Boolean = false): String {
            // ZoneOffset.ofTotalSeconds throws for offsets beyond ±18 hours.
            val zone = ZoneOffset.ofTotalSeconds(offset * 60)
            val pattern = if (withDate) "dd.MM.yyyy HH:mm" else "HH:mm"
            return Instant.ofEpochMilli(this).atOffset(zone)
                .format(DateTimeFormatter.ofPattern(pattern)) + " (UTC${if (zone.id == "Z") "+00:00" else zone.id})"
        }
    }
}
