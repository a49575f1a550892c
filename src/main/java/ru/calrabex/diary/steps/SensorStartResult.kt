/*
 * Outcome of SensorStepService.start: started, or why collection could not begin.
 */
package ru.calrabex.diary.steps

enum class SensorStartResult {
    STARTED,
    UNAVAILABLE,
    PERMISSION_REQUIRED,
    RESTRICTED,
}
