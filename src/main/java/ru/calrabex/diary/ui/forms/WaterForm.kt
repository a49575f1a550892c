/*
 * Builds the drink entry form from a string map. The stored drinkKind picks a drink type, and that
 * type decides whether the custom-name and sugar fields appear. Amount chips and a number field
 * both write millilitres, and NutritionFields gets the same map and callback. Every edit goes back
 * through change, so the caller owns the state.
 */
package ru.calrabex.diary.ui.forms

import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.FlowRow
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.heightIn
import androidx.compose.material3.FilterChip
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.ui.Modifier
import androidx.compose.ui.unit.dp

import ru.calrabex.diary.domain.DrinkType
import ru.calrabex.diary.domain.displayName
import ru.calrabex.diary.ui.components.NumberField

@Composable
fun WaterForm(values: Map<String, String>, change: (String, String) -> Unit) {
    // An absent or unknown drinkKind falls back to WATER, so this lookup never throws, unlike
    // getValue below.
    val drinkType = DrinkType.entries.firstOrNull { it.name == values["drinkKind"] } ?: DrinkType.WATER

    FormSection(title = "Что выпили") {
        // Choices works with display names, so the picked label is mapped back to the enum name
        // before storing; first throws if no name matches.
        Choices(
            label = "Напиток",
            options = DrinkType.entries.map(DrinkType::displayName),
            selected = drinkType.displayName,
        ) { selected ->
            change("drinkKind", DrinkType.entries.first { it.displayName == selected }.name)
        }

        if (drinkType == DrinkType.OTHER) {
            FormText(
                label = "Название напитка",
                value = values.getValue("customName"),
                ref = "drink.customName",
                placeholder = "Например, кефир или компот",
                onChange = { change("customName", it) },
            )
        }

        // Sugar shows only for drinks other than water, and a sugar value stored earlier stays in
        // the map after switching back to water.
        if (drinkType != DrinkType.WATER) {
            Choices(
                label = "Сахар",
                options = listOf("Не отмечено", "Без сахара", "С сахаром"),
                selected = values.getValue("sugar"),
            ) { change("sugar", it) }
        }
    }

    FormSection(title = "Сколько выпили") {
        FlowRow(
            modifier = Modifier.fillMaxWidth(),
            horizontalArrangement = Arrangement.spacedBy(8.dp),
            verticalArrangement = Arrangement.spacedBy(8.dp),
        ) {
            // A chip stores its amount as text, so 250 becomes "250". A chip shows as selected
            // only on an exact text match, so a typed "0250" highlights none.
            listOf(100, 200, 250, 330, 500).forEach { amount ->
                FilterChip(
                    selected = values["millilitres"] == amount.toString(),
                    onClick = { change("millilitres", amount.toString()) },
                    modifier = Modifier.heightIn(min = 48.dp),
                    shape = MaterialTheme.shapes.small,
                    label = { Text("$amount мл") },
                )
            }
        }
        NumberField(
            label = "Объём напитка",
            value = values.getValue("millilitres"),
            unit = "мл",
            tag = "water.millilitres",
            onChange = { change("millilitres", it) },
        )
    }

    NutritionFields(values, change)
}
