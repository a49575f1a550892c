package ru.calrabex.diary.ui.goals

import kotlin.comparisons.compareValues
import ru.calrabex.diary.goals.NutritionGoalRevision

/** При равенстве по [comparator] сортирует по [NutritionGoalRevision.createdAtMillis] по убыванию. */
class CreatedAtMillisThenDescendingComparator(
    private val comparator: Comparator<NutritionGoalRevision>,
) : Comparator<NutritionGoalRevision> {
    override fun compare(a: NutritionGoalRevision, b: NutritionGoalRevision): Int {
        val primary = comparator.compare(a, b)
        // createdAtMillis is consulted only on a tie; its arguments are swapped so the newest
        // comes first, and equal timestamps still return 0.
        if (primary != 0) return primary
        return compareValues(b.createdAtMillis, a.createdAtMillis)
    }
}
