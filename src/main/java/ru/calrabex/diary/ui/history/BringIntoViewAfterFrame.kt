package ru.calrabex.diary.ui.history

import androidx.compose.foundation.relocation.BringIntoViewRequester
import androidx.compose.runtime.withFrameNanos

// Waits for the next frame, then scrolls the requester into view.
internal suspend fun bringIntoViewAfterFrame(selectedDay: BringIntoViewRequester) {
    // Suspending for one frame lets the target finish layout before scrolling, so the request sees
    // its placed bounds.
    withFrameNanos { }
    selectedDay.bringIntoView()
}
