/*
 * Kotlinx-serializable immutable value holding a photo's id, relative path and sha256 string.
 */
package ru.calrabex.diary.domain

import kotlinx.serialization.Serializable

@Serializable
data class PhotoRef(
    val id: String,
    val relativePath: String,
    val sha256: String,
)
