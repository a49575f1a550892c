package ru.calrabex.diary.ui.food

import androidx.compose.foundation.lazy.LazyItemScope
import androidx.compose.runtime.Composable
import androidx.compose.runtime.MutableState
import ru.calrabex.diary.domain.DiaryRecord
import ru.calrabex.diary.domain.EntryPayload
import ru.calrabex.diary.domain.asReusableMeal

private class DiaryRecordItemContent(
    private val items: List<DiaryRecord>,
    private val busy: Boolean,
    private val onUse: (EntryPayload.Meal) -> Unit,
    private val portionIdState: MutableState<String?>,
    private val favoriteIdState: MutableState<String?>,
) : @Composable LazyItemScope.(Int) -> Unit {
    @Composable
    override fun invoke(scope: LazyItemScope, index: Int) {
        val record = items[index]
        // Throws ClassCastException unless the payload is a Meal, so items must hold only meal
        // records.
        val meal = record.payload as EntryPayload.Meal
        FoodMealCard(
            itemKey = record.id,
            title = meal.description?.takeIf { it.isNotBlank() } ?: "Еда по фото",
            meal = meal,
            dateLabel = "В дневнике ${record.localDate.foodLocalDate()}",
            busy = busy,
            onUse = { if (!busy) onUse(meal.asReusableMeal()) },
            onPortion = { if (!busy) portionIdState.value = "recent:${record.id}" },
            onDelete = { if (!busy) favoriteIdState.value = record.id },
            deleteLabel = "Сохранить блюдо",
            testTag = "food.save.${record.id}",
            usePrimaryAction = true,
        )
    }
}
