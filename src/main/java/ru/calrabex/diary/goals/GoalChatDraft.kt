/*
 * Builds a Russian-language question for an AI chat about the user's confirmed daily nutrition
 * goals. buildGoalChatDraft checks the goal revision and writes the targets. It adds a calculation
 * breakdown when one still applies, day totals formatted by draftDescription, and a request worded
 * for the chosen topic. For the catalog topic it then appends recipe lines, cut by boundedCatalog
 * to fit a character budget, and the finished text must stay within 4,000 characters.
 */
package ru.calrabex.diary.goals

import java.time.LocalDate
import java.time.format.DateTimeFormatter
import java.util.Locale

import ru.calrabex.diary.domain.NutrientTotal
import ru.calrabex.diary.domain.NutritionTotals
import ru.calrabex.diary.domain.formatDecimal
import ru.calrabex.diary.domain.nutritionRange

fun buildGoalChatDraft(
    revision: NutritionGoalRevision,
    date: LocalDate,
    totals: NutritionTotals? = null,
    topic: GoalAiTopic = GoalAiTopic.EXPLAIN,
    recipeContext: String? = null,
): String {
    // A missing targets object throws IllegalArgumentException with this message. A disabled
    // source or a non-empty result from validateNutritionTargets fails the next require.
    val targets = requireNotNull(revision.targets) { "Сначала подтвердите дневные цели" }
    require(revision.source != GoalSource.DISABLED && validateNutritionTargets(targets).isEmpty()) { "Сначала подтвердите корректные дневные цели" }
    val dates = DateTimeFormatter.ofPattern("d MMMM yyyy", Locale.forLanguageTag("ru"))
    val source = if (revision.source == GoalSource.MANUAL) "Ручной ввод (не подтверждение назначения врача)" else "Подтверждённый мной расчёт приложения"
    val prompt = buildString {
        appendLine("Вопрос по моим подтверждённым дневным целям.")
        // effectiveFrom is parsed as an ISO date, so a malformed string throws
        // DateTimeParseException.
        appendLine("Дата: ${date.format(dates)}. Начало действия целей: ${LocalDate.parse(revision.effectiveFrom).format(dates)}.")
        appendLine("Источник: $source.")
        appendLine("Калории: ${formatDecimal(targets.caloriesKcal)} ккал")
        appendLine("Белки: ${targets.proteinGrams?.let { "${formatDecimal(it)} г" } ?: "не заданы"}")
        appendLine("Жиры: ${targets.fatGrams?.let { "${formatDecimal(it)} г" } ?: "не заданы"}")
        appendLine("Углеводы: ${targets.carbsGrams?.let { "${formatDecimal(it)} г" } ?: "не заданы"}")
        // The breakdown is kept only for a CALCULATED revision whose stored targets still equal
        // the current ones, with the expected formula id and values in plausible ranges; otherwise
        // it is dropped silently instead of failing.
        val calculation = revision.calculation
            ?.takeIf {
                revision.source == GoalSource.CALCULATED && it.targets == targets &&
                    it.formulaVersion == "mifflin-st-jeor-v1" &&
                    listOf(it.restingKcal, it.maintenanceKcal).all { value -> value in 0.0..100_000.0 } &&
                    it.activityFactor in 0.0..10.0 &&
                    it.adjustmentFraction in -1.0..1.0
            }
        if (topic == GoalAiTopic.EXPLAIN && calculation != null) {
            // The fraction is shown as a percentage: -0.15 prints as -15%.
            appendLine(
                "Расчёт Mifflin–St Jeor: расход в покое ${formatDecimal(calculation.restingKcal)} ккал; " +
                    "коэффициент активности ${formatDecimal(calculation.activityFactor)}; " +
                    "поддержание ${formatDecimal(calculation.maintenanceKcal)} ккал; " +
                    "поправка ${formatDecimal(calculation.adjustmentFraction * 100)}%.",
            )
        }
        appendLine()
        if (totals == null) appendLine("Итоги дня не переданы.")
        else {
            appendLine("Итоги только по внесённым записям еды и напитков:")
            // Index 0 is labelled kcal and every later field grams, so the order of totals.fields
            // matters.
            totals.fields.forEachIndexed { index, (label, total) ->
                appendLine("$label: ${draftDescription(total, totals.eligibleCount, if (index == 0) "ккал" else "г")}")
            }
            appendLine("Полнота КБЖУ внесённых записей не означает, что записано всё питание за день. Если часть данных неизвестна, остаток до цели неизвестен.")
        }
        appendLine()
        appendLine(when (topic) {
            GoalAiTopic.EXPLAIN -> "Объясни эти ориентиры простыми словами: что они означают и какие допущения есть у расчёта."
            GoalAiTopic.DINNER -> "Предложи 2–3 варианта на ужин с примерными порциями и КБЖУ с учётом переданных целей и данных."
            GoalAiTopic.DAY_REVIEW -> "Помоги разобраться в переданных итогах дня и предложи варианты следующего приёма пищи. Не считай неизвестные КБЖУ нулём."
            GoalAiTopic.CATALOG -> "Предложи варианты только из переданного ниже локального каталога. Не утверждай, что в приложении есть другие блюда."
        })
        appendLine("Это ориентиры, а не медицинское назначение. Не меняй лечение или дозировки; недостающие ограничения сначала уточни у меня.")
    }
    // The catalog gets what remains of 3,880 characters, clamped to 0..1,400. A 3,000-character
    // prompt leaves 880, and a 2,000-character one is capped at 1,400; the gap up to 4,000 leaves
    // room for the catalog header.
    val catalogBudget = (3_880 - prompt.length).coerceAtLeast(0).coerceAtMost(1_400)
    val catalog = if (topic == GoalAiTopic.CATALOG) boundedCatalog(recipeContext, catalogBudget) else ""
    // check throws IllegalStateException when the assembled text exceeds 4,000 characters, which a
    // long prompt alone can cause; trimEnd runs only after that check.
    return buildString {
        append(prompt)
        if (topic == GoalAiTopic.CATALOG) append(
            if (catalog.isEmpty()) "\nКаталог не передан: не придумывай доступные в приложении блюда."
            else "\nПереданный локальный каталог (может быть неполным):\n$catalog",
        )
    }.also { check(it.length <= 4_000) { "Не удалось подготовить короткий вопрос: слишком много данных" } }.trimEnd()
}

