/*
 * Holds one analysis request's inputs, a photo plus portion text, as serializable data.
 */
package ru.calrabex.diary.ai

import kotlinx.serialization.Serializable

/**
 * Missing fields decode to their defaults; modelId may stay null.
 */
@Serializable
data class AnalysisRequest(
    val requestId: String,
    val photo: AnalysisPhoto,
    val portionText: String,
    val modelId: String? = null,
    val nutritionVersion: Int = 2,
    val allowPhotoPortionEstimate: Boolean = false,
    val contextText: String = ""
)
