/*
 * Records a device's AI access status, expiry, model and daily usage.
 */
package ru.calrabex.diary.ai

import kotlinx.serialization.Serializable

/**
 * A missing subscriptionAvailable field decodes to its false default.
 */
@Serializable
data class AiAccessStatus(
    val deviceId: String,
    val status: String,
    val source: String?,
    val expiresAt: String?,
    val modelId: String?,
    val dailyLimit: Int,
    val remainingToday: Int,
    /** Доступна ли подписка. */
    val subscriptionAvailable: Boolean = false,
)
