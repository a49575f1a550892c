/*
 * Declares the two AI modes, SHARED and PERSONAL, serializable with kotlinx.serialization.
 */
package ru.calrabex.diary.ai

import kotlinx.serialization.Serializable

@Serializable
enum class AiMode { SHARED, PERSONAL }
