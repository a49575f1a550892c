/*
 * Checks one diary record and collects every problem as a Russian user-facing message instead of
 * stopping at the first one, so an empty list means the record passed. Shared fields (id, date,
 * time-zone offset) are checked first. A when over the payload subtype then applies type-specific
 * rules, and water records get a second block of checks afterwards. Nutrition ranges come from
 * validateNutrition and hasNumbers, and sleep times from sleepDurationMinutes, whose exception
 * becomes an error message.
 */
package ru.calrabex.diary.domain

import java.time.LocalDate

public object RecordValidation {
    /**
     * A string passes only if LocalDate.parse accepts it and toString prints it back identically;
     * a parse exception yields false instead of propagating.
     */
    public fun isValidDate(value: String): Boolean = runCatching { LocalDate.parse(value).toString() == value }.getOrDefault(false)

    @Suppress("CyclomaticComplexMethod")
    public fun validate(record: DiaryRecord): List<String> {
        val errors = mutableListOf<String>()
        if (record.id.isBlank()) errors += "У записи отсутствует идентификатор"
        if (!isValidDate(record.localDate)) errors += "Некорректная дата"
        // The range is ±18 hours in minutes (18 × 60 = 1080), the same limit ZoneOffset allows.
        if (record.offsetMinutes !in -1080..1080) errors += "Некорректное смещение часового пояса"
        when (val payload = record.payload) {
            is EntryPayload.Meal -> {
                // Counts code points rather than UTF-16 chars, so an emoji counts as one; a null
                // context counts as 0.
                if (payload.aiContext?.codePointCount(0, payload.aiContext.length).orZero() > 1_000) errors += "Уточнение для ИИ — не более 1000 символов"
                if (payload.description.isNullOrBlank() && payload.photoId.isNullOrBlank()) errors += "Добавьте описание еды или фотографию"
                // A photoId of "  " adds this error, and with no description the error above is
                // added as well.
                if (payload.photoId?.isBlank() == true) errors += "Некорректный идентификатор снимка"
                if (payload.hunger != null && payload.hunger !in 0..5) errors += "Голод указывается от 0 до 5"
                payload.nutritionEstimate?.let { nutrition ->
                    errors += validateNutrition(nutrition)
                    // Only numeric estimates require an amount; when the exception applies,
                    // return@let skips just this error, and nutrition errors are already added.
                    if (nutrition.hasNumbers() && payload.amount.isNullOrBlank()) {
                        // A photo-based estimate with a described portion does not need an explicit amount
                        if (nutrition.portionBasis == PortionBasis.PHOTO_ESTIMATE && nutrition.estimatedPortionText.isNullOrBlank().not()) return@let
                        errors += "Для числовой оценки укажите количество еды"
                    }
                }
            }
            is EntryPayload.Pressure -> {
                // A null pulse is allowed and passes this check.
                if (payload.systolic < 0 || payload.diastolic < 0 || (payload.pulse?.let { it < 0 } == true)) {
                    errors += "Давление и пульс не могут быть отрицательными"
                }
            }
            is EntryPayload.Water -> payload.nutritionEstimate?.let { nutrition ->
                errors += validateNutrition(nutrition)
                // Zero or negative volume with numbers fails here; a negative volume also fails
                // the general water check below.
                if (nutrition.hasNumbers() && payload.millilitres <= 0) errors += "Для КБЖУ укажите объём напитка"
            }
            is EntryPayload.Sleep -> runCatching { sleepDurationMinutes(payload.startMillis, payload.endMillis) }.onFailure { errors += "Некорректное время сна" }
            is EntryPayload.Weight -> if (!payload.kilograms.isFinite() || payload.kilograms < 0) errors += "Укажите корректный вес в кг"
            is EntryPayload.Steps -> if (payload.total < 0) errors += "Количество шагов не может быть отрицательным"
            is EntryPayload.Stool -> Unit
        }
        // Runs for every water record, because the branch above only runs when a nutrition
        // estimate exists.
        if (record.payload is EntryPayload.Water) {
            val water = record.payload
            if (water.millilitres < 0) errors += "Объём напитка в мл не может быть отрицательным"
            if (water.kind == DrinkType.OTHER && water.customName.isNullOrBlank()) errors += "Укажите название напитка"
            // Any non-null name, even "", is rejected for non-OTHER kinds.
            if (water.kind != DrinkType.OTHER && water.customName != null) errors += "Название указывается только для другого напитка"
            if (water.kind == DrinkType.WATER && water.sugar != null) errors += "Для воды сахар не указывается"
        }
        return errors
    }

    private fun Int?.orZero(): Int = this ?: 0
}
