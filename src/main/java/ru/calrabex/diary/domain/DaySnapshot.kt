package ru.calrabex.diary.domain

import kotlinx.serialization.Serializable

/**
 * Логические данные ежедневника: состояние, записи и отметки ежедневных дел.
 */
@Serializable
data class DaySnapshot(
    val state: DayState,
    val records: List<DiaryRecord>,
    val checklist: List<DailyChecklistRow> = emptyList(),
)
