/*
 * Reusable composable lambdas for an icon, action labels and dialog text. Values typed RowScope.()
 * -> Unit fit row-receiver slots such as button content. Values typed plain () -> Unit fit slots
 * without a receiver, such as a dialog's title or text parameter. Each is a top-level val, so one
 * instance is shared across all compositions.
 */
package ru.calrabex.diary.ui.forms

import androidx.compose.foundation.layout.RowScope
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable

import ru.calrabex.diary.ui.components.DiaryIcon
import ru.calrabex.diary.ui.components.DiarySymbol

/**
 * Has no RowScope receiver, unlike the text labels, so it fits slots typed () -> Unit.
 */
internal val backIcon: @Composable () -> Unit = {
    DiaryIcon(DiarySymbol.Back, "\u041d\u0430\u0437\u0430\u0434")
}

/**
 * MaterialTheme.colorScheme.error is read at composition time, so the color follows whichever
 * theme wraps the caller.
 */
internal val deleteText: @Composable RowScope.() -> Unit = {
    Text(
        "\u0423\u0434\u0430\u043b\u0438\u0442\u044c",
        color = MaterialTheme.colorScheme.error
    )
}

/**
 * Emits the same string as cancelDialogText, but as a separate value, so editing one label leaves
 * the other unchanged.
 */
internal val cancelFilledText: @Composable RowScope.() -> Unit = {
    Text("\u041e\u0442\u043c\u0435\u043d\u0430")
}

internal val saveText: @Composable RowScope.() -> Unit = {
    Text("\u0421\u043e\u0445\u0440\u0430\u043d\u0438\u0442\u044c")
}

internal val discardText: @Composable RowScope.() -> Unit = {
    Text("\u041d\u0435 \u0441\u043e\u0445\u0440\u0430\u043d\u044f\u0442\u044c")
}

internal val continueEditingText: @Composable RowScope.() -> Unit = {
    Text("\u041f\u0440\u043e\u0434\u043e\u043b\u0436\u0438\u0442\u044c \u0432\u0432\u043e\u0434")
}

internal val saveChangesQuestion: @Composable () -> Unit = {
    Text("\u0421\u043e\u0445\u0440\u0430\u043d\u0438\u0442\u044c \u0438\u0437\u043c\u0435\u043d\u0435\u043d\u0438\u044f?")
}

internal val unsavedChangesMessage: @Composable () -> Unit = {
    Text("\u0412 \u0444\u043e\u0440\u043c\u0435 \u0435\u0441\u0442\u044c \u043d\u0435\u0441\u043e\u0445\u0440\u0430\u043d\u0451\u043d\u043d\u044b\u0435 \u0438\u0437\u043c\u0435\u043d\u0435\u043d\u0438\u044f.")
}

internal val deleteRecordText: @Composable RowScope.() -> Unit = {
    Text("\u0423\u0434\u0430\u043b\u0438\u0442\u044c \u0437\u0430\u043f\u0438\u0441\u044c")
}

internal val cancelDialogText: @Composable RowScope.() -> Unit = {
    Text("\u041e\u0442\u043c\u0435\u043d\u0430")
}

internal val deleteRecordQuestion: @Composable () -> Unit = {
    Text("\u0423\u0434\u0430\u043b\u0438\u0442\u044c \u044d\u0442\u0443 \u0437\u0430\u043f\u0438\u0441\u044c?")
}

internal val otherRecordsRemainMessage: @Composable () -> Unit = {
    Text("\u041e\u0441\u0442\u0430\u043b\u044c\u043d\u044b\u0435 \u0437\u0430\u043f\u0438\u0441\u0438 \u043e\u0441\u0442\u0430\u043d\u0443\u0442\u0441\u044f \u0432 \u0434\u043d\u0435\u0432\u043d\u0438\u043a\u0435.")
}
