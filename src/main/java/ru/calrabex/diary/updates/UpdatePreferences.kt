/*
 * Loads and saves the persisted update-check state as one UpdateSavedState.
 */
package ru.calrabex.diary.updates

interface UpdatePreferences {
    fun load(): UpdateSavedState
    fun save(state: UpdateSavedState)
}
