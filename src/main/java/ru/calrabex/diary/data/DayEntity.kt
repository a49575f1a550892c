/*
 * Room row of days, keyed by localDate, holding a note and a flag.
 */
package ru.calrabex.diary.data

import androidx.room.Entity
import androidx.room.PrimaryKey

@Entity(tableName = "days")
data class DayEntity(@PrimaryKey val localDate: String, val note: String, val noStoolConfirmed: Boolean)
