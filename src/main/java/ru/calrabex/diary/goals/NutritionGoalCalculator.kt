/*
 * Turns a body profile into daily calorie and macro targets, and refuses whenever the inputs, risk
 * flags or results fall outside the automatic range. It also validates manual targets and stored
 * goal revisions, and picks the revision that applies on a given date.
 * validateNutritionGoalRevision reruns calculateNutritionGoal on a stored profile and compares the
 * result with the stored calculation. Because of that, any change to the formula, rounding or
 * limits here makes previously saved CALCULATED revisions fail validation.
 */
package ru.calrabex.diary.goals

import java.math.BigDecimal
import java.math.RoundingMode
import java.time.LocalDate
import kotlin.math.roundToInt

fun calculateNutritionGoal(profile: NutritionProfile): GoalCalculationResult {
    // Input range errors come first. requiresIndividualPlan is set only when age is below 18; ages
    // over 100 and bad height or weight just return the errors.
    val profileErrors = profile.profileErrors()
    if (profileErrors.isNotEmpty()) {
        return GoalCalculationResult(
            calculation = null,
            errors = profileErrors,
            requiresIndividualPlan = profile.ageYears < 18
        )
    }

    // Every matching risk reason is collected, and any one of them stops the calculation. Example
    // for the BMI check: 50 kg at 170 cm gives 50 / 2.89 ≈ 17.3, so any intent except MAINTAIN is
    // refused.
    val consultationReasons = buildList {
        if (profile.risk.pregnantOrBreastfeeding) {
            add("При беременности или грудном вскармливании нужен индивидуальный план питания.")
        }
        if (profile.risk.kidneyDisease) {
            add("При заболевании почек количество белка и другие цели подбирают индивидуально с врачом.")
        }
        if (profile.risk.hypoglycemiaMedication) {
            add("При инсулине или лекарствах с риском гипогликемии изменение питания нужно согласовать с лечащим врачом.")
        }
        val heightMeters = profile.heightCm / 100.0
        val bodyMassIndex = profile.weightKg / (heightMeters * heightMeters)
        if (bodyMassIndex < 18.5 && profile.intent != NutritionIntent.MAINTAIN) {
            add("При низком ИМТ автоматическое снижение калорий не предлагается. Нужен индивидуальный план.")
        }
    }
    if (consultationReasons.isNotEmpty()) {
        return GoalCalculationResult(null, advisories = consultationReasons, requiresIndividualPlan = true)
    }

    // Mifflin–St Jeor resting energy estimate
    val basalMetabolicRate = 10.0 * profile.weightKg + 6.25 * profile.heightCm - 5.0 * profile.ageYears +
        profile.sex.restingAdjustment
    // Example: 70 kg, 175 cm, 30 years gives 700 + 1093.75 − 150 = 1643.75 before the sex
    // adjustment. A factor of 1.5 would then give about 2466 maintenance kcal.
    val maintenanceCalories = basalMetabolicRate * profile.activity.factor
    val targetCalories = maintenanceCalories * (1.0 + profile.intent.adjustmentFraction)
    val minimumAutomaticCalories = if (profile.sex == FormulaSex.MALE) 1500.0 else 1200.0
    // This check must run before the minimum test. A NaN target compares false with `<`, so it
    // would otherwise slip past that test.
    if (!basalMetabolicRate.isFinite() || !maintenanceCalories.isFinite() ||
        !targetCalories.isFinite() || basalMetabolicRate <= 0.0 || targetCalories > 10_000.0
    ) {
        return GoalCalculationResult(
            null,
            listOf("Не удалось получить корректный ориентир. Проверьте исходные данные.")
        )
    }
    if (targetCalories < minimumAutomaticCalories) {
        return GoalCalculationResult(
            null,
            advisories = listOf(
                "Расчёт ниже ${minimumAutomaticCalories.toInt()} ккал — границы автоматического режима. " +
                    "Введите индивидуальные цели, согласованные со специалистом."
            ),
            requiresIndividualPlan = true
        )
    }

    // Rounds to the nearest 10 kcal, for example 1834.6 → 183.46 → 183 → 1830.
    val roundedCalories = (targetCalories / 10.0).roundToInt() * 10.0
    // Macros are derived from the rounded calories so they agree with the stored calorie figure.
    // The preset percentages are not checked here to sum to 100.
    val targets = NutritionTargets(
        caloriesKcal = roundedCalories,
        proteinGrams = gramsFromEnergyShare(roundedCalories, profile.macroPreset.proteinPercent, kcalPerGram = 4),
        fatGrams = gramsFromEnergyShare(roundedCalories, profile.macroPreset.fatPercent, kcalPerGram = 9),
        carbsGrams = gramsFromEnergyShare(roundedCalories, profile.macroPreset.carbsPercent, kcalPerGram = 4)
    )
    // Reuses the manual-entry limits, so a result with, say, over 1000 g of one macro is withheld
    // rather than returned.
    if (validateNutritionTargets(targets).isNotEmpty()) {
        return GoalCalculationResult(
            null,
            advisories = listOf("Результат выходит за диапазон автоматических целей. Введите индивидуальные значения, согласованные со специалистом."),
            requiresIndividualPlan = true
        )
    }

    // The two general notes are always present on success; the diabetes note is added only when
    // that flag is set.
    val warnings = buildList {
        add("Это приблизительный ориентир по формуле. Коэффициент активности и распределение БЖУ — выбранные предположения, а не измерение обмена веществ.")
        add("Обычная ходьба и тренировки уже входят в активность. Калории за шаги дополнительно не прибавляются.")
        if (profile.risk.diabetesOrPrediabetes) {
            add("При диабете или предиабете БЖУ подбирают индивидуально. Этот общий шаблон не является лечебной диетой; согласуйте цели с врачом.")
        }
    }

    return GoalCalculationResult(
        calculation = NutritionCalculation(
            restingKcal = basalMetabolicRate,
            maintenanceKcal = maintenanceCalories,
            activityFactor = profile.activity.factor,
            adjustmentFraction = profile.intent.adjustmentFraction,
            targets = targets
        ),
        advisories = warnings
    )
}

