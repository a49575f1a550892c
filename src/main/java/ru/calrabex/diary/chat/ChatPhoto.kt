/*
 * Serializable photo record holding its media type, Base64 data and SHA-256 digest.
 */
package ru.calrabex.diary.chat

import kotlinx.serialization.Serializable

@Serializable
data class ChatPhoto(val mediaType: String, val base64: String, val sha256: String)
