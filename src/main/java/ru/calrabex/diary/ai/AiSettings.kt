/*
 * Serializable AI settings: mode defaults to SHARED, and the key and model id may be null.
 */
package ru.calrabex.diary.ai

import kotlinx.serialization.Serializable

@Serializable
class AiSettings(
    val mode: AiMode = AiMode.SHARED,
    val personalKey: String? = null,
    val modelId: String? = null,
) {
    /**
     * Shows only whether a personal key exists, never the key's text.
     */
    override fun toString(): String = "AiSettings(mode=$mode, modelId=$modelId, keyStored=${personalKey != null})"
}
