/*
 * Keeps history-screen UI pieces that take no arguments as composable lambdas in one object, so
 * each label and the loading bar is created once and reused as row or lazy-list item content
 * rather than rebuilt on every recomposition.
 */
package ru.calrabex.diary.ui.history

import androidx.compose.foundation.layout.RowScope
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.lazy.LazyItemScope
import androidx.compose.material3.LinearProgressIndicator
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.ui.Modifier

internal object ComposableSingletonsHistoryScreenKt {

    internal val reportLabel: @Composable RowScope.() -> Unit = {
        Text(
            text = "Графики и отчёт",
        )
    }

    /**
     * With no progress value the bar is indeterminate, and fillMaxWidth stretches it across the
     * whole list item.
     */
    internal val dayLoadingIndicator: @Composable LazyItemScope.() -> Unit = {
        LinearProgressIndicator(
            modifier = Modifier.fillMaxWidth(),
        )
    }

    internal val emptyAddLabel: @Composable RowScope.() -> Unit = {
        Text(
            text = "Добавить запись",
        )
    }

    /**
     * Sets bodyMedium explicitly, while the other labels take the ambient text style.
     */
    internal val noStoolConfirmedLabel: @Composable LazyItemScope.() -> Unit = {
        Text(
            text = "Стул: не было",
            style = MaterialTheme.typography.bodyMedium,
        )
    }

    internal val noteLabel: @Composable RowScope.() -> Unit = {
        Text(
            text = "Изменить заметку дня",
            modifier = Modifier.fillMaxWidth(),
        )
    }

    internal val noStoolLabel: @Composable RowScope.() -> Unit = {
        Text(
            text = "Не было стула",
            modifier = Modifier.fillMaxWidth(),
        )
    }
}
