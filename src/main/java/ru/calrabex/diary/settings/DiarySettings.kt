package ru.calrabex.diary.settings

import kotlinx.serialization.Serializable
import ru.calrabex.diary.domain.StepSource

/**
 * Every field has a default, so an empty object still decodes. Steps are entered by hand until
 * another source is chosen; SENSOR keeps the step service collecting.
 */
@Serializable
data class DiarySettings(val stepSource: StepSource = StepSource.MANUAL)
