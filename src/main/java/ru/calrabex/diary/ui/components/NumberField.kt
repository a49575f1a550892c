/*
 * Renders a labelled single-line numeric input: a Column stacks the label above an
 * OutlinedTextField, and the unit goes inside as a suffix or below as supporting text depending on
 * its length. For example, "kg" (2 characters) becomes a suffix, while "mmol/L" (6) moves below
 * the field. The field keeps no state of its own: it shows value as given and passes each raw edit
 * to onChange, so the caller must store the text and feed it back. decimal only picks the Decimal
 * or Number keyboard and does not filter what is typed.
 */
package ru.calrabex.diary.ui.components

import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.text.KeyboardOptions
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.OutlinedTextField
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.ui.Modifier
import androidx.compose.ui.platform.testTag
import androidx.compose.ui.semantics.contentDescription
import androidx.compose.ui.semantics.semantics
import androidx.compose.ui.text.input.ImeAction
import androidx.compose.ui.text.input.KeyboardType
import androidx.compose.ui.unit.dp

/**
 * Поле ввода числа с меткой сверху, единицей измерения (суффиксом справа
 * для короткой единицы) и цифровой клавиатурой. [imeAction] задаёт
 * ImeAction клавиатуры, по умолчанию Next.
 */
@Composable
fun NumberField(
    label: String,
    value: String,
    unit: String,
    tag: String,
    onChange: (String) -> Unit,
    decimal: Boolean = false,
    imeAction: ImeAction = ImeAction.Next,
) {
    // Full width, with 6.dp placed only between the label and the field.
    Column(
        modifier = Modifier.fillMaxWidth(),
        verticalArrangement = Arrangement.spacedBy(6.dp),
    ) {
        // The same label is also set as the field's contentDescription, so screen readers announce
        // it with the field, while testTag(tag) lets tests find the input.
        Text(
            text = label,
            modifier = Modifier.fillMaxWidth(),
            style = MaterialTheme.typography.labelLarge,
        )
        // Короткая единица (до 5 символов) показывается суффиксом справа,
        // длинная — под полем ввода (supportingText).
        OutlinedTextField(
            value = value,
            onValueChange = onChange,
            modifier = Modifier
                .fillMaxWidth()
                .testTag(tag)
                .semantics { contentDescription = label },
            suffix = if (unit.length <= 5) ({ Text(unit) }) else null,
            supportingText = if (unit.length > 5) ({ Text(unit, modifier = Modifier.fillMaxWidth()) }) else null,
            keyboardOptions = KeyboardOptions(
                keyboardType = if (decimal) KeyboardType.Decimal else KeyboardType.Number,
                imeAction = imeAction,
            ),
            singleLine = true,
            shape = MaterialTheme.shapes.small,
        )
    }
}
