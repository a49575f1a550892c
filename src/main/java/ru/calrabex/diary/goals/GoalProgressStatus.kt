/*
 * Enumerates eight goal-progress outcomes, from a missing target or missing data to invalid data.
 */
package ru.calrabex.diary.goals

enum class GoalProgressStatus {
    NO_TARGET, NO_DATA, PARTIAL, BELOW_TARGET, AT_TARGET, ABOVE_TARGET, CROSSES_TARGET, INVALID_DATA
}
