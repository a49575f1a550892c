package ru.calrabex.diary.ui.forms

import ru.calrabex.diary.ai.AiAccess

/**
 * Pairs a connection with the draft revision it was chosen for, so later checks can tell whether
 * either has changed.
 * Data class equality compares both the revision and the connection.
 */
internal data class ConnectionBinding(
    val revision: Int,
    val connection: AiAccess,
)
