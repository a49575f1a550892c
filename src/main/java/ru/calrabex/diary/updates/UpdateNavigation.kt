/*
 * Holds a one-shot request to open the updates card as a boolean StateFlow: request sets it,
 * collectors observe true, and consume clears it.
 */
package ru.calrabex.diary.updates

import kotlinx.coroutines.flow.MutableStateFlow
import kotlinx.coroutines.flow.StateFlow
import kotlinx.coroutines.flow.asStateFlow

/** A request to open the updates card (from the notification); the UI opens it and consumes it. */
class UpdateNavigation {
    /**
     * Requests made before consume collapse into a single pending one, since only true or false is
     * kept.
     */
    private val pending = MutableStateFlow(false)
    val requested: StateFlow<Boolean> = pending.asStateFlow()

    fun request() { pending.value = true }

    fun consume() { pending.value = false }
}
