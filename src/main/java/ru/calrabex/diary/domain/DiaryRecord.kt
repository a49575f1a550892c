/*
 * Defines a kotlinx-serializable journal record holding an id, local date, timing fields and an
 * EntryPayload.
 */
package ru.calrabex.diary.domain

import kotlinx.serialization.Serializable

@Serializable
data class DiaryRecord(
    val id: String,
    val localDate: String,
    val atMillis: Long,
    val offsetMinutes: Int,
    val updatedAtMillis: Long,
    val payload: EntryPayload,
)
