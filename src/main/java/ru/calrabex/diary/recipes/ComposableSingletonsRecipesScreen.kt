/*
 * Keeps the recipes screen's fixed Compose content, Russian-labelled texts and icons, as lambdas
 * built once inside an object, so callers pass the same instance on every composition. Each
 * lambda's receiver sets where it may go: RowScope ones go into row-based slots, LazyItemScope
 * ones into lazy list items, and plain ones into any composable slot.
 */
package ru.calrabex.diary.recipes

import androidx.compose.foundation.layout.IntrinsicSize
import androidx.compose.foundation.layout.RowScope
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.width
import androidx.compose.foundation.lazy.LazyItemScope
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.ui.Modifier
import androidx.compose.ui.semantics.heading
import androidx.compose.ui.semantics.semantics

import ru.calrabex.diary.ui.components.DiaryIcon
import ru.calrabex.diary.ui.components.DiarySymbol

object ComposableSingletonsRecipesScreen {
  /**
   * myFoodLabel, noResultsMyFoodLabel and detailsMyFoodLabel show the same text but are separate
   * values, so editing one leaves the other two as they are.
   */
  internal val myFoodLabel: @Composable RowScope.() -> Unit = {
        Text(text = "Моя еда")
  }

  internal val noResultsMyFoodLabel: @Composable RowScope.() -> Unit = {
        Text(text = "Моя еда")
  }

  internal val detailsMyFoodLabel: @Composable RowScope.() -> Unit = {
        Text(text = "Моя еда")
  }

  internal val clearSearchIcon: @Composable () -> Unit = {
        DiaryIcon(symbol = DiarySymbol.Close, description = "Очистить поиск")
  }

  internal val dishOrIngredientTitle: @Composable () -> Unit = {
        Text("Блюдо или ингредиент")
  }

  internal val resetFiltersLabel: @Composable RowScope.() -> Unit = {
        Text(text = "Сбросить фильтры", modifier = Modifier.fillMaxWidth())
  }

  /**
   * IntrinsicSize.Max sizes the text to its widest single-line width rather than filling the row
   * as resetFiltersLabel does.
   */
  internal val closeLabel: @Composable RowScope.() -> Unit = {
        Text(text = "Закрыть", modifier = Modifier.width(IntrinsicSize.Max))
  }

  internal val backToDishesIcon: @Composable () -> Unit = {
        DiaryIcon(symbol = DiarySymbol.Back, description = "К списку блюд")
  }

  internal val servingsCountLabel: @Composable () -> Unit = {
        Text("Число порций")
  }

  /**
   * The heading semantics mark this title as a section heading for accessibility navigation, and
   * the titleMedium style is read from the current theme when composed.
   */
  internal val ingredientsHeader: @Composable LazyItemScope.() -> Unit = {
        Text(
            text = "Ингредиенты",
            modifier = Modifier
                .fillMaxWidth()
                .semantics { this.heading() },
            style = MaterialTheme.typography.titleMedium,
        )
  }

  internal val specifyServingsHint: @Composable LazyItemScope.() -> Unit = {
        Text(
            "Укажите число порций, чтобы рассчитать вес ингредиентов.",
            modifier = Modifier.fillMaxWidth(),
        )
  }

  internal val howToCookHeader: @Composable LazyItemScope.() -> Unit = {
        Text(
            text = "Как приготовить",
            modifier = Modifier
                .fillMaxWidth()
                .semantics { this.heading() },
            style = MaterialTheme.typography.titleMedium,
        )
  }

  /**
   * Uses the same intrinsic-width sizing as closeLabel.
   */
  internal val toDiaryLabel: @Composable RowScope.() -> Unit = {
        Text(text = "В дневник", modifier = Modifier.width(IntrinsicSize.Max))
  }
}
