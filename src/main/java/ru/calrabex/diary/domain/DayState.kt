package ru.calrabex.diary.domain

import kotlinx.serialization.Serializable

/**
 * Состояние дня: подтверждение «без стула» и заметка дня.
 *
 * Это НЕ запись журнала [DiaryRecord].
 *
 * Сериализуется (kotlinx).
 */
@Serializable
data class DayState(
    val localDate: String,
    val note: String = "",
    val noStoolConfirmed: Boolean = false,
)
