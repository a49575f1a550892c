package ru.calrabex.diary.ai

import kotlinx.serialization.Serializable

/** Pairing reply with the device token. */
@Serializable
data class PairResponse(val deviceToken: String)
