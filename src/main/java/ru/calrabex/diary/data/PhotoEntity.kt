package ru.calrabex.diary.data

import androidx.room.Entity
import androidx.room.PrimaryKey

/** Метаданные фото; один файл — одна строка. */
@Entity(tableName = "photos")
data class PhotoEntity(
    @PrimaryKey val id: String,
    val relativePath: String,
    val sha256: String,
)
