/*
 * Process-wide gate shared by the step service's sessions, starts and stops.
 */
package ru.calrabex.diary.steps

object SensorMutations {
    val gate = SensorMutationGate()
}
