/*
 * Serializable four-value enum of chat states, each encoded by its constant name.
 */
package ru.calrabex.diary.chat

import kotlinx.serialization.Serializable

@Serializable
enum class ChatStatus { COMPLETE, PENDING, FAILED, INTERRUPTED }
