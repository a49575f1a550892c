package ru.calrabex.diary.ai

import kotlinx.serialization.Serializable

/** The photo of an analysis request: its type, Base64 bytes and their SHA-256 in lower-case hex. */
@Serializable
data class AnalysisPhoto(val mimeType: String, val base64: String, val sha256: String)
