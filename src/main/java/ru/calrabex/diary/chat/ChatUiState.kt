/*
 * Value holder for a message list, status flags and optional error text; by default it is loading,
 * not initialized and empty.
 */
package ru.calrabex.diary.chat

data class ChatUiState(
    val messages: List<ChatMessage> = emptyList(),
    val loading: Boolean = true,
    val busy: Boolean = false,
    val blocked: Boolean = false,
    val error: String? = null,
    val initialized: Boolean = false,
    val needsConnection: Boolean = false,
    val canReset: Boolean = false,
    val accessPreparing: Boolean = false
)
