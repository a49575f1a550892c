package ru.calrabex.diary.ui.forms

import ru.calrabex.diary.ai.AiAccess

/**
 * Data class equality compares both the revision and the connection.
 */
private data class ConnectionBinding(
    val revision: Int,
    val connection: AiAccess,
)
