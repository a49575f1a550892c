/*
 * Room row in daily_marks keyed by item and date together, so each item has at most one mark per
 * day.
 */
package ru.calrabex.diary.data

import androidx.room.Entity
import androidx.room.ForeignKey

/**
 * As declared, deleting a daily item that still has marks is refused, while deleting a day removes
 * its marks.
 */
@Entity(tableName = "daily_marks", primaryKeys = ["itemId", "localDate"], foreignKeys = [
    ForeignKey(DailyItemEntity::class, ["id"], ["itemId"], onDelete = ForeignKey.RESTRICT),
    ForeignKey(DayEntity::class, ["localDate"], ["localDate"], onDelete = ForeignKey.CASCADE)
])
data class DailyMarkEntity(val itemId: String, val localDate: String, val done: Boolean, val updatedAtMillis: Long)
