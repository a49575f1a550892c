/*
 * Holds fixed composable lambdas for icons, placeholder, tab titles and button labels as
 * properties of one object, so each lambda is created once and the same instance is passed on
 * every recomposition.
 */
package ru.calrabex.diary.ui.food

import androidx.compose.foundation.layout.RowScope
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import ru.calrabex.diary.ui.components.DiaryIcon
import ru.calrabex.diary.ui.components.DiarySymbol

// Static composable content used by the "My food" screen.
internal object ComposableSingletons {
    val backIcon: @Composable () -> Unit = { DiaryIcon(DiarySymbol.Back, "Назад") }

    val clearSearchIcon: @Composable () -> Unit = { DiaryIcon(DiarySymbol.Close, "Очистить поиск") }

    val searchPlaceholder: @Composable () -> Unit = { Text("Найти блюдо") }

    val savedTab: @Composable () -> Unit = { Text("Сохранённые") }

    val recentTab: @Composable () -> Unit = { Text("Недавние") }

    /**
     * The RowScope receiver lets these labels fill content slots that run inside a row, as
     * Material3 button content does.
     */
    val repeatPortionLabel: @Composable RowScope.() -> Unit = { Text("Повторить порцию") }

    val editPortionLabel: @Composable RowScope.() -> Unit = { Text("Изменить порцию") }

    val dishNameLabel: @Composable () -> Unit = { Text("Название блюда") }

    /**
     * The 1 to 120 character range is only shown as text; this lambda checks nothing.
     */
    val dishNameHint: @Composable () -> Unit = { Text("От 1 до 120 символов") }

    val cancelLabel: @Composable RowScope.() -> Unit = { Text("Отмена") }
}
