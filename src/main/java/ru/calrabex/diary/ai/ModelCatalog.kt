/*
 * Serializable wrapper holding AiModel entries under the JSON key models.
 */
package ru.calrabex.diary.ai

import kotlinx.serialization.Serializable

@Serializable
data class ModelCatalog(val models: List<AiModel>)