private fun draftDescription(total: NutrientTotal, eligible: Int, unit: String): String {
    val min = total.min
    val max = total.max
    // Counts are trusted only when knownCount lies between 0 and eligible; otherwise no range is
    // shown and coverage reads as unknown.
    val counts = eligible >= 0 && total.knownCount >= 0 && total.knownCount <= eligible
    // A range needs at least one known entry and finite bounds with 0 ≤ min ≤ max; anything else
    // prints "Нет данных".
    val range = if (counts && total.knownCount > 0 && min != null && max != null && min.isFinite() && max.isFinite() && min >= 0 && max >= min) {
        nutritionRange(min, max, unit, total.approximate)
    } else null
    val coverage = if (counts) "${total.knownCount} из $eligible записей" else "покрытие неизвестно"
    // The approximate marker appears only next to an actual range.
    val quality = if (range != null && total.approximate) " · приблизительно" else ""
    return "${range ?: "Нет данных"} · $coverage$quality"
}

/**
 * Keeps trimmed non-empty lines in order, joined by newlines, so the result never exceeds limit.
 * With limit 10 and lines "abcd", "efgh", "ij", the result grows to 4 and then 9 characters, and
 * "ij" needs 3 more, so it stops there.
 */
private fun boundedCatalog(raw: String?, limit: Int): String {
    if (raw.isNullOrBlank() || limit <= 0) return ""
    return buildString {
        for (line in raw.lineSequence().map(String::trim).filter(String::isNotEmpty)) {
            // Every line except the first is preceded by one newline, so that newline is counted
            // against the budget.
            val separator = if (isEmpty()) 0 else 1
            // Stop at the first line that no longer fits into the budget.
            if (line.length + separator > limit - length) break
            if (isNotEmpty()) append('\n')
            append(line)
        }
    }
}
