/*
 * Converts a nutrition estimate to and from the string map that backs an editable form, and draws
 * the eight "from"/"to" inputs for that form. nutritionFields turns an estimate into field
 * strings, NutritionFields shows them and reports each edit by key, and manualNutrition parses the
 * edited map back into a manual estimate. All three rely on nutrientKeys, whose order pairs each
 * nutrient's minimum with its maximum.
 */
package ru.calrabex.diary.ui.forms

import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.BoxWithConstraints
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.material3.HorizontalDivider
import androidx.compose.material3.MaterialTheme
import androidx.compose.runtime.Composable
import androidx.compose.runtime.remember
import androidx.compose.ui.Modifier
import androidx.compose.ui.platform.LocalDensity
import androidx.compose.ui.unit.dp
import ru.calrabex.diary.domain.NutritionEstimate
import ru.calrabex.diary.domain.NutritionSource
import ru.calrabex.diary.domain.PortionBasis
import ru.calrabex.diary.domain.formatDecimal
import ru.calrabex.diary.domain.parseDecimal
import ru.calrabex.diary.domain.validateNutrition
import ru.calrabex.diary.ui.components.NumberField

/**
 * The order is a contract: even indices are minimums and the odd index after each is its maximum,
 * for calories, protein, fat and carbs in turn; code below uses index * 2 and chunked(2) on this
 * list.
 */
internal val nutrientKeys = listOf(
    "caloriesKcalMin", "caloriesKcalMax", "proteinGramsMin", "proteinGramsMax",
    "fatGramsMin", "fatGramsMax", "carbsGramsMin", "carbsGramsMax",
)

/**
 * A null estimate gives eight empty strings, basis "USER" and an empty portion text, so the form
 * always receives every key.
 */
internal fun nutritionFields(estimate: NutritionEstimate?): Map<String, String> {
    val values = (estimate?.let {
        listOf(
            it.caloriesKcalMin, it.caloriesKcalMax, it.proteinGramsMin, it.proteinGramsMax,
            it.fatGramsMin, it.fatGramsMax, it.carbsGramsMin, it.carbsGramsMax,
        )
    } ?: List(8) { null }).map { it?.let(::formatDecimal).orEmpty() }
    // zip pairs values with keys by position, so the value list above must keep the same order as
    // nutrientKeys.
    return nutrientKeys.zip(values).toMap() + mapOf(
        "nutritionPortionBasis" to (estimate?.portionBasis?.name ?: "USER"),
        "nutritionEstimatedPortion" to (estimate?.estimatedPortionText ?: ""),
    )
}

/**
 * Returns null when all eight nutrient fields are blank. A non-numeric entry throws through
 * error(), and ranges that fail validateNutrition throw through require().
 */
internal fun manualNutrition(fields: Map<String, String>, now: Long = System.currentTimeMillis()): NutritionEstimate? {
    if (nutrientKeys.none { !fields[it].isNullOrBlank() }) return null
    val parsed = nutrientKeys.map {
        fields[it]?.trim()?.takeIf(String::isNotEmpty)?.let { value ->
            parseDecimal(value) ?: error("Проверьте КБЖУ: введите число")
        }
    }
    // Each pair becomes (min, max), and an empty max copies min: "200" and "" give 200 to 200. A
    // max without a min, such as "" and "300", throws. Two blanks give null to null.
    val ranges = parsed.chunked(2).map { pair -> pair[0] to (pair[1] ?: pair[0]).also { if (pair[0] == null && pair[1] != null) error("Укажите значение «от»") } }
    // The estimate is always marked as manual, not approximate, with an empty model id and the
    // given time.
    val estimate = NutritionEstimate(
        caloriesKcalMin = ranges[0].first,
        caloriesKcalMax = ranges[0].second,
        carbsGramsMin = ranges[3].first,
        carbsGramsMax = ranges[3].second,
        modelId = "",
        analyzedAtMillis = now,
        approximate = false,
        proteinGramsMin = ranges[1].first,
        proteinGramsMax = ranges[1].second,
        fatGramsMin = ranges[2].first,
        fatGramsMax = ranges[2].second,
        source = NutritionSource.MANUAL,
        portionBasis = PortionBasis.entries.firstOrNull { it.name == fields["nutritionPortionBasis"] } ?: PortionBasis.USER,
        estimatedPortionText = fields["nutritionEstimatedPortion"]?.takeIf(String::isNotBlank),
    )
    // Any entry returned by validateNutrition rejects the whole estimate.
    require(validateNutrition(estimate).isEmpty()) { "Проверьте диапазоны КБЖУ: значения от 0, «до» не меньше «от»" }
    return estimate
}

@Composable
internal fun NutritionFields(values: Map<String, String>, change: (String, String) -> Unit) = FormSection(
    "КБЖУ порции",
    "Неизвестные значения оставьте пустыми. Для точного числа заполните только «от».",
) {
    // The index selects the key pair. For example, index 1 ("Белки") uses keys 2 and 3 and the
    // unit "г", and only index 0 uses "ккал".
    listOf("Калории", "Белки", "Жиры", "Углеводы").forEachIndexed { index, title ->
        if (index > 0) HorizontalDivider(color = MaterialTheme.colorScheme.outlineVariant)
        val from = @Composable {
            NumberField(
                "$title · от",
                values[nutrientKeys[index * 2]].orEmpty(),
                if (index == 0) "ккал" else "г",
                "nutrition.${nutrientKeys[index * 2]}",
                remember(change, index) { { change(nutrientKeys[index * 2], it) } },
                true,
            )
        }
        val to = @Composable {
            NumberField(
                "$title · до",
                values[nutrientKeys[index * 2 + 1]].orEmpty(),
                if (index == 0) "ккал" else "г",
                "nutrition.${nutrientKeys[index * 2 + 1]}",
                remember(change, index) { { change(nutrientKeys[index * 2 + 1], it) } },
                true,
            )
        }
        // The fields sit side by side only when the width is at least 320 dp and the font scale is
        // at most 1.2. At 300 dp, or at font scale 1.3, they stack in a column.
        BoxWithConstraints(Modifier.fillMaxWidth()) {
            // Два поля в строку только на широком экране при обычном масштабе шрифта, иначе столбиком.
            if (maxWidth >= 320.dp && LocalDensity.current.fontScale <= 1.2f) {
                Row(Modifier.fillMaxWidth(), horizontalArrangement = Arrangement.spacedBy(12.dp)) {
                    Box(Modifier.weight(1f)) { from() }
                    Box(Modifier.weight(1f)) { to() }
                }
            } else {
                Column(Modifier.fillMaxWidth(), verticalArrangement = Arrangement.spacedBy(12.dp)) {
                    from()
                    to()
                }
            }
        }
    }
}
