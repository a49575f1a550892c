/*
 * Chooses where openStepBackgroundSettings starts: the battery-optimization screen or app details.
 */
package ru.calrabex.diary.steps

enum class StepBackgroundDestination { APP, BATTERY }
