/*
 * Serializable two-value enum for a chat participant's role, encoded by its constant name.
 */
package ru.calrabex.diary.chat

import kotlinx.serialization.Serializable

@Serializable
enum class ChatRole { USER, ASSISTANT }
