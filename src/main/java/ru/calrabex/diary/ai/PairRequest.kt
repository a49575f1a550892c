/*
 * Serializable pairing payload carrying a single code field.
 */
package ru.calrabex.diary.ai

import kotlinx.serialization.Serializable

@Serializable
data class PairRequest(val code: String)
