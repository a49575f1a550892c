/*
 * Draws the round add-record action: a 56 dp filled circle that calls the supplied add callback
 * when tapped and shows the plus icon.
 */
package ru.calrabex.diary.ui.components

import androidx.compose.foundation.layout.size
import androidx.compose.foundation.shape.CircleShape
import androidx.compose.material3.FilledIconButton
import androidx.compose.material3.IconButtonDefaults
import androidx.compose.runtime.Composable
import androidx.compose.ui.Modifier
import androidx.compose.ui.platform.testTag
import androidx.compose.ui.unit.dp
import ru.calrabex.diary.ui.theme.LocalDiaryPalette

@Composable
fun AddRecordButton(add: () -> Unit) {
    // Colors come from the current diary palette, so the button follows whichever palette the
    // surrounding theme provides.
    val palette = LocalDiaryPalette.current
    FilledIconButton(
        onClick = add,
        modifier = Modifier.size(56.dp).testTag("entry.add"),
        shape = CircleShape,
        colors = IconButtonDefaults.filledIconButtonColors(containerColor = palette.accent, contentColor = palette.onAccent)
    ) {
        DiaryIcon(DiarySymbol.Plus, "Добавить запись")
    }
}
