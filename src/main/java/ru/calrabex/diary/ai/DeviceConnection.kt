package ru.calrabex.diary.ai

import kotlinx.serialization.Serializable

/** A server address and the device token sent to it as Bearer. */
@Serializable
data class DeviceConnection(val serverUrl: String, val deviceToken: String)
