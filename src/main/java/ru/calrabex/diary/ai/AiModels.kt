package ru.calrabex.diary.ai

import kotlinx.serialization.json.Json

/**
 * Unknown keys or malformed input make decoding throw; defaults and nulls are always written.
 */
val aiJson = Json { encodeDefaults = true; explicitNulls = true; ignoreUnknownKeys = false; isLenient = false; coerceInputValues = false }

/** A model id is 1 to 200 printable ASCII characters without spaces. */
fun validModelId(id: String): Boolean = id.length in 1..200 && id.all { it.code in 0x21..0x7E }
