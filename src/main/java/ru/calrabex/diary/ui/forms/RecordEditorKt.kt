package ru.calrabex.diary.ui.forms

import java.time.Instant
import java.time.LocalDate
import java.time.LocalDateTime
import java.time.LocalTime
import java.time.ZoneId
import java.time.ZoneOffset
import java.util.UUID
import ru.calrabex.diary.domain.DiaryRecord
import ru.calrabex.diary.domain.DrinkType
import ru.calrabex.diary.domain.EntryPayload
import ru.calrabex.diary.domain.NutritionEstimate
import ru.calrabex.diary.domain.PressurePeriod
import ru.calrabex.diary.domain.RecordValidation
import ru.calrabex.diary.domain.StepSource
import ru.calrabex.diary.domain.parseDecimal

// Builds a diary record from the submitted form fields and validates the result.
fun buildRecord(
    type: String,
    fields: Map<String, String>,
    existing: DiaryRecord?,
    photoId: String?,
    estimate: NutritionEstimate?,
    now: Long,
): DiaryRecord {
    // When editing, the form's date and time are read in the record's stored offset, not the
    // device's current zone. New records get null and fall back to the system zone.
    val offset = existing?.let { ZoneOffset.ofTotalSeconds(it.offsetMinutes * 60) }
    if (type == "pressure" && fields["period"] !in listOf("Утро", "Вечер")) throw IllegalArgumentException("Выберите утро или вечер")
    if (type == "meal" && fields["mealType"] !in listOf("Завтрак", "Обед", "Ужин", "Перекус")) throw IllegalArgumentException("Выберите приём пищи")
    val payload = when (type) {
        "pressure" -> EntryPayload.Pressure(if (fields["period"] == "Утро") PressurePeriod.MORNING else PressurePeriod.EVENING, buildRecordInteger(fields, "systolic"), buildRecordInteger(fields, "diastolic"), fields.getValue("pulse").takeIf(String::isNotBlank)?.let { buildRecordInteger(fields, "pulse") }, optional(fields.getValue("note")))
        "weight" -> EntryPayload.Weight(parseDecimal(fields.getValue("kilograms")) ?: error("Укажите вес числом в кг"), optional(fields.getValue("note")))
        "meal" -> mealFromFields(fields, photoId, estimate ?: manualNutrition(fields, now))
        "water" -> {
            // Matched by exact enum name, so a missing or unknown kind is rejected.
            val kind = DrinkType.entries.firstOrNull { it.name == fields["drinkKind"] } ?: error("Выберите напиток")
            // A custom name is kept only for OTHER. The sugar flag stays null for water and for
            // any unrecognised choice.
            EntryPayload.Water(buildRecordInteger(fields, "millilitres"), kind, if (kind == DrinkType.OTHER) optional(fields.getValue("customName")) else null, if (kind == DrinkType.WATER) null else fields["sugar"].let { if (it == "С сахаром") true else if (it == "Без сахара") false else null }, estimate ?: manualNutrition(fields, now))
        }
        "steps" -> EntryPayload.Steps(fields.getValue("total").trim().toLongOrNull() ?: error("Укажите целое количество шагов"), StepSource.MANUAL, true)
        "sleep" -> {
            val old = existing?.payload as? EntryPayload.Sleep
            // These are the field values the form first showed, used to tell whether the start or
            // end was edited.
            val oldFields = existing?.let { initialFields(type, LocalDate.parse(it.localDate), it) }
            // Keeps the stored instant while the shown date and time are left unchanged.
            fun sleepMillis(prefix: String, old: Long?): Long =
                if (old != null && fields["${prefix}Date"] == oldFields?.get("${prefix}Date") && fields["${prefix}Time"] == oldFields?.get("${prefix}Time")) old else buildRecordTimestamp(offset, fields.getValue("${prefix}Date"), fields.getValue("${prefix}Time"))
            EntryPayload.Sleep(sleepMillis("start", old?.startMillis), sleepMillis("end", old?.endMillis))
        }
        "stool" -> EntryPayload.Stool(optional(fields.getValue("consistency")), fields["discomfort"].let { if (it == "Есть") true else if (it == "Нет") false else null }, optional(fields.getValue("note")))
        else -> error("Неизвестный тип записи")
    }
    val legacySleep = payload is EntryPayload.Sleep
    // Sleep records are dated by the end date, not a separate date field.
    val localDate = fields.getValue(if (legacySleep) "endDate" else "date")
    val oldFields = existing?.let { initialFields(type, LocalDate.parse(it.localDate), it) }
    val at = when {
        // A sleep record's instant is its end time.
        payload is EntryPayload.Sleep -> payload.endMillis
        // Unchanged date and time keep the stored instant, since rebuilding it from the shown
        // fields could give a different value.
        existing != null && localDate == existing.localDate && fields["time"] == oldFields?.get("time") -> existing.atMillis
        else -> buildRecordTimestamp(offset, localDate, fields.getValue("time"))
    }
    // New records store the system zone's offset at that instant in minutes, e.g. +03:00 gives
    // 180.
    val record = DiaryRecord(existing?.id ?: UUID.randomUUID().toString(), localDate, at, existing?.offsetMinutes ?: (Instant.ofEpochMilli(at).atZone(ZoneId.systemDefault()).offset.totalSeconds / 60), now, payload)
    val errors = RecordValidation.validate(record)
    // All validation messages are reported together, joined by ". ".
    if (errors.isNotEmpty()) throw IllegalArgumentException(errors.joinToString(". "))
    return record
}
private fun buildRecordTimestamp(offset: ZoneOffset?, localDate: String, time: String): Long =
    runCatching { LocalDateTime.of(LocalDate.parse(localDate), LocalTime.parse(time)) }
        .getOrElse { error("Выберите корректные дату и время") }
        .let { date -> offset?.let(date::toInstant) ?: date.atZone(ZoneId.systemDefault()).toInstant() }
        .toEpochMilli()
