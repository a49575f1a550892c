package ru.calrabex.diary.data

/**
 * Suspending no-op returning Unit, for callback parameters needing no work.
 */
internal suspend fun emptyCallback() = Unit
