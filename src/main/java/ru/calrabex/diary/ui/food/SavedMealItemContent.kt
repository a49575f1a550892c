package ru.calrabex.diary.ui.food

import androidx.compose.foundation.lazy.LazyItemScope
import androidx.compose.runtime.Composable
import androidx.compose.runtime.MutableState
import ru.calrabex.diary.domain.EntryPayload
import ru.calrabex.diary.domain.SavedMeal
import ru.calrabex.diary.domain.asReusableMeal

private class SavedMealItemContent(
    private val items: List<SavedMeal>,
    private val busy: Boolean,
    private val onUse: (EntryPayload.Meal) -> Unit,
    private val portionIdState: MutableState<String?>,
    private val deleteIdState: MutableState<String?>,
) : @Composable LazyItemScope.(Int) -> Unit {
    @Composable
    override fun invoke(scope: LazyItemScope, index: Int) {
        // The index must fall inside items, or this throws.
        val saved = items[index]
        FoodMealCard(
            itemKey = saved.id,
            title = saved.title,
            meal = saved.meal,
            dateLabel = "Сохранено ${saved.savedAtMillis.foodDate()}",
            busy = busy,
            onUse = { if (!busy) onUse(saved.meal.asReusableMeal()) },
            onPortion = { if (!busy) portionIdState.value = "saved:${saved.id}" },
            onDelete = { if (!busy) deleteIdState.value = saved.id },
            deleteLabel = "Удалить",
            testTag = "food.delete.${saved.id}",
        )
    }
}
