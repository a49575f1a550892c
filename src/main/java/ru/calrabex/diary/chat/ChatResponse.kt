/*
 * Serializable chat reply holding the answer text, the model name, a response time string and a
 * nullable photo hash.
 */
package ru.calrabex.diary.chat

import kotlinx.serialization.Serializable

@Serializable
data class ChatResponse(
    val requestId: String,
    val text: String,
    val model: String,
    val respondedAt: String,
    val photoSha256: String?,
)
