/*
 * Serializable record of one chat message; model and photoId default to null, status to COMPLETE.
 */
package ru.calrabex.diary.chat

import kotlinx.serialization.Serializable

@Serializable
data class ChatMessage(
    val id: String,
    val role: ChatRole,
    val text: String,
    val atMillis: Long,
    val model: String? = null,
    val photoId: String? = null,
    val status: ChatStatus = ChatStatus.COMPLETE,
)
