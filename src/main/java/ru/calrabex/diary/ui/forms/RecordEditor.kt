package ru.calrabex.diary.ui.forms

import java.time.Instant
import java.time.LocalDate
import java.time.LocalTime
import java.time.ZoneOffset
import java.time.ZonedDateTime
import java.time.format.DateTimeFormatter

import ru.calrabex.diary.domain.DiaryRecord
import ru.calrabex.diary.domain.EntryPayload
import ru.calrabex.diary.domain.MealType
import ru.calrabex.diary.domain.NutritionEstimate
import ru.calrabex.diary.domain.PressurePeriod
import ru.calrabex.diary.domain.formatDecimal

/**
 * Blank or whitespace-only input becomes null instead of an empty string.
 */
private fun String.optional(): String? = trim().takeIf(String::isNotEmpty)

private val TimeFormat = DateTimeFormatter.ofPattern("HH:mm")

fun initialFields(
    type: String,
    date: LocalDate,
    existing: DiaryRecord?,
    preset: String? = null
): Map<String, String> {
    // A saved record is shown in the offset it was stored with (offsetMinutes 180 gives +03:00),
    // not the device's current zone. So an instant at 21:30 UTC still reads as 00:30. New records
    // use the current system offset.
    val offset = existing?.let { ZoneOffset.ofTotalSeconds(it.offsetMinutes * 60) }
        ?: ZonedDateTime.now().offset
    val moment = existing?.let {
        Instant.ofEpochMilli(it.atMillis).atOffset(offset).toLocalTime()
    } ?: LocalTime.now()
    // The stored local date is kept as is rather than recomputed from atMillis.
    val dateText = existing?.localDate ?: date.toString()
    // Every key the forms read is present, so getValue never fails. A new sleep entry defaults to
    // the day before the chosen date through the chosen date, at the current time.
    val fields = mutableMapOf(
        "date" to dateText,
        "time" to moment.format(TimeFormat),
        "period" to "Не отмечено",
        "systolic" to "",
        "diastolic" to "",
        "pulse" to "",
        "note" to "",
        "aiContext" to "",
        "mealType" to "Не отмечено",
        "description" to "",
        "amount" to "",
        "hunger" to "Не отмечено",
        "mood" to "",
        "reason" to "",
        "millilitres" to "",
        "drinkKind" to "WATER",
        "customName" to "",
        "sugar" to "Не отмечено",
        "consistency" to "",
        "discomfort" to "Не отмечено",
        "kilograms" to "",
        "total" to "",
        "startDate" to date.minusDays(1).toString(),
        "startTime" to moment.format(TimeFormat),
        "endDate" to date.toString(),
        "endTime" to moment.format(TimeFormat)
    )
    // Only Meal and Water payloads carry an estimate; all other cases pass null.
    fields += nutritionFields(
        when (val current = existing?.payload) {
            is EntryPayload.Meal -> current.nutritionEstimate
            is EntryPayload.Water -> current.nutritionEstimate
            else -> null
        }
    )
    when (val payload = existing?.payload) {
        is EntryPayload.Pressure -> fields += mapOf(
            "period" to if (payload.period == PressurePeriod.MORNING) "Утро" else "Вечер",
            "systolic" to payload.systolic.toString(),
            "diastolic" to payload.diastolic.toString(),
            "pulse" to (payload.pulse?.toString().orEmpty()),
            "note" to (payload.note.orEmpty())
        )

        is EntryPayload.Meal -> fields += mapOf(
            "aiContext" to payload.aiContext.orEmpty(),
            "mealType" to listOf("Завтрак", "Обед", "Ужин", "Перекус")[payload.mealType.ordinal],
            "description" to payload.description.orEmpty(),
            "amount" to payload.amount.orEmpty(),
            "hunger" to payload.hunger?.toString().orEmpty().ifEmpty { "Не отмечено" },
            "mood" to payload.mood.orEmpty(),
            "reason" to payload.reason.orEmpty()
        )

        is EntryPayload.Stool -> fields += mapOf(
            "consistency" to payload.consistency.orEmpty(),
            "discomfort" to when (payload.discomfort) {
                true -> "Есть"
                false -> "Нет"
                null -> "Не отмечено"
            },
            "note" to payload.note.orEmpty()
        )

        is EntryPayload.Weight -> fields += mapOf(
            "kilograms" to payload.kilograms.formatDecimal(),
            "note" to payload.note.orEmpty()
        )

        is EntryPayload.Water -> fields += mapOf(
            "millilitres" to payload.millilitres.toString(),
            "drinkKind" to payload.kind.name,
            "customName" to payload.customName.orEmpty(),
            "sugar" to when (payload.sugar) {
                true -> "С сахаром"
                false -> "Без сахара"
                null -> "Не отмечено"
            }
        )

        is EntryPayload.Steps -> fields += mapOf(
            "total" to payload.total.toString()
        )

        is EntryPayload.Sleep -> {
            // Sleep bounds use the record's offset too, so a night crossing midnight keeps
            // separate start and end dates.
            val start = Instant.ofEpochMilli(payload.startMillis).atOffset(offset)
            val end = Instant.ofEpochMilli(payload.endMillis).atOffset(offset)
            fields += mapOf(
                "startDate" to start.toLocalDate().toString(),
                "startTime" to start.format(TimeFormat),
                "endDate" to end.toLocalDate().toString(),
                "endTime" to end.format(TimeFormat)
            )
        }

        null -> Unit
    }
    // A preset applies only to new records, and only if it is a known label. A saved record's own
    // values always win.
    if (existing == null) {
        if (type == "meal" && preset in listOf("Завтрак", "Обед", "Ужин", "Перекус")) {
            fields["mealType"] = preset!!
        }
        if (type == "pressure" && preset in listOf("Утро", "Вечер")) {
            fields["period"] = preset!!
        }
    }
    return fields
}

/**
 * The label list must match the order of MealType.entries. An unknown label gives indexOf -1,
 * which is coerced to the first entry. "Не отмечено" for hunger fails toIntOrNull and becomes
 * null.
 */
fun mealFromFields(
    fields: Map<String, String>,
    photoId: String?,
    estimate: NutritionEstimate?
): EntryPayload.Meal = EntryPayload.Meal(
    mealType = MealType.entries[listOf("Завтрак", "Обед", "Ужин", "Перекус")
        .indexOf(fields.getValue("mealType"))
        .coerceAtLeast(0)],
    description = fields.getValue("description").optional(),
    amount = fields.getValue("amount").optional(),
    photoPath = photoId,
    hunger = fields.getValue("hunger").toIntOrNull(),
    mood = fields.getValue("mood").optional(),
    reason = fields.getValue("reason").optional(),
    nutritionEstimate = estimate,
    aiContext = fields["aiContext"]?.optional()
)

// Reads a required whole-number field; any field other than the pressure ones is reported as the drink volume.
private fun Map<String, String>.requiredInt(field: String): Int =
    getValue(field).trim().toIntOrNull()
        ?: error("Укажите целое число: ${when (field) {
            "systolic" -> "верхнее давление"
            "diastolic" -> "нижнее давление"
            "pulse" -> "пульс"
            else -> "объём напитка"
        }}")
