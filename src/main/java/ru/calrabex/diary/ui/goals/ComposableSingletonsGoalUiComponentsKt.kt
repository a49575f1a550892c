package ru.calrabex.diary.ui.goals

import androidx.compose.foundation.layout.IntrinsicSize
import androidx.compose.foundation.layout.RowScope
import androidx.compose.foundation.layout.width
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.ui.Modifier

// Dialog button content shared by GoalUiComponents.
object `ComposableSingletons$GoalUiComponentsKt` {
    /**
     * Both dialog labels take their intrinsic maximum width, so the row measures the whole text
     * instead of squeezing it.
     */
    private val `lambda$-1304059892`: @Composable RowScope.() -> Unit = {
        Text(
            "Отмена",
            modifier = Modifier.width(IntrinsicSize.Max)
        )
    }

    private val `lambda$-368126727`: @Composable RowScope.() -> Unit = {
        Text(
            "Выбрать",
            modifier = Modifier.width(IntrinsicSize.Max)
        )
    }

    /**
     * Returns one shared instance each call.
     */
    fun `getLambda$_1304059892$app_release`(): @Composable RowScope.() -> Unit {
        return `lambda$-1304059892`
    }

    fun `getLambda$_368126727$app_release`(): @Composable RowScope.() -> Unit {
        return `lambda$-368126727`
    }
}
