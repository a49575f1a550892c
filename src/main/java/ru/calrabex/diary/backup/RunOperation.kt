package ru.calrabex.diary.backup

import java.util.concurrent.CancellationException
import kotlinx.coroutines.flow.update

/**
 * Runs an export operation. Cancellation is rethrown; other failures are turned into a message in the state.
 * The busy flag is cleared in every case.
 */
private suspend fun ExportOperationCoordinator.runOperation(action: suspend () -> Unit) {
    try {
        action()
    } catch (cancellation: CancellationException) {
        // Rethrown so coroutine cancellation propagates rather than becoming a failure message.
        throw cancellation
    } catch (exception: Exception) {
        mutable.update { it.copy(message = exportFailureMessage(exception)) }
    } finally {
        // Cleared even on cancellation, so busy never stays set.
        mutable.update { it.copy(busy = false) }
    }
}