/**
 * All ranges are inclusive. Also used on profiles stored inside revisions.
 */
private fun NutritionProfile.profileErrors(): List<String> = buildList {
    if (ageYears !in 18..100) add("Для автоматического расчёта укажите возраст от 18 до 100 лет.")
    if (heightCm.isFinite().not() || heightCm !in 120.0..230.0) add("Укажите рост от 120 до 230 см.")
    if (weightKg.isFinite().not() || weightKg !in 30.0..350.0) add("Укажите вес от 30 до 350 кг.")
}

/**
 * Example: 2000 kcal at 30% fat is 600 / 9 = 66.666…, rounded half-up to 66.7 g.
 * BigDecimal.valueOf uses the Double's shortest decimal text, so rounding acts on that printed
 * value.
 */
private fun gramsFromEnergyShare(calories: Double, percent: Int, kcalPerGram: Int): Double =
    BigDecimal.valueOf(calories * percent / 100.0 / kcalPerGram)
        .setScale(1, RoundingMode.HALF_UP)
        .toDouble()

/**
 * Calories are mandatory within 100–10000. Each macro may be null, and each out-of-range macro
 * adds its own message.
 */
fun validateNutritionTargets(targets: NutritionTargets): List<String> = buildList {
    if (!targets.caloriesKcal.isFinite() || targets.caloriesKcal !in 100.0..10_000.0) {
        add("Укажите калории от 100 до 10000 ккал.")
    }
    listOf(
        "Белки" to targets.proteinGrams,
        "Жиры" to targets.fatGrams,
        "Углеводы" to targets.carbsGrams
    ).forEach { (label, value) ->
        if (value != null && (!value.isFinite() || value !in 0.0..1_000.0)) {
            add("$label: укажите от 0 до 1000 г или оставьте поле пустым.")
        }
    }
}

