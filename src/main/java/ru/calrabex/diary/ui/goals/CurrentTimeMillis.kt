package ru.calrabex.diary.ui.goals

/**
 * Wall-clock time in epoch milliseconds; it can jump backwards if the device clock is changed.
 */
internal object CurrentTimeMillis : () -> Long {
    override fun invoke(): Long = System.currentTimeMillis()
}
