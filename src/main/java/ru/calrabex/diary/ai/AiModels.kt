package ru.calrabex.diary.ai

import kotlinx.serialization.json.Json

/**
 * Unknown keys or malformed input make decoding throw; defaults and nulls are always written.
 */
val AiJson = Json { encodeDefaults = true; explicitNulls = true; ignoreUnknownKeys = false; isLenient = false; coerceInputValues = false }
