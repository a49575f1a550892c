package ru.calrabex.diary.data

import androidx.room.Entity
import androidx.room.Index
import androidx.room.PrimaryKey

/** Цели по КБЖУ, действующие с даты [effectiveFrom]. */
@Entity(tableName = "nutrition_goals", indices = [Index("effectiveFrom")])
data class NutritionGoalEntity(
    @PrimaryKey val id: String,
    val effectiveFrom: String,
    val createdAtMillis: Long,
    val revisionJson: String,
)
