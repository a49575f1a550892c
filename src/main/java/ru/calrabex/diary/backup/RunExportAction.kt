package ru.calrabex.diary.backup

/**
 * Runs the given export action.
 */
private suspend inline fun runExportAction(crossinline action: suspend () -> Unit) {
    // crossinline bars non-local returns from action; it runs once, inline.
    action()
}
