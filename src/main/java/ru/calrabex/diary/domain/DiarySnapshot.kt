/*
 * Bundles the whole diary into one serializable value: days, records, photos, checklist items and
 * marks, saved meals and nutrition goal revisions, tagged with a schema version.
 */
package ru.calrabex.diary.domain

import kotlinx.serialization.Serializable
import ru.calrabex.diary.goals.NutritionGoalRevision

/**
 * kotlinx.serialization lets fields with defaults be absent from input and fills them with empty
 * lists.
 */
@Serializable
data class DiarySnapshot(
    val schemaVersion: Int,
    val days: List<DayState>,
    val records: List<DiaryRecord>,
    val photos: List<PhotoRef>,
    val dailyItems: List<DailyChecklistItem> = emptyList(),
    val dailyMarks: List<DailyChecklistMark> = emptyList(),
    val savedMeals: List<SavedMeal> = emptyList(),
    val nutritionGoalRevisions: List<NutritionGoalRevision> = emptyList(),
)
