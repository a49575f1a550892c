package ru.calrabex.diary.ui.goals

import kotlin.comparisons.compareValues
import ru.calrabex.diary.goals.NutritionGoalRevision

/** Сортировка ревизий по [NutritionGoalRevision.effectiveFrom] по убыванию. */
class EffectiveFromDescendingComparator : Comparator<NutritionGoalRevision> {
    /**
     * b is compared to a to reverse the order, so the latest effectiveFrom sorts first.
     */
    override fun compare(a: NutritionGoalRevision, b: NutritionGoalRevision): Int =
        compareValues(b.effectiveFrom, a.effectiveFrom)
}
