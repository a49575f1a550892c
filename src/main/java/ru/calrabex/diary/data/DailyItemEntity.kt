/*
 * Room row of the daily_items table; archivedFrom may be null and schedulesJson defaults to an
 * empty JSON array.
 */
package ru.calrabex.diary.data

import androidx.room.Entity
import androidx.room.PrimaryKey

@Entity(tableName = "daily_items")
data class DailyItemEntity(@PrimaryKey val id: String, val title: String, val startDate: String, val archivedFrom: String?, val schedulesJson: String = "[]")
