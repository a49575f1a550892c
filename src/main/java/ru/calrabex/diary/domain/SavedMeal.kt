/*
 * Builds reusable meal references. asReusableMeal drops the photo id, hunger, mood, reason and AI
 * context and fills a blank description. requireValidSavedMeal checks the id, title, save time and
 * those cleared fields, then runs the meal through record validation.
 */
package ru.calrabex.diary.domain

import kotlinx.serialization.Serializable

/** Local meal reference. The embedded meal never carries a photo id. */
@Serializable
data class SavedMeal(
    val id: String,
    val title: String,
    val meal: EntryPayload.Meal,
    val savedAtMillis: Long,
)

/** Strips the photo and personal context, keeping a non-blank description. */
fun EntryPayload.Meal.asReusableMeal(
    fallbackDescription: String = "Еда по фото",
): EntryPayload.Meal = copy(
    description = description
        ?.takeIf(String::isNotBlank)
        ?: fallbackDescription.ifBlank { "Еда по фото" },
    photoId = null,
    hunger = null,
    mood = null,
    reason = null,
    aiContext = null,
)

fun requireValidSavedMeal(meal: SavedMeal) {
    require(
        meal.id.isNotBlank() &&
            meal.id.length <= 128 &&
            meal.id.none(Char::isISOControl),
    ) { "Некорректный идентификатор блюда" }

    // The title must already be trimmed, and line or paragraph separators are rejected along with
    // control characters.
    require(
        meal.title.isNotBlank() &&
            meal.title == meal.title.trim() &&
            meal.title.length <= 120 &&
            meal.title.none { it.isISOControl() || it == '\u2028' || it == '\u2029' },
    ) { "Название блюда — от 1 до 120 символов, без переноса строки" }

    require(meal.savedAtMillis >= 0) { "Некорректное время сохранения блюда" }
    require(
        meal.meal.photoId == null &&
            meal.meal.hunger == null &&
            meal.meal.mood == null &&
            meal.meal.reason == null &&
            meal.meal.aiContext == null,
    ) { "Сохранённое блюдо не может содержать фото или личный контекст" }

    // Wraps the meal in a throwaway record with a fixed date and zero times, so the shared record
    // rules check the payload.
    val candidate = DiaryRecord(
        id = meal.id,
        localDate = "2000-01-01",
        atMillis = 0,
        offsetMinutes = 0,
        updatedAtMillis = 0,
        payload = meal.meal,
    )
    val failures = RecordValidation.validate(candidate)
    // All failures are joined with "; " into one exception message.
    require(failures.isEmpty()) { failures.joinToString("; ") }
}
