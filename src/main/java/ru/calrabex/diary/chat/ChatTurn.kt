/*
 * Serializable pair of a role string and message text.
 */
package ru.calrabex.diary.chat

import kotlinx.serialization.Serializable

@Serializable
data class ChatTurn(val role: String, val text: String)
