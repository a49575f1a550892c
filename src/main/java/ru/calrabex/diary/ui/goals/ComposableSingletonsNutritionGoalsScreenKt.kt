package ru.calrabex.diary.ui.goals

import androidx.compose.foundation.layout.ColumnScope
import androidx.compose.foundation.layout.RowScope
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import ru.calrabex.diary.ui.components.DiaryIcon
import ru.calrabex.diary.ui.components.DiarySymbol

// Icon, button and dialog content shared by NutritionGoalsScreen.
object `ComposableSingletons$NutritionGoalsScreenKt` {
    /**
     * No receiver scope, unlike the labels below, so it fits any slot that takes a plain
     * composable.
     */
    private val `lambda$1238921090`: @Composable () -> Unit = {
        DiaryIcon(DiarySymbol.Back, "Назад")
    }

    private val `lambda$-602883695`: @Composable RowScope.() -> Unit = {
        Text("Ввести индивидуальные цели вручную")
    }

    private val `lambda$-104887621`: @Composable RowScope.() -> Unit = {
        Text("Вернуться к значениям")
    }

    private val `lambda$1618464310`: @Composable RowScope.() -> Unit = {
        Text("Не сохранять")
    }

    private val `lambda$1050492087`: @Composable RowScope.() -> Unit = {
        Text("Продолжить ввод")
    }

    /**
     * ColumnScope content in body-medium style, so it belongs in a column-shaped slot rather than
     * a button row.
     */
    private val `lambda$-850154805`: @Composable ColumnScope.() -> Unit = {
        Text(
            "Новые значения ещё не применены. Подтверждённые цели останутся прежними.",
            style = MaterialTheme.typography.bodyMedium
        )
    }

    /**
     * Same label as the next one but a separate instance; the two getters hand out distinct
     * objects.
     */
    private val `lambda$-1909444241`: @Composable RowScope.() -> Unit = {
        Text("Отмена")
    }

    private val `lambda$1977499440`: @Composable RowScope.() -> Unit = {
        Text("Отмена")
    }

    /**
     * Every getter returns the same stored instance on each call, so none of this content can
     * depend on caller state.
     */
    fun `getLambda$_104887621$app_release`(): @Composable RowScope.() -> Unit {
        return `lambda$-104887621`
    }

    fun `getLambda$_1909444241$app_release`(): @Composable RowScope.() -> Unit {
        return `lambda$-1909444241`
    }

    fun `getLambda$_602883695$app_release`(): @Composable RowScope.() -> Unit {
        return `lambda$-602883695`
    }

    fun `getLambda$_850154805$app_release`(): @Composable ColumnScope.() -> Unit {
        return `lambda$-850154805`
    }

    fun `getLambda$1050492087$app_release`(): @Composable RowScope.() -> Unit {
        return `lambda$1050492087`
    }

    fun `getLambda$1238921090$app_release`(): @Composable () -> Unit {
        return `lambda$1238921090`
    }

    fun `getLambda$1618464310$app_release`(): @Composable RowScope.() -> Unit {
        return `lambda$1618464310`
    }

    fun `getLambda$1977499440$app_release`(): @Composable RowScope.() -> Unit {
        return `lambda$1977499440`
    }
}
