/*
 * Three serializable goal sources; kotlinx stores enum constants by name, so renaming one changes
 * its encoded value.
 */
package ru.calrabex.diary.goals

import kotlinx.serialization.Serializable

@Serializable
enum class GoalSource {
    CALCULATED,
    MANUAL,
    DISABLED,
}
