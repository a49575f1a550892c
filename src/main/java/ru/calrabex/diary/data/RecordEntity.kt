/*
 * Holds one record's date, timestamp with offset minutes, update time, typed JSON payload and
 * nullable photo id.
 */
package ru.calrabex.diary.data

data class RecordEntity(
    val id: String,
    val localDate: String,
    val atMillis: Long,
    val offsetMinutes: Int,
    val updatedAtMillis: Long,
    val payloadType: String,
    val payloadJson: String,
    val photoId: String?
)
