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

/**
 * Each field holds a lambda that captures nothing, so one instance serves every use and the slot
 * it fills receives the same reference on each recomposition.
 */
@Suppress("unused")
internal object ComposableSingletonsTodayScreenKt {
    /**
     * The Russian text is the icon's description, which screen readers announce.
     */
    internal val `lambda$-356043587`: @Composable () -> Unit =
        {
            DiaryIcon(DiarySymbol.Back, "Предыдущий день")
        }

    internal val `lambda$1466175796`: @Composable () -> Unit =
        {
            DiaryIcon(DiarySymbol.Next, "Следующий день")
        }

    internal val `lambda$19822657`: @Composable () -> Unit =
        {
            DiaryIcon(DiarySymbol.Back, "Предыдущий день")
        }

    internal val `lambda$1022106808`: @Composable () -> Unit =
        {
            DiaryIcon(DiarySymbol.Next, "Следующий день")
        }

    /**
     * The RowScope receiver lets this fill a slot laid out as a Row, such as a button's content.
     */
    internal val `lambda$64228824`: @Composable RowScope.() -> Unit =
        {
            Text("Сегодня")
        }

    /**
     * A null contentDescription marks the image as decorative, so accessibility services skip it.
     * The 44.dp box minus 4.dp padding on each side leaves 36.dp for the drawable.
     */
    internal val `lambda$-621220371`: @Composable () -> Unit =
        {
            Image(
                painter = painterResource(R.drawable.ladeni_foreground),
                contentDescription = null,
                modifier = Modifier.size(44.dp).padding(4.dp),
            )
        }

    /**
     * fillMaxWidth makes the label take the full width the row gives it.
     */
    internal val `lambda$-1508845157`: @Composable RowScope.() -> Unit =
        {
            Text(
                text = "Изменить заметку дня",
                modifier = Modifier.fillMaxWidth(),
            )
        }

    internal val `lambda$-286494894`: @Composable RowScope.() -> Unit =
        {
            Text(
                text = "Не было стула",
                modifier = Modifier.fillMaxWidth(),
            )
        }

    internal val `lambda$-1226298088`: @Composable RowScope.() -> Unit =
        {
            Text("Добавить еду")
        }

    internal val `lambda$-1185327051`: @Composable RowScope.() -> Unit =
        {
            Text("Повторить блюдо")
        }

    internal val `lambda$-363300024`: @Composable RowScope.() -> Unit =
        {
            Text("Все записи")
        }

    internal val `lambda$1558323647`: @Composable RowScope.() -> Unit =
        {
            Text("Все записи")
        }

    internal val `lambda$-1291143680`: @Composable RowScope.() -> Unit =
        {
            Text(
                text = "Изменить заметку дня",
                modifier = Modifier.fillMaxWidth(),
            )
        }

    internal val `lambda$-703577876`: @Composable () -> Unit =
        {
            DiaryIcon(DiarySymbol.Plus, "Добавить запись")
        }

    internal val `lambda$1292220910`: @Composable RowScope.() -> Unit =
        {
            Text("Не было стула")
        }

    internal val `lambda$1746458881`: @Composable RowScope.() -> Unit =
        {
            Text("Все")
        }

    internal val `lambda$-252854059`: @Composable () -> Unit =
        {
            DiaryIcon(DiarySymbol.Next)
        }

    internal val `lambda$743222149`: @Composable RowScope.() -> Unit =
        {
            Text("Заметка дня")
        }

    internal val `lambda$471632322`: @Composable () -> Unit =
        {
            DiaryIcon(DiarySymbol.Plus, "Добавить еду")
        }
}
