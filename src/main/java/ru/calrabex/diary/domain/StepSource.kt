package ru.calrabex.diary.domain

import kotlinx.serialization.Serializable

/** Источник шагов. */
@Serializable
enum class StepSource { MANUAL, SENSOR, HEALTH_CONNECT }
