/*
 * Holds a goal's evaluated state: nullable target and min-max ranges, a status, a label and entry
 * counts.
 */
package ru.calrabex.diary.goals

data class GoalProgress(
    val target: Double?,
    val progressMin: Double?,
    val progressMax: Double?,
    val balanceMin: Double?,
    val balanceMax: Double?,
    val status: GoalProgressStatus,
    val label: String,
    val approximate: Boolean,
    val knownCount: Int,
    val eligibleCount: Int,
)
