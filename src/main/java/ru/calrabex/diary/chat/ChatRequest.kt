/*
 * Serializable chat request carrying a model id, conversation turns and an optional photo that
 * defaults to null.
 */
package ru.calrabex.diary.chat

import kotlinx.serialization.Serializable

@Serializable
data class ChatRequest(
    val requestId: String,
    val modelId: String,
    val messages: List<ChatTurn>,
    val photo: ChatPhoto? = null,
)