/**
 * Returns null when the targets are invalid or any macro is missing. Validation guarantees
 * calories of at least 100, so the division below cannot be by zero. Example: 150 g protein, 70 g
 * fat, 200 g carbs = 600 + 630 + 800 = 2030 kcal against 2000, a 1.5% gap, so no warning.
 */
fun manualGoalEnergyWarning(targets: NutritionTargets): String? {
    if (validateNutritionTargets(targets).isNotEmpty()) return null
    val protein = targets.proteinGrams ?: return null
    val fat = targets.fatGrams ?: return null
    val carbs = targets.carbsGrams ?: return null
    val fromMacros = protein * 4 + fat * 9 + carbs * 4
    val difference = kotlin.math.abs(fromMacros - targets.caloriesKcal) / targets.caloriesKcal
    return if (difference > 0.10) {
        "Энергия указанных БЖУ заметно отличается от калорий. Проверьте единицы и цифры. Сохранить именно эти значения можно после подтверждения."
    } else {
        null
    }
}

fun validateNutritionGoalRevision(revision: NutritionGoalRevision): List<String> = buildList {
    if (revision.id.isBlank() || revision.id.length > 128) add("Некорректный идентификатор целей.")
    // The date must parse and print back unchanged, so non-canonical forms such as unpadded months
    // are rejected.
    if (runCatching { LocalDate.parse(revision.effectiveFrom).toString() == revision.effectiveFrom }.getOrDefault(false).not())
        add("Некорректная дата начала целей.")
    if (revision.createdAtMillis < 0) add("Некорректное время сохранения целей.")
    if (revision.note.length > 300) add("Примечание к целям — до 300 символов.")

    revision.targets?.let { addAll(validateNutritionTargets(it)) }
    revision.profile?.let { addAll(it.profileErrors()) }

    // DISABLED carries nothing, MANUAL carries only targets, and CALCULATED needs the profile, the
    // calculation and matching targets.
    when (revision.source) {
        GoalSource.DISABLED -> if (revision.targets != null || revision.calculation != null) {
            add("Отключённые цели не должны содержать расчёт или значения.")
        }
        GoalSource.MANUAL -> {
            if (revision.targets == null || revision.calculation != null) add("Ручные цели требуют значений без автоматического расчёта.")
        }
        GoalSource.CALCULATED -> {
            val calculation = revision.calculation
            val profile = revision.profile
            if (calculation == null || profile == null || revision.targets == null) {
                add("Не хватает исходных данных и результата расчёта.")
            } else {
                if (calculation.formulaVersion != "mifflin-st-jeor-v1") add("Неизвестная версия формулы целей.")
                if (calculation.targets != revision.targets) add("Сохранённые цели не совпадают с подтверждённым расчётом.")
                // Recomputing from the stored profile and comparing with != means any drift in
                // resting, maintenance, factor, adjustment or targets rejects the revision.
                val recalculated = calculateNutritionGoal(profile).calculation
                if (recalculated == null || recalculated != calculation) {
                    add("Сохранённый расчёт не соответствует его исходным параметрам.")
                }
            }
        }
    }
}

/**
 * Keeps revisions starting on or before the date and drops unparsable ones. It returns null for an
 * empty list or when none qualify. effectiveFrom is compared as a string, which follows date order
 * for the canonical ISO form. createdAtMillis and then id break ties on the same start date.
 */
fun nutritionGoalForDate(
    revisions: List<NutritionGoalRevision>,
    date: LocalDate
): NutritionGoalRevision? = revisions
    .filter { runCatching { LocalDate.parse(it.effectiveFrom).isAfter(date).not() }.getOrDefault(false) }
    .maxWithOrNull(compareBy(NutritionGoalRevision::effectiveFrom, NutritionGoalRevision::createdAtMillis, NutritionGoalRevision::id))
