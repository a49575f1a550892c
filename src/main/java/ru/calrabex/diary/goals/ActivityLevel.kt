/*
 * Serializable activity levels, each with a Russian title, a description and a numeric factor that
 * rises from 1.2 to 1.725 as activity grows.
 */
package ru.calrabex.diary.goals

import kotlinx.serialization.Serializable

/**
 * kotlinx serialization writes these enum values by constant name by default, so renaming a
 * constant changes the stored form.
 */
@Serializable
enum class ActivityLevel(
    val title: String,
    val description: String,
    val factor: Double,
) {
    SEDENTARY(
        title = "Преимущественно сидя",
        description = "Мало ходьбы, без регулярных тренировок",
        factor = 1.2,
    ),
    LIGHT(
        title = "Небольшая активность",
        description = "Прогулки и лёгкие тренировки 1–3 раза в неделю",
        factor = 1.375,
    ),
    MODERATE(
        title = "Умеренная активность",
        description = "Подвижный день или тренировки 3–5 раз в неделю",
        factor = 1.55,
    ),
    HIGH(
        title = "Высокая активность",
        description = "Много движения и интенсивные нагрузки почти ежедневно",
        factor = 1.725,
    ),
}
