/*
 * Converts between a flat string map of goal form fields and the nutrition profile and target
 * objects, and draws Compose forms that edit that map. goalDraftFields seeds the map.
 * GoalProfileForm and GoalManualForm read values by key and report every edit through change(key,
 * newValue), so the caller owns and updates the map. goalProfileFromFields and
 * goalManualTargetsFromFields parse the map back and throw IllegalStateException with a
 * user-facing message when required input is missing or malformed. The keys are the shared
 * contract: choices hold enum constant names, flags hold "true"/"false", and numbers hold decimal
 * text.
 */
package ru.calrabex.diary.ui.goals

import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.heightIn
import androidx.compose.foundation.selection.selectableGroup
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.OutlinedButton
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.ui.Modifier
import androidx.compose.ui.platform.testTag
import androidx.compose.ui.unit.dp
import java.time.LocalDate
import ru.calrabex.diary.domain.DiaryRecord
import ru.calrabex.diary.domain.EntryPayload
import ru.calrabex.diary.domain.formatDecimal
import ru.calrabex.diary.domain.parseDecimal
import ru.calrabex.diary.goals.ActivityLevel
import ru.calrabex.diary.goals.FormulaSex
import ru.calrabex.diary.goals.MacroPreset
import ru.calrabex.diary.goals.NutritionIntent
import ru.calrabex.diary.goals.NutritionProfile
import ru.calrabex.diary.goals.NutritionRisk
import ru.calrabex.diary.goals.NutritionTargets
import ru.calrabex.diary.ui.components.NumberField
import ru.calrabex.diary.ui.forms.FormSection

/**
 * With no profile, age, sex, height, weight and activity become empty strings, so no option shows
 * as selected. Intent still defaults to MAINTAIN, the preset to BALANCED and every risk flag to
 * "false". For example, a null profile yields "intent" to "MAINTAIN" and "sex" to "". "date" is
 * today's ISO text from LocalDate.toString, and "note" always starts empty.
 */
internal fun goalDraftFields(
    profile: NutritionProfile?,
    targets: NutritionTargets?,
    today: LocalDate
): Map<String, String> = mapOf(
    "age" to profile?.ageYears?.toString().orEmpty(),
    "sex" to profile?.sex?.name.orEmpty(),
    "height" to profile?.heightCm?.let(::formatDecimal).orEmpty(),
    "weight" to profile?.weightKg?.let(::formatDecimal).orEmpty(),
    "activity" to profile?.activity?.name.orEmpty(),
    "intent" to (profile?.intent ?: NutritionIntent.MAINTAIN).name,
    "preset" to (profile?.macroPreset ?: MacroPreset.BALANCED).name,
    "diabetesOrPrediabetes" to (profile?.risk?.diabetesOrPrediabetes ?: false).toString(),
    "kidneyDisease" to (profile?.risk?.kidneyDisease ?: false).toString(),
    "pregnantOrBreastfeeding" to (profile?.risk?.pregnantOrBreastfeeding ?: false).toString(),
    "hypoglycemiaMedication" to (profile?.risk?.hypoglycemiaMedication ?: false).toString(),
    "calories" to targets?.caloriesKcal?.let(::formatDecimal).orEmpty(),
    "protein" to targets?.proteinGrams?.let(::formatDecimal).orEmpty(),
    "fat" to targets?.fatGrams?.let(::formatDecimal).orEmpty(),
    "carbs" to targets?.carbsGrams?.let(::formatDecimal).orEmpty(),
    "date" to today.toString(),
    "note" to ""
)

