package ru.calrabex.diary.ui.goals

import androidx.compose.foundation.layout.ColumnScope
import androidx.compose.foundation.layout.RowScope
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.ui.Modifier

// Section, button and dialog content shared by GoalReviewContent.
object `ComposableSingletons$GoalReviewContentKt` {
    /**
     * Takes ColumnScope, not RowScope, so it must sit inside a column; full width lets the body
     * text wrap at the column edge.
     */
    private val `lambda$753436750`: @Composable ColumnScope.() -> Unit = {
        Text(
            "Можно посмотреть предварительный расчёт для взрослого или ввести индивидуальные значения вручную. Итоги еды сохраняются и без целей.",
            modifier = Modifier.fillMaxWidth(),
            style = MaterialTheme.typography.bodyLarge
        )
    }

    private val `lambda$-39501667`: @Composable RowScope.() -> Unit = {
        Text("Посмотреть новый расчёт")
    }

    private val `lambda$1402977755`: @Composable RowScope.() -> Unit = {
        Text("Ввести цели вручную")
    }

    private val `lambda$155015618`: @Composable RowScope.() -> Unit = {
        Text("Выключить цели с выбранной даты")
    }

    /**
     * Only label here drawn in the theme error colour, read from MaterialTheme when composed, so
     * it follows the active theme.
     */
    private val `lambda$-1273580611`: @Composable RowScope.() -> Unit = {
        Text(
            "Удалить профиль и историю целей",
            color = MaterialTheme.colorScheme.error
        )
    }

    // Intentionally empty content.
    private val `lambda$785221628`: @Composable () -> Unit = {}

    private val `lambda$1748251130`: @Composable RowScope.() -> Unit = {
        Text("Закрыть")
    }

    /**
     * Each getter returns the same stored lambda every time; none capture state, so the content
     * never changes between calls.
     */
    fun `getLambda$_1273580611$app_release`(): @Composable RowScope.() -> Unit {
        return `lambda$-1273580611`
    }

    fun `getLambda$_39501667$app_release`(): @Composable RowScope.() -> Unit {
        return `lambda$-39501667`
    }

    fun `getLambda$1402977755$app_release`(): @Composable RowScope.() -> Unit {
        return `lambda$1402977755`
    }

    fun `getLambda$155015618$app_release`(): @Composable RowScope.() -> Unit {
        return `lambda$155015618`
    }

    fun `getLambda$1748251130$app_release`(): @Composable RowScope.() -> Unit {
        return `lambda$1748251130`
    }

    fun `getLambda$753436750$app_release`(): @Composable ColumnScope.() -> Unit {
        return `lambda$753436750`
    }

    fun `getLambda$785221628$app_release`(): @Composable () -> Unit {
        return `lambda$785221628`
    }
}
