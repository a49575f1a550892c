package ru.calrabex.diary.data

/**
 * Best-effort: any cleanup failure is swallowed, so the caller never sees it.
 */
private suspend fun RoomDiaryRepository.retryPhotoCleanupOnce() {
    try {
        retryPendingPhotoCleanup()
    } catch (e: Exception) {
        // Failures are ignored
    }
}
