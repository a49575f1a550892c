/*
 * Holds the Today screen's fixed icon and text-label content as composable lambdas, each built
 * once and kept in a val of this object so the same instance can be passed to every caller. There
 * are two shapes: plain `() -> Unit` lambdas for icon and image slots, and `RowScope` lambdas for
 * content slots that run inside a row. No state is shared, and each lambda reads only strings and
 * resources.
 */
@file:Suppress("ktlint:standard:function-naming")

package ru.calrabex.diary.ui.today

import androidx.compose.foundation.Image
import androidx.compose.foundation.layout.RowScope
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.size
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.ui.Modifier
import androidx.compose.ui.res.painterResource
import androidx.compose.ui.unit.dp
import ru.calrabex.diary.R
import ru.calrabex.diary.ui.components.DiaryIcon
import ru.calrabex.diary.ui.components.DiarySymbol

@Suppress("unused")
internal object ComposableSingletonsTodayScreenKt {
    /**
     * The second argument is the spoken description for accessibility, so each arrow is announced
     * by screen readers.
     */
    internal val previousDayIcon: @Composable () -> Unit =
        {
            DiaryIcon(DiarySymbol.Back, "Предыдущий день")
        }

    internal val nextDayIcon: @Composable () -> Unit =
        {
            DiaryIcon(DiarySymbol.Next, "Следующий день")
        }

    /**
     * Draws the same symbol and description as previousDayIcon, but as a separate instance.
     */
    internal val previousDayIconAlt: @Composable () -> Unit =
        {
            DiaryIcon(DiarySymbol.Back, "Предыдущий день")
        }

    internal val nextDayIconAlt: @Composable () -> Unit =
        {
            DiaryIcon(DiarySymbol.Next, "Следующий день")
        }

    /**
     * The `RowScope` receiver means this lambda can only be invoked inside a row scope, although
     * the Text does not use the scope.
     */
    internal val todayLabel: @Composable RowScope.() -> Unit =
        {
            Text("Сегодня")
        }

    /**
     * The image is decorative, so contentDescription is null. Because size comes before padding,
     * the box is 44dp and the drawing gets 36dp (44 − 2×4).
     */
    internal val logoImage: @Composable () -> Unit =
        {
            Image(
                painter = painterResource(R.drawable.ladeni_foreground),
                contentDescription = null,
                modifier = Modifier.size(44.dp).padding(4.dp),
            )
        }

    /**
     * fillMaxWidth makes the Text take the full width its incoming constraints allow.
     */
    internal val editNoteLabel: @Composable RowScope.() -> Unit =
        {
            Text(
                text = "Изменить заметку дня",
                modifier = Modifier.fillMaxWidth(),
            )
        }

    internal val noStoolLabel: @Composable RowScope.() -> Unit =
        {
            Text(
                text = "Не было стула",
                modifier = Modifier.fillMaxWidth(),
            )
        }

    internal val addFoodLabel: @Composable RowScope.() -> Unit =
        {
            Text("Добавить еду")
        }

    internal val repeatMealLabel: @Composable RowScope.() -> Unit =
        {
            Text("Повторить блюдо")
        }

    internal val allRecordsLabel: @Composable RowScope.() -> Unit =
        {
            Text("Все записи")
        }

    internal val allRecordsLabelAlt: @Composable RowScope.() -> Unit =
        {
            Text("Все записи")
        }

    internal val editNoteLabelAlt: @Composable RowScope.() -> Unit =
        {
            Text(
                text = "Изменить заметку дня",
                modifier = Modifier.fillMaxWidth(),
            )
        }

    internal val addRecordIcon: @Composable () -> Unit =
        {
            DiaryIcon(DiarySymbol.Plus, "Добавить запись")
        }

    /**
     * Unlike noStoolLabel, this has no fillMaxWidth, so it takes only its text width.
     */
    internal val noStoolLabelAlt: @Composable RowScope.() -> Unit =
        {
            Text("Не было стула")
        }

    internal val allLabel: @Composable RowScope.() -> Unit =
        {
            Text("Все")
        }

    /**
     * Unlike the other DiaryIcon calls, this one passes only the symbol.
     */
    internal val nextArrowIcon: @Composable () -> Unit =
        {
            DiaryIcon(DiarySymbol.Next)
        }

    internal val dayNoteLabel: @Composable RowScope.() -> Unit =
        {
            Text("Заметка дня")
        }

    /**
     * Uses the same Plus symbol as addRecordIcon with a different description, so the two actions
     * are announced differently.
     */
    internal val addFoodIcon: @Composable () -> Unit =
        {
            DiaryIcon(DiarySymbol.Plus, "Добавить еду")
        }
}
