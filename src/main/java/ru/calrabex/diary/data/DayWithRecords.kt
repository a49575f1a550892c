/*
 * Pairs one days row with the records rows sharing its localDate.
 */
package ru.calrabex.diary.data

import androidx.room.Embedded

data class DayWithRecords(@Embedded val day: DayEntity, @androidx.room.Relation(parentColumn = "localDate", entityColumn = "localDate") val records: List<RecordEntity>)
