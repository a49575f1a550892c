package ru.calrabex.diary.data

import kotlinx.coroutines.NonCancellable
import kotlinx.coroutines.currentCoroutineContext
import kotlinx.coroutines.ensureActive
import kotlinx.coroutines.withContext

internal suspend fun <T> commitAndCleanup(action: suspend () -> T): T {
    // Throws CancellationException when already cancelled, so the action never starts then.
    currentCoroutineContext().ensureActive()
    // Once started, the action runs to the end even if the caller is cancelled.
    return withContext(NonCancellable) {
        commitAndCleanupBlock(action)
    }
}
