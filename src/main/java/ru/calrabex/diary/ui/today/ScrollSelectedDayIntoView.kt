package ru.calrabex.diary.ui.today

import androidx.compose.foundation.relocation.BringIntoViewRequester
import androidx.compose.runtime.withFrameNanos

internal suspend fun scrollSelectedDayIntoView(
    compact: Boolean,
    selectedDay: BringIntoViewRequester
) {
    // Only compact layouts scroll; others return without waiting for a frame.
    if (!compact) return
    // Waits for the next frame before bringing the selected day into view.
    withFrameNanos { }
    selectedDay.bringIntoView()
}
