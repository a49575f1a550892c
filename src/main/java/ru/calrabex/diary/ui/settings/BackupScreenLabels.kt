/*
 * Holds fixed Russian captions for the backup screen as stored composable lambdas, each emitting a
 * single Text, so callers pass them in as content instead of building text inline.
 */
package ru.calrabex.diary.ui.settings

import androidx.compose.foundation.layout.RowScope
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable

// ---------------------------------------------------------------------------
// Подписи кнопок и заголовок диалога экрана резервного копирования
// ---------------------------------------------------------------------------

private val REPLACE_DIARY_QUESTION: @Composable () -> Unit = {
    Text("Заменить дневник из архива?")
}

/**
 * The RowScope receiver goes unused inside; it only makes the type match Material3 button content
 * slots, which expect RowScope.() -> Unit.
 */
private val CANCEL_LABEL: @Composable RowScope.() -> Unit = {
    Text("Отмена")
}

private val REPLACE_LABEL: @Composable RowScope.() -> Unit = {
    Text("Заменить дневник")
}

private val CREATE_PDF_LABEL: @Composable RowScope.() -> Unit = {
    Text("Создать PDF")
}

private val SHARE_PDF_LABEL: @Composable RowScope.() -> Unit = {
    Text("Поделиться PDF")
}

private val PERIOD_GRAPHS_LABEL: @Composable RowScope.() -> Unit = {
    Text("Графики за выбранный период")
}

private val SAVE_BACKUP_LABEL: @Composable RowScope.() -> Unit = {
    Text("Сохранить резервную копию")
}

/**
 * Same shape as the other labels, so any of them can fill the same slot.
 */
private val RESTORE_ARCHIVE_LABEL: @Composable RowScope.() -> Unit = {
    Text("Восстановить из архива")
}
