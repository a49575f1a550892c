/*
 * Holds one saved meal record, with the meal itself kept as a JSON string.
 */
package ru.calrabex.diary.data

data class SavedMealEntity(
    val id: String,
    val title: String,
    val mealJson: String,
    val savedAtMillis: Long,
)
