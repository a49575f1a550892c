/*
 * Saved update-check state: no manifest and zero values by default.
 */
package ru.calrabex.diary.updates

data class UpdateSavedState(
    val manifest: UpdateManifest? = null,
    val checkedAt: Long = 0,
    val dismissedVersion: Long = 0
)
