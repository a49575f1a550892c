/*
 * Holds a possibly null goal revision with an edit callback, plus an optional AI-topic callback
 * and weight update text.
 */
package ru.calrabex.diary.ui.goals

import ru.calrabex.diary.goals.GoalAiTopic
import ru.calrabex.diary.goals.NutritionGoalRevision

data class NutritionGoalUi(
    val revision: NutritionGoalRevision?,
    val onEdit: () -> Unit,
    val onAskAi: ((GoalAiTopic) -> Unit)? = null,
    val weightUpdate: String? = null,
)
