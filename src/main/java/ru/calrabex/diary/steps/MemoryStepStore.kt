/*
 * Keeps counter state in memory only, starting from a default CounterState.
 */
package ru.calrabex.diary.steps

class MemoryStepStore : StepStore {
    private var state = CounterState()
    override fun load() = state; override fun save(state: CounterState) { this.state = state }
}
