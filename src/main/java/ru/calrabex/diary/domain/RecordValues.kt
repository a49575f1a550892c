/*
 * Converts between decimal text and Double, computes sleep length in whole minutes, and checks
 * nutrition estimates for RecordValidation. Text input takes a comma or a dot as the separator,
 * and output always uses a comma.
 */
package ru.calrabex.diary.domain

import java.math.BigDecimal

public fun parseDecimal(text: String): Double? {
    val normalized = text.trim()
    // Allows an optional sign, digits with an optional fraction, or a bare fraction like ",5".
    // There is no exponent, so "1e3" and "5," are rejected.
    val accepted = Regex("[+-]?(?:\\d+(?:[.,]\\d+)?|[.,]\\d+)").matches(normalized)
    val value = if (accepted) normalized.replace(',', '.').toDoubleOrNull() else null
    // A digit string too long for a Double, such as a 400-digit integer, parses to Infinity and is
    // dropped here.
    return value?.takeIf { it.isFinite() }
}

public fun formatDecimal(value: Double): String {
    require(value.isFinite())
    // valueOf uses the shortest Double text, so 2.50 gives "2,5" and 100.0 gives "100", not
    // "1E+2".
    return BigDecimal.valueOf(value).stripTrailingZeros().toPlainString().replace('.', ',')
}

public fun sleepDurationMinutes(startMillis: Long, endMillis: Long): Long {
    require(endMillis > startMillis) { "Окончание сна должно быть позже начала" }
    // Equal times throw IllegalArgumentException and overflow throws ArithmeticException; division
    // truncates, so 90 000 ms gives 1.
    return Math.subtractExact(endMillis, startMillis) / 60_000L
}

public fun NutritionEstimate.hasNumbers(): Boolean =
    listOf(caloriesKcalMin, caloriesKcalMax, carbsGramsMin, carbsGramsMax, proteinGramsMin, proteinGramsMax, fatGramsMin, fatGramsMax).any { it != null }

public fun validateNutrition(estimate: NutritionEstimate): List<String> {
    val errors = mutableListOf<String>()
    // AI estimates must be marked approximate and name a non-blank model.
    if (estimate.source == NutritionSource.AI && !(estimate.approximate && estimate.modelId.isNotBlank())) errors += "Некорректное происхождение оценки ИИ"
    if (estimate.portionBasis == PortionBasis.PHOTO_ESTIMATE && estimate.estimatedPortionText.isNullOrBlank()) errors += "Укажите предположенную порцию"
    if (estimate.portionBasis == PortionBasis.USER && estimate.estimatedPortionText != null) errors += "Некорректное описание порции"
    listOf(
        estimate.caloriesKcalMin to estimate.caloriesKcalMax,
        estimate.carbsGramsMin to estimate.carbsGramsMax,
        estimate.proteinGramsMin to estimate.proteinGramsMax,
        estimate.fatGramsMin to estimate.fatGramsMax,
    ).forEach { (minValue, maxValue) ->
        val valid = (minValue == null) == (maxValue == null) &&
            (minValue == null || minValue.isFinite() && minValue >= 0.0) &&
            (maxValue == null || maxValue.isFinite() && maxValue >= 0.0) &&
            (minValue == null || maxValue == null || minValue <= maxValue)
        if (!valid) errors += "Некорректный диапазон КБЖУ"
    }
    return errors
}
