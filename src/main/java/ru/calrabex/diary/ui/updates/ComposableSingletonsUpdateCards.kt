package ru.calrabex.diary.ui.updates

import androidx.compose.foundation.layout.RowScope
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import ru.calrabex.diary.ui.components.DiaryIcon
import ru.calrabex.diary.ui.components.DiarySymbol

// Shared composable lambdas used by the update cards.
object `ComposableSingletons$UpdateCardsKt` {
    /**
     * Each lambda is held once in this object, so every recomposition reuses the same instance.
     */
    internal val `lambda$1190090201`: @Composable RowScope.() -> Unit = {
        Text("Понятно")
    }

    internal val `lambda$_1170882592`: @Composable () -> Unit = {
        Text("Установка обновления")
    }

    internal val `lambda$_1488333401`: @Composable () -> Unit = {
        DiaryIcon(DiarySymbol.Close, "Отложить обновление")
    }

    /**
     * RowScope receivers mean these can only fill row-scoped slots, such as button content.
     */
    internal val `lambda$_578601796`: @Composable RowScope.() -> Unit = {
        Text("Проверить обновления")
    }

    internal val `lambda$_834840180`: @Composable RowScope.() -> Unit = {
        Text("Разрешить уведомления")
    }

    internal val `lambda$_792830790`: @Composable RowScope.() -> Unit = {
        Text("Отменить скачивание")
    }
}
