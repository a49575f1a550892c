/*
 * Serializable checklist item whose archivedFrom defaults to null and whose schedule list defaults
 * to empty.
 */
package ru.calrabex.diary.domain

import kotlinx.serialization.Serializable

@Serializable
data class DailyChecklistItem(
    val id: String,
    val title: String,
    val startDate: String,
    val archivedFrom: String? = null,
    val schedules: List<DailyItemSchedule> = emptyList(),
)
