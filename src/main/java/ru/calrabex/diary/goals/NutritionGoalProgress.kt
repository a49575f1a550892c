/*
 * Compares a nutrient total for diary entries with a daily target and builds a GoalProgress:
 * completion fractions, the remaining balance, a status and a Russian label. The total may be a
 * min–max range. goalProgress checks its inputs first and returns a result with null progress and
 * balance when there is no target or the data is inconsistent. It returns a partial result when
 * only some entries have data, and otherwise classifies the range against the target. The two
 * private helpers compute the balance and format the label's numbers.
 */
package ru.calrabex.diary.goals

import java.math.BigDecimal

import ru.calrabex.diary.domain.NutrientTotal
import ru.calrabex.diary.domain.formatDecimal
import ru.calrabex.diary.domain.formatNutritionNumber

fun goalProgress(target: Double?, total: NutrientTotal, eligibleCount: Int): GoalProgress {
    // Builds a result that keeps the target and entry counts but leaves progress and balance null.
    fun unavailable(status: GoalProgressStatus, message: String) = GoalProgress(
        target = target,
        progressMin = null,
        progressMax = null,
        balanceMin = null,
        balanceMax = null,
        status = status,
        label = message,
        approximate = total.approximate,
        knownCount = total.knownCount,
        eligibleCount = eligibleCount
    )

    if (target == null) return unavailable(GoalProgressStatus.NO_TARGET, "Цель не задана")
    if (!target.isFinite() || target < 0.0 || eligibleCount < 0 || total.knownCount < 0 || total.knownCount > eligibleCount) {
        return unavailable(GoalProgressStatus.INVALID_DATA, "Не удалось сопоставить данные по записям")
    }
    // If no entry has data but a min or max is still present, the data is contradictory, so this
    // counts as invalid rather than no data.
    if (total.knownCount == 0) {
        return if (total.min == null && total.max == null) {
            unavailable(GoalProgressStatus.NO_DATA, "Нет данных по записям")
        } else {
            unavailable(GoalProgressStatus.INVALID_DATA, "Не удалось сопоставить данные по записям")
        }
    }
    val min = total.min
    val max = total.max
    if (
        min == null ||
        max == null ||
        !min.isFinite() ||
        !max.isFinite() ||
        min < 0.0 ||
        max < min
    ) {
        return unavailable(GoalProgressStatus.INVALID_DATA, "Не удалось сопоставить данные по записям")
    }

    // Completion as a fraction of the target; undefined for a zero target
    val minCompletion = if (target > 0.0) min / target else null
    val maxCompletion = if (target > 0.0) max / target else null

    // Entries without data could add any amount, so only completion is reported here and the
    // balance stays null.
    if (total.knownCount < eligibleCount) {
        return GoalProgress(
            target = target,
            progressMin = minCompletion,
            progressMax = maxCompletion,
            balanceMin = null,
            balanceMax = null,
            status = GoalProgressStatus.PARTIAL,
            label = "КБЖУ есть для ${total.knownCount} из ${eligibleCount} записей. Остаток неизвестен.",
            approximate = total.approximate,
            knownCount = total.knownCount,
            eligibleCount = eligibleCount
        )
    }

    // The bounds swap because the largest total leaves the smallest remainder: target 2000 and
    // totals 1800–1900 give a remainder of 100–200.
    val remainingMin = subtract(target, max)
    val remainingMax = subtract(target, min)
    val status = when {
        min == target && max == target -> GoalProgressStatus.AT_TARGET
        max < target -> GoalProgressStatus.BELOW_TARGET
        min > target -> GoalProgressStatus.ABOVE_TARGET
        else -> GoalProgressStatus.CROSSES_TARGET
    }
    val message = when (status) {
        GoalProgressStatus.BELOW_TARGET -> "До цели по записям: ${range(total, remainingMin, remainingMax)}"
        // Above the target both remainders are negative, so they are negated and swapped to show
        // the excess from low to high: totals 2100–2300 against 2000 give -300 to -100, shown as
        // 100–300.
        GoalProgressStatus.ABOVE_TARGET -> "Выше цели по записям: ${range(total, -remainingMax, -remainingMin)}"
        GoalProgressStatus.AT_TARGET -> "На уровне цели по записям"
        else -> "Диапазон по записям охватывает цель"
    } + if (total.approximate) " · приблизительно" else ""

    return GoalProgress(
        target = target,
        progressMin = minCompletion,
        progressMax = maxCompletion,
        balanceMin = remainingMin,
        balanceMax = remainingMax,
        status = status,
        label = message,
        approximate = total.approximate,
        knownCount = total.knownCount,
        eligibleCount = eligibleCount
    )
}

/**
 * Subtracting through BigDecimal.valueOf works on the shortest decimal form of each double, so 0.3
 * minus 0.1 yields 0.2 rather than a binary rounding residue.
 */
private fun subtract(left: Double, right: Double): Double =
    BigDecimal.valueOf(left).subtract(BigDecimal.valueOf(right)).toDouble()

private fun range(total: NutrientTotal, min: Double, max: Double): String {
    val format: (Double) -> String = if (total.approximate) ::formatNutritionNumber else ::formatDecimal
    // When both ends are equal, only one number is shown.
    return if (min == max) format(min) else "${format(min)}–${format(max)}"
}
