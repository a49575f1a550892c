package ru.calrabex.diary.ui.goals

import kotlin.comparisons.compareValues
import ru.calrabex.diary.goals.NutritionGoalRevision

/** При равенстве по [comparator] сортирует по [NutritionGoalRevision.id] по убыванию. */
class IdThenDescendingComparator(
    private val comparator: Comparator<NutritionGoalRevision>,
) : Comparator<NutritionGoalRevision> {
    override fun compare(a: NutritionGoalRevision, b: NutritionGoalRevision): Int {
        val primary = comparator.compare(a, b)
        // id breaks only ties left by the wrapped comparator; swapping b and a puts the larger id
        // first.
        if (primary != 0) return primary
        return compareValues(b.id, a.id)
    }
}
