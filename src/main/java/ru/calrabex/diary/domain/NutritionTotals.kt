/*
 * Aggregates the nutrition estimates of diary records into per-nutrient min–max totals, and
 * formats ranges and labels for display. nutritionTotals keeps the latest version of each record
 * id, takes Meal and Water estimates and sums each nutrient through nutritionTotalsSum. display
 * and coverage then render a NutrientTotal, while nutritionFieldsForDisplay and sourceLabel render
 * a single estimate.
 */
package ru.calrabex.diary.domain

import java.math.BigDecimal
import java.math.RoundingMode
import kotlin.math.abs

data class NutritionTotals(
    val eligibleCount: Int,
    val calories: NutrientTotal,
    val protein: NutrientTotal,
    val fat: NutrientTotal,
    val carbs: NutrientTotal,
) {
    val fields: List<Pair<String, NutrientTotal>>
        get() = listOf("Калории" to calories, "Белки" to protein, "Жиры" to fat, "Углеводы" to carbs)
}

/**
 * A null localDate includes every date. Filtering happens before grouping, so the latest version
 * is chosen only among the versions on that date.
 */
fun Iterable<DiaryRecord>.nutritionTotals(localDate: String? = null): NutritionTotals {
    // Only the most recently updated version of each record counts.
    val latest = filter { localDate == null || it.localDate == localDate }
        .groupBy { it.id }
        .values
        .map { versions -> versions.maxBy { it.updatedAtMillis } }
        .filter { it.payload is EntryPayload.Meal || it.payload is EntryPayload.Water }
        .map { record ->
            when (val payload = record.payload) {
                is EntryPayload.Meal -> payload.nutritionEstimate
                is EntryPayload.Water -> payload.nutritionEstimate
                else -> null
            }
        }

    // eligibleCount counts Meal/Water records even when their estimate is null.
    return NutritionTotals(
        eligibleCount = latest.size,
        calories = latest.nutritionTotalsSum { it.caloriesKcalMin to it.caloriesKcalMax },
        protein = latest.nutritionTotalsSum { it.proteinGramsMin to it.proteinGramsMax },
        fat = latest.nutritionTotalsSum { it.fatGramsMin to it.fatGramsMax },
        carbs = latest.nutritionTotalsSum { it.carbsGramsMin to it.carbsGramsMax },
    )
}

private fun List<NutritionEstimate?>.nutritionTotalsSum(
    selector: (NutritionEstimate) -> Pair<Double?, Double?>,
): NutrientTotal {
    // An estimate counts for a nutrient only if both bounds are present, finite, non-negative and
    // ordered. An estimate with min 300 and max 250 is skipped for that nutrient, though its other
    // nutrients may still count.
    val validValues = filterNotNull().mapNotNull { estimate ->
        val (min, max) = selector(estimate)
        if (
            min == null ||
            max == null ||
            !min.isFinite() ||
            !max.isFinite() ||
            min < 0 ||
            max < min
        ) {
            return@mapNotNull null
        }
        Triple(min, max, estimate.approximate)
    }
    if (validValues.isEmpty()) {
        return NutrientTotal(min = null, max = null, knownCount = 0)
    }
    // BigDecimal sums avoid binary drift: 0.1 + 0.2 totals exactly 0.3 before converting back.
    val totalMin = validValues.fold(BigDecimal.ZERO) { sum, value ->
        sum + BigDecimal.valueOf(value.first)
    }.toDouble()
    val totalMax = validValues.fold(BigDecimal.ZERO) { sum, value ->
        sum + BigDecimal.valueOf(value.second)
    }.toDouble()
    // A sum too large for Double becomes infinity on conversion and is reported as no data.
    if (!totalMin.isFinite() || !totalMax.isFinite()) {
        return NutrientTotal(min = null, max = null, knownCount = 0)
    }
    // The total is approximate if any contributing estimate is.
    return NutrientTotal(totalMin, totalMax, validValues.size, validValues.any { it.third })
}

/**
 * Rounds half up to one decimal, drops trailing zeros and uses a comma: 12.25 becomes "12,3" and
 * 5.0 becomes "5".
 */
fun formatNutritionNumber(value: Double): String =
    BigDecimal.valueOf(value)
        .setScale(1, RoundingMode.HALF_UP)
        .stripTrailingZeros()
        .toPlainString()
        .replace('.', ',')

fun nutritionRange(
    min: Double?,
    max: Double?,
    unit: String,
    approximate: Boolean = true,
): String {
    // Either bound missing shows "Нет данных". Equal bounds show one number; otherwise approximate
    // values give an en-dash range such as "200–250 ккал".
    if (min == null || max == null) return "Нет данных"
    val format = if (approximate) ::formatNutritionNumber else ::formatDecimal
    val value = if (min == max) format(min) else "${format(min)}–${format(max)}"
    return "$value $unit"
}

fun NutrientTotal.display(unit: String): String = nutritionRange(min, max, unit, approximate)

/**
 * knownCount can be below eligible, since records without valid values for this nutrient are not
 * counted.
 */
fun NutrientTotal.coverage(eligible: Int): String = "$knownCount из $eligible записей"

fun NutritionEstimate.nutritionFieldsForDisplay(): List<Pair<String, String>> = listOf(
    "Калории" to nutritionRange(caloriesKcalMin, caloriesKcalMax, "ккал", approximate),
    "Белки" to nutritionRange(proteinGramsMin, proteinGramsMax, "г", approximate),
    "Жиры" to nutritionRange(fatGramsMin, fatGramsMax, "г", approximate),
    "Углеводы" to nutritionRange(carbsGramsMin, carbsGramsMax, "г", approximate),
)

fun NutritionEstimate.sourceLabel(): String = when (source) {
    NutritionSource.AI -> "Оценка ИИ"
    NutritionSource.MANUAL -> "Введено вручную"
    NutritionSource.RECIPE -> "Расчёт рецепта · CoFID 2021"
} + if (approximate) " · приблизительно" else ""
