/*
 * Serializable record of an AI model, where only the id is required.
 */
package ru.calrabex.diary.ai

import kotlinx.serialization.Serializable

@Serializable
data class AiModel(val id: String, val name: String? = null, val imageInput: Boolean? = null)