fun goalProfileFromFields(values: Map<String, String>): NutritionProfile {
    // Matching is by exact constant name, so the empty "sex" seeded for a missing profile finds
    // nothing, and error() throws with this message.
    val sex = FormulaSex.entries.firstOrNull { it.name == values["sex"] }
        ?: error("Выберите пол для формулы.")
    val activity = ActivityLevel.entries.firstOrNull { it.name == values["activity"] }
        ?: error("Выберите обычный уровень активности.")
    // The text is trimmed first, and toIntOrNull rejects fractions, so "30.5" raises the age error
    // while " 30 " gives 30.
    val age = values["age"]?.trim()?.toIntOrNull() ?: error("Укажите возраст целым числом.")
    // A missing key reaches parseDecimal as an empty string, and any null result raises the height
    // error.
    val height = parseDecimal(values["height"].orEmpty()) ?: error("Укажите рост числом.")
    val weight = parseDecimal(values["weight"].orEmpty()) ?: error("Укажите вес числом.")
    // An unknown or missing intent silently falls back to MAINTAIN, unlike sex and activity, which
    // are required.
    val intent = NutritionIntent.entries.firstOrNull { it.name == values["intent"] } ?: NutritionIntent.MAINTAIN
    // String?.toBoolean() is true only for "true" in any letter case, so a missing key or any
    // other text leaves the flag false.
    val risk = NutritionRisk(
        diabetesOrPrediabetes = values["diabetesOrPrediabetes"].toBoolean(),
        kidneyDisease = values["kidneyDisease"].toBoolean(),
        pregnantOrBreastfeeding = values["pregnantOrBreastfeeding"].toBoolean(),
        hypoglycemiaMedication = values["hypoglycemiaMedication"].toBoolean()
    )
    // The preset falls back to BALANCED the same way as intent.
    val preset = MacroPreset.entries.firstOrNull { it.name == values["preset"] } ?: MacroPreset.BALANCED
    // Arguments are positional, so their order must match the NutritionProfile constructor.
    return NutritionProfile(age, sex, height, weight, activity, intent, risk, preset)
}

fun goalManualTargetsFromFields(values: Map<String, String>): NutritionTargets {
    // Text that is blank after trimming means unknown and returns null, while "0" parses to a
    // known zero. Non-empty text that parseDecimal rejects throws an error naming the field.
    fun optional(name: String, label: String): Double? {
        val text = values[name]?.trim()
        if (text.isNullOrEmpty()) return null
        return parseDecimal(text) ?: error("Укажите $label числом или оставьте поле пустым.")
    }

    // Calories reuse optional() but are required: an empty field becomes null there and then hits
    // this error. Protein, fat and carbs may stay null.
    val calories = optional("calories", "калории") ?: error("Укажите калории.")
    val protein = optional("protein", "белки")
    val fat = optional("fat", "жиры")
    val carbs = optional("carbs", "углеводы")
    return NutritionTargets(calories, protein, fat, carbs)
}

/**
 * Holds no state of its own. Each control shows the value under its key and sends the replacement
 * string through change, which is why choices send enum names and checkboxes send Boolean text.
 */
