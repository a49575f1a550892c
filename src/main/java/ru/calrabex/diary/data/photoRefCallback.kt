package ru.calrabex.diary.data

import ru.calrabex.diary.domain.PhotoRef

/**
 * Ignores the ref and returns Unit, a no-op suspending PhotoRef callback.
 */
internal suspend fun photoRefCallback(ref: PhotoRef) = Unit
