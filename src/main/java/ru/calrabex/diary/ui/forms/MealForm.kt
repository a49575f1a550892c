/*
 * Builds the meal entry form from one string map, reading fixed keys with getValue and reporting
 * each edit as a key and new value through change, which the caller must apply to the map.
 * NutritionFields gets the same map and callback. MealAiContextField is a separate field that
 * passes its edits on through its own callback.
 */
package ru.calrabex.diary.ui.forms

import androidx.compose.runtime.Composable

@Composable
fun MealForm(values: Map<String, String>, change: (String, String) -> Unit) {
    FormSection("О еде") {
        val types = listOf("Завтрак", "Обед", "Ужин", "Перекус")
        // getValue throws if the key is absent, so values must already hold every key this form
        // reads, even before anything is chosen.
        Choices("Приём пищи", types, values.getValue("mealType")) { change("mealType", it) }
        FormText("Название и описание еды", values.getValue("description"), ref = "meal.description", minLines = 3, placeholder = "Что было в тарелке", onChange = { change("description", it) })
        FormText("Объём или количество", values.getValue("amount"), ref = "meal.amount", placeholder = "Например, 2 кусочка или 180 г", onChange = { change("amount", it) })
    }
    NutritionFields(values, change)
    FormSection("Ощущения", "Можно заполнить только то, что хочется отметить.") {
        // The first option lets hunger stay unmarked instead of forcing a score from 0 to 5.
        val hunger = listOf("Не отмечено", "0", "1", "2", "3", "4", "5")
        Choices("Голод от 0 до 5", hunger, values.getValue("hunger")) { change("hunger", it) }
        FormText("Эмоциональный фон", values.getValue("mood"), onChange = { change("mood", it) })
        FormText("Причина приёма пищи", values.getValue("reason"), onChange = { change("reason", it) })
    }
}

@Composable
fun MealAiContextField(value: String, onChange: (String) -> Unit) {
    // An edit that is too long leaves the previous value in place.
    FormText(
        label = "Уточнение для ИИ",
        value = value,
        ref = "meal.aiContext",
        minLines = 2,
        hint = "Необязательно · до 1000 символов. После правки уточнения или количества нажмите «Пересчитать».",
        placeholder = "Например, съел 3 куска из 8",
        // Edits that would exceed 1000 code points are dropped.
        onChange = { if (it.codePointCount(0, it.length) <= 1000) onChange(it) },
    )
}
