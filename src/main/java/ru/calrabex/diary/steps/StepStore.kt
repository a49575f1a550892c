/*
 * Loads and saves CounterState through synchronous, non-suspending calls.
 */
package ru.calrabex.diary.steps

interface StepStore {
    fun load(): CounterState
    fun save(state: CounterState)
}