@Composable
fun GoalProfileForm(
    values: Map<String, String>,
    latestWeight: DiaryRecord?,
    change: (String, String) -> Unit
) {
    FormSection(
        title = "Параметры для расчёта",
        description = "Заполняйте актуальные значения. Они хранятся на этом телефоне."
    ) {
        NumberField("Возраст", values["age"].orEmpty(), "лет", "goals.profile.age", { change("age", it) })
        Text("Пол для формулы", modifier = Modifier.fillMaxWidth(), style = MaterialTheme.typography.labelLarge)
        Column(
            modifier = Modifier.fillMaxWidth().selectableGroup(),
            verticalArrangement = Arrangement.spacedBy(8.dp)
        ) {
            // Gives one option per enum entry. An option is selected when the stored value equals
            // its name, and its test tag is built from that name.
            FormulaSex.entries.forEach { sex ->
                GoalOption(
                    title = sex.title,
                    selected = values["sex"] == sex.name,
                    tag = "goals.sex.${sex.name}",
                    onClick = { change("sex", sex.name) }
                )
            }
        }
        NumberField("Рост", values["height"].orEmpty(), "см", "goals.profile.height", { change("height", it) }, decimal = true)
        NumberField("Вес для расчёта", values["weight"].orEmpty(), "кг", "goals.profile.weight", { change("weight", it) }, decimal = true)
        // The safe cast hides the latest-weight block when there is no record or the record's
        // payload is not a weight.
        val latest = latestWeight?.payload as? EntryPayload.Weight
        // NaN, infinite, zero and negative weights are not offered.
        if (latest != null && latest.kilograms.isFinite() && latest.kilograms > 0) {
            // The !! cannot fail here, because latest was cast from this same record's payload and
            // is non-null.
            Text(
                "Последняя запись: ${formatDecimal(latest.kilograms)} кг · ${goalDateLabel(latestWeight!!.localDate)}",
                modifier = Modifier.fillMaxWidth(),
                color = MaterialTheme.colorScheme.onSurfaceVariant,
                style = MaterialTheme.typography.bodyMedium
            )
            // The button only copies the formatted weight into the "weight" field. Nothing is
            // recalculated until the map is parsed again.
            OutlinedButton(
                modifier = Modifier.fillMaxWidth().heightIn(min = 48.dp).testTag("goals.use.latestWeight"),
                onClick = { change("weight", formatDecimal(latest.kilograms)) }
            ) { Text("Использовать этот вес") }
            Text(
                "Новые записи веса не меняют подтверждённые цели автоматически.",
                modifier = Modifier.fillMaxWidth(),
                color = MaterialTheme.colorScheme.onSurfaceVariant,
                style = MaterialTheme.typography.bodyMedium
            )
        }
    }
    FormSection(
        title = "Обычная активность",
        description = "Оцените обычную неделю. Шаги и тренировки поверх этого коэффициента не прибавляются."
    ) {
        Column(
            modifier = Modifier.fillMaxWidth().selectableGroup(),
            verticalArrangement = Arrangement.spacedBy(8.dp)
        ) {
            // Same pattern as the sex options, plus each level's description under its title.
            ActivityLevel.entries.forEach { level ->
                GoalOption(
                    title = level.title,
                    description = level.description,
                    selected = values["activity"] == level.name,
                    tag = "goals.activity.${level.name}",
                    onClick = { change("activity", level.name) }
                )
            }
        }
    }
    FormSection("Что хотите изменить") {
        Column(
            modifier = Modifier.fillMaxWidth().selectableGroup(),
            verticalArrangement = Arrangement.spacedBy(8.dp)
        ) {
            NutritionIntent.entries.forEach { intent ->
                GoalOption(
                    title = intent.title,
                    selected = values["intent"] == intent.name,
                    tag = "goals.intent.${intent.name}",
                    onClick = { change("intent", intent.name) }
                )
            }
        }
    }
    FormSection(
        title = "Распределение БЖУ",
        description = "Два общих взрослых шаблона для предварительного расчёта. Это не лечебные схемы питания."
    ) {
        Column(
            modifier = Modifier.fillMaxWidth().selectableGroup(),
            verticalArrangement = Arrangement.spacedBy(8.dp)
        ) {
            MacroPreset.entries.forEach { preset ->
                GoalOption(
                    title = preset.title,
                    selected = values["preset"] == preset.name,
                    tag = "goals.preset.${preset.name}",
                    onClick = { change("preset", preset.name) }
                )
            }
        }
    }
    FormSection(
        title = "Что учесть",
        description = "Эти отметки ограничивают автоматический расчёт. Для индивидуального плана можно ввести цели вручную."
    ) {
        // These keys must match the ones in goalDraftFields and goalProfileFromFields. A checkbox
        // writes "true" or "false", and toBoolean reads that back.
        listOf(
            "diabetesOrPrediabetes" to "Диабет или предиабет",
            "kidneyDisease" to "Заболевание почек",
            "pregnantOrBreastfeeding" to "Беременность или грудное вскармливание",
            "hypoglycemiaMedication" to "Принимаю лекарства с риском снижения сахара"
        ).forEach { (field, label) ->
            GoalCheck(label, values[field].toBoolean(), "goals.risk.$field") { change(field, it.toString()) }
        }
    }
}

/**
 * Edits only calories and the three macros. The map's other keys pass through unchanged, and
 * goalManualTargetsFromFields parses these four.
 */
@Composable
fun GoalManualForm(values: Map<String, String>, change: (String, String) -> Unit) {
    FormSection(
        title = "Ваши значения",
        description = "Можно перенести индивидуальный план или записать собственные ориентиры. Ручной ввод не означает проверку врачом."
    ) {
        NumberField("Калории за день", values["calories"].orEmpty(), "ккал", "goals.manual.calories", { change("calories", it) }, decimal = true)
        Text(
            "БЖУ необязательны. Пустое поле — неизвестно, 0 — известное нулевое значение.",
            modifier = Modifier.fillMaxWidth(),
            color = MaterialTheme.colorScheme.onSurfaceVariant,
            style = MaterialTheme.typography.bodyMedium
        )
        // Macro fields share the keys that goalManualTargetsFromFields reads. An empty field stays
        // unknown rather than zero, as the hint above states.
        listOf(
            "protein" to "Белки",
            "fat" to "Жиры",
            "carbs" to "Углеводы"
        ).forEach { (field, label) ->
            NumberField(label, values[field].orEmpty(), "г", "goals.manual.$field", { change(field, it) }, decimal = true)
        }
    }
}
