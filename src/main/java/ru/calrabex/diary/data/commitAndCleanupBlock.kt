package ru.calrabex.diary.data

/**
 * Only runs the action; commitAndCleanup supplies the NonCancellable context around it.
 */
internal suspend fun <T> commitAndCleanupBlock(action: suspend () -> T): T = action()
