/*
 * Turns diary records into Russian display text and draws them as tappable cards in Compose.
 * recordTitle, recordValue and recordDetails build the header title, the main value and the
 * secondary lines from a record's payload type. RecordCard renders those strings for every record
 * type; for meals in compact mode it hands off to CompactMealCard, a collapsible variant. Both
 * cards filter out detail lines that end with the "Не отмечено" placeholder, so recordDetails and
 * marked must keep using that exact suffix for empty values.
 */
package ru.calrabex.diary.ui.components

import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.heightIn
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.size
import androidx.compose.material3.Card
import androidx.compose.material3.CardDefaults
import androidx.compose.material3.HorizontalDivider
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.Text
import androidx.compose.material3.TextButton
import androidx.compose.runtime.Composable
import androidx.compose.runtime.CompositionLocalProvider
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.setValue
import androidx.compose.runtime.saveable.rememberSaveable
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.draw.clip
import androidx.compose.ui.platform.testTag
import androidx.compose.ui.semantics.semantics
import androidx.compose.ui.semantics.stateDescription
import androidx.compose.ui.text.style.TextOverflow
import androidx.compose.ui.unit.dp
import ru.calrabex.diary.domain.DiaryRecord
import ru.calrabex.diary.domain.DrinkType
import ru.calrabex.diary.domain.EntryPayload
import ru.calrabex.diary.domain.PortionBasis
import ru.calrabex.diary.domain.PressurePeriod
import ru.calrabex.diary.domain.StepSource
import ru.calrabex.diary.domain.displayName
import ru.calrabex.diary.domain.formatDecimal
import ru.calrabex.diary.domain.nutritionFieldsForDisplay
import ru.calrabex.diary.domain.nutritionRange
import ru.calrabex.diary.domain.sleepDurationMinutes
import ru.calrabex.diary.domain.sourceLabel
import ru.calrabex.diary.domain.typeName
import ru.calrabex.diary.ui.forms.LocalMealThumbnail

/**
 * Maps a payload type name to a card title; an unknown type falls back to the generic "Запись"
 * instead of failing.
 */
fun recordTitle(type: String): String = when (type) {
    "pressure" -> "Давление"
    "weight" -> "Вес"
    "meal" -> "Еда"
    "stool" -> "Стул"
    "water" -> "Напитки"
    "steps" -> "Шаги"
    "sleep" -> "Сон"
    else -> "Запись"
}

/**
 * Null and blank values both become the "Не отмечено" placeholder; the cards rely on this suffix
 * to hide empty detail lines.
 */
private fun marked(value: String?) = value?.takeIf(String::isNotBlank) ?: "Не отмечено"

/**
 * The when covers every EntryPayload subtype, so adding a subtype forces a new branch here; sleep
 * duration in minutes is split into hours and minutes, e.g. 450 gives "7 ч 30 мин".
 */
fun recordValue(record: DiaryRecord): String = when (val payload = record.payload) {
    is EntryPayload.Pressure -> "${payload.systolic} / ${payload.diastolic}"
    is EntryPayload.Weight -> "${formatDecimal(payload.kilograms)} кг"
    is EntryPayload.Meal -> marked(payload.description)
    is EntryPayload.Stool -> marked(payload.consistency)
    is EntryPayload.Water -> "${payload.millilitres} мл"
    is EntryPayload.Steps -> "${payload.total} шагов"
    is EntryPayload.Sleep -> sleepDurationMinutes(payload.startMillis, payload.endMillis).let {
        "${it / 60} ч ${it % 60} мин"
    }
}

/**
 * Builds secondary lines in display order; optional fields still produce a line ending in "Не
 * отмечено", which the cards later drop rather than this function.
 */
fun recordDetails(record: DiaryRecord): List<String> = when (val payload = record.payload) {
    is EntryPayload.Pressure -> listOf(
        "${if (payload.period == PressurePeriod.MORNING) "Утро" else "Вечер"} · мм рт. ст.",
        "Пульс: ${payload.pulse?.let { "$it уд/мин" } ?: "Не отмечено"}",
        "Заметка: ${marked(payload.note)}",
    )
    is EntryPayload.Meal -> buildList {
        // Indexes by enum ordinal, so the mealType constants must stay in breakfast, lunch,
        // dinner, snack order and number exactly four, or the label is wrong or the index throws.
        add(listOf("Завтрак", "Обед", "Ужин", "Перекус")[payload.mealType.ordinal])
        add("Количество: ${marked(payload.amount)}")
        add("Голод: ${payload.hunger?.let { "$it из 5" } ?: "Не отмечено"}")
        add("Эмоциональный фон: ${marked(payload.mood)}")
        add("Причина: ${marked(payload.reason)}")
        // A missing photo yields a placeholder line that gets filtered; a present photo yields a
        // fixed string that the cards hide by exact match because they draw the photo itself.
        add(if (payload.photoId == null) "Фотография: Не отмечено" else "Фотография прикреплена")
        // Nutrition lines appear only when an estimate exists: first the source label, then one
        // "label: value" line per field.
        payload.nutritionEstimate?.let { estimate ->
            add(estimate.sourceLabel())
            estimate.nutritionFieldsForDisplay().forEach { (label, value) -> add("$label: $value") }
            if (estimate.portionBasis == PortionBasis.PHOTO_ESTIMATE) {
                // A null portion text leaves the line ending after the colon; it does not end with
                // the placeholder, so it is still shown.
                add("Порция по фото: ${estimate.estimatedPortionText ?: ""}")
            }
        }
    }
    is EntryPayload.Water -> buildList {
        // The sugar question is shown only for drinks other than plain water.
        if (payload.kind != DrinkType.WATER) {
            add("Сахар: ${payload.sugar?.let { if (it) "Есть" else "Нет" } ?: "Не отмечено"}")
        }
        // Same nutrition block as for meals, so drink records with an estimate list their values
        // identically.
        payload.nutritionEstimate?.let { estimate ->
            add(estimate.sourceLabel())
            estimate.nutritionFieldsForDisplay().forEach { (label, value) -> add("$label: $value") }
            if (estimate.portionBasis == PortionBasis.PHOTO_ESTIMATE) {
                add("Порция по фото: ${estimate.estimatedPortionText ?: ""}")
            }
        }
    }
    is EntryPayload.Stool -> listOf(
        "Дискомфорт: ${payload.discomfort?.let { if (it) "Есть" else "Нет" } ?: "Не отмечено"}",
        "Заметка: ${marked(payload.note)}",
    )
    is EntryPayload.Sleep -> {
        // The stored offset is in minutes and ZoneOffset takes seconds, e.g. 180 minutes becomes
        // +03:00; offsets beyond ±18 hours make ofTotalSeconds throw.
        val zone = java.time.ZoneOffset.ofTotalSeconds(record.offsetMinutes * 60)
        val formatter = java.time.format.DateTimeFormatter.ofPattern("dd.MM.yyyy HH:mm")
        listOf(
            "Начало: ${java.time.Instant.ofEpochMilli(payload.startMillis).atOffset(zone).format(formatter)}",
            "Пробуждение: ${java.time.Instant.ofEpochMilli(payload.endMillis).atOffset(zone).format(formatter)}",
        )
    }
    is EntryPayload.Weight -> listOf("Заметка: ${marked(payload.note)}")
    is EntryPayload.Steps -> listOf(
        "Источник: ${when (payload.source) {
            StepSource.MANUAL -> "вручную"
            StepSource.SENSOR -> "датчик телефона"
            StepSource.HEALTH_CONNECT -> "Health Connect"
        }}",
        if (payload.complete) "Полный дневной итог" else "Неполный период наблюдения",
    )
}

/**
 * Draws one record as a full-width card whose click calls edit; photo, when given, renders a meal
 * attachment from its id.
 */
@Composable
fun RecordCard(
    record: DiaryRecord,
    edit: () -> Unit,
    photo: (@Composable (String) -> Unit)? = null,
    editable: Boolean = true,
    compact: Boolean = false,
) {
    val payload = record.payload
    val meal = payload as? EntryPayload.Meal
    // Compact mode changes only meal records; every other type still uses the full layout below.
    if (compact && meal != null) {
        CompactMealCard(record, meal, edit, photo, editable)
        return
    }
    // The time is shown in the offset saved with the record, not the device zone, so it reads the
    // same wherever the diary is opened.
    val time = java.time.Instant.ofEpochMilli(record.atMillis)
        .atOffset(java.time.ZoneOffset.ofTotalSeconds(record.offsetMinutes * 60))
        .format(java.time.format.DateTimeFormatter.ofPattern("HH:mm"))
    // When editable is false the card is disabled, but its disabled colours match the enabled
    // ones, so it looks unchanged and only ignores taps; the test tag includes the record id to
    // tell cards apart.
    Card(
        onClick = edit,
        modifier = Modifier.fillMaxWidth().testTag("record.${record.id}"),
        enabled = editable,
        shape = MaterialTheme.shapes.large,
        colors = CardDefaults.cardColors(
            containerColor = MaterialTheme.colorScheme.surfaceContainerLow,
            disabledContainerColor = MaterialTheme.colorScheme.surfaceContainerLow,
            disabledContentColor = MaterialTheme.colorScheme.onSurface,
        ),
    ) {
        Column(
            Modifier.padding(16.dp),
            verticalArrangement = Arrangement.spacedBy(12.dp),
        ) {
            Row(
                Modifier.fillMaxWidth(),
                verticalAlignment = Alignment.CenterVertically,
                horizontalArrangement = Arrangement.spacedBy(10.dp),
            ) {
                DiaryIcon(recordSymbol(payload.typeName))
                Text(
                    when {
                        // Meals show their meal type here, which is why that label is removed from
                        // the detail lines further down; drinks show their own display name.
                        meal != null -> listOf("Завтрак", "Обед", "Ужин", "Перекус")[meal.mealType.ordinal]
                        payload is EntryPayload.Water -> payload.displayName
                        else -> recordTitle(payload.typeName)
                    },
                    Modifier.weight(1f),
                    style = MaterialTheme.typography.labelLarge,
                )
                Text(
                    time,
                    color = MaterialTheme.colorScheme.onSurfaceVariant,
                    style = MaterialTheme.typography.labelLarge,
                )
                // The chevron is drawn only when tapping actually opens the editor.
                if (editable) {
                    DiaryIcon(DiarySymbol.Next, "Изменить запись")
                }
            }
            // The photo block needs both a photo id on the meal and a renderer from the caller; if
            // either is missing nothing is drawn.
            meal?.photoId?.let { attachment -> photo?.let { imageContent ->
                    Box(
                        Modifier
                            .fillMaxWidth()
                            .clip(MaterialTheme.shapes.medium),
                    ) {
                        imageContent(attachment)
                    }
                }
            }
            Text(
                recordValue(record),
                Modifier.fillMaxWidth(),
                style = if (meal != null) MaterialTheme.typography.bodyLarge
                else MaterialTheme.typography.titleLarge,
            )
            // Exact strings recordDetails emits for the meal type and for an attached photo; both
            // are already visible in the header and image.
            val hiddenMealDetails = listOf("Завтрак", "Обед", "Ужин", "Перекус", "Фотография прикреплена")
            // The first filter drops unfilled fields of any type, e.g. "Пульс: Не отмечено"; the
            // second applies only to meals.
            val details = recordDetails(record)
                .filterNot { it.endsWith("Не отмечено") }
                .filter { meal == null || it !in hiddenMealDetails }
            // Skips the nested column entirely when every detail was filtered out, so no empty
            // spacing is added.
            if (details.isNotEmpty()) {
                Column(verticalArrangement = Arrangement.spacedBy(4.dp)) {
                    details.forEach { detail ->
                        Text(
                            detail,
                            Modifier.fillMaxWidth(),
                            color = MaterialTheme.colorScheme.onSurfaceVariant,
                            style = MaterialTheme.typography.bodyMedium,
                        )
                    }
                }
            }
        }
    }
}

/**
 * Collapsible meal card: the header, a thumbnail, the description and calorie summary are always
 * visible, and the full photo and detail lines appear only after the toggle.
 */
@Composable
private fun CompactMealCard(
    record: DiaryRecord,
    meal: EntryPayload.Meal,
    edit: () -> Unit,
    photo: (@Composable (String) -> Unit)?,
    editable: Boolean,
) {
    // Keyed by record id, so the expanded flag survives recreation and is not carried over when
    // this slot shows a different record.
    var expanded by rememberSaveable(record.id) { mutableStateOf(false) }
    val time = java.time.Instant.ofEpochMilli(record.atMillis)
        .atOffset(java.time.ZoneOffset.ofTotalSeconds(record.offsetMinutes * 60))
        .format(java.time.format.DateTimeFormatter.ofPattern("HH:mm"))
    val estimate = meal.nutritionEstimate
    // Same filtering as RecordCard: placeholder lines, the meal type label and the photo marker
    // are removed.
    val detailsToShow = recordDetails(record).filterNot { it.endsWith("Не отмечено") }.filter {
        it !in listOf("Завтрак", "Обед", "Ужин", "Перекус", "Фотография прикреплена")
    }
    Card(
        onClick = edit,
        modifier = Modifier.fillMaxWidth().testTag("record.${record.id}"),
        enabled = editable,
        shape = MaterialTheme.shapes.large,
        colors = CardDefaults.cardColors(
            containerColor = MaterialTheme.colorScheme.surfaceContainerLow,
            disabledContainerColor = MaterialTheme.colorScheme.surfaceContainerLow,
            disabledContentColor = MaterialTheme.colorScheme.onSurface,
        ),
    ) {
        Column(Modifier.padding(16.dp), verticalArrangement = Arrangement.spacedBy(10.dp)) {
            Row(
                Modifier.fillMaxWidth(),
                verticalAlignment = Alignment.CenterVertically,
                horizontalArrangement = Arrangement.spacedBy(8.dp),
            ) {
                Text(
                    listOf("Завтрак", "Обед", "Ужин", "Перекус")[meal.mealType.ordinal],
                    Modifier.weight(1f),
                    style = MaterialTheme.typography.labelLarge,
                )
                Text(time, color = MaterialTheme.colorScheme.onSurfaceVariant, style = MaterialTheme.typography.labelMedium)
                if (editable) DiaryIcon(DiarySymbol.Next, "Изменить запись")
            }
            Row(Modifier.fillMaxWidth(), verticalAlignment = Alignment.Top, horizontalArrangement = Arrangement.spacedBy(12.dp)) {
                meal.photoId?.let { attachment ->
                    photo?.let {
                        // The thumbnail is clipped to 64 dp; LocalMealThumbnail set to true lets
                        // the photo renderer know it is drawing the small preview.
                        Box(Modifier.size(64.dp).clip(MaterialTheme.shapes.medium)) {
                            CompositionLocalProvider(LocalMealThumbnail provides true) { it(attachment) }
                        }
                    }
                }
                Column(Modifier.weight(1f), verticalArrangement = Arrangement.spacedBy(6.dp)) {
                    // While collapsed the description is cut to two lines with an ellipsis;
                    // expanding lifts the limit.
                    Text(recordValue(record), Modifier.fillMaxWidth(), style = MaterialTheme.typography.titleMedium, maxLines = if (expanded) Int.MAX_VALUE else 2, overflow = TextOverflow.Ellipsis)
                    // Without an estimate a fixed "КБЖУ не указаны" text replaces the calorie
                    // range.
                    val calories = estimate?.let { nutritionRange(it.caloriesKcalMin, it.caloriesKcalMax, "ккал", it.approximate) } ?: "КБЖУ не указаны"
                    Text(calories, color = MaterialTheme.colorScheme.primary, style = MaterialTheme.typography.bodyMedium)
                }
            }
            estimate?.let {
                // Protein, fat and carbs each go through nutritionRange with the estimate's
                // approximate flag, joined into a single line.
                Text(
                    "Б ${nutritionRange(it.proteinGramsMin, it.proteinGramsMax, "г", it.approximate)} · Ж ${nutritionRange(it.fatGramsMin, it.fatGramsMax, "г", it.approximate)} · У ${nutritionRange(it.carbsGramsMin, it.carbsGramsMax, "г", it.approximate)}",
                    Modifier.fillMaxWidth(),
                    color = MaterialTheme.colorScheme.onSurfaceVariant,
                    style = MaterialTheme.typography.bodySmall,
                )
                Text(it.sourceLabel(), color = MaterialTheme.colorScheme.onSurfaceVariant, style = MaterialTheme.typography.labelMedium)
            }
            // The minimum height of 48 dp keeps the toggle a comfortable touch target, and
            // stateDescription announces to screen readers whether details are expanded.
            TextButton(
                onClick = { expanded = !expanded },
                Modifier
                    .fillMaxWidth()
                    .heightIn(min = 48.dp)
                    .testTag("record.details.${record.id}")
                    .semantics {
                        stateDescription = if (expanded) "Подробности раскрыты" else "Подробности скрыты"
                    },
            ) { Text(if (expanded) "Скрыть подробности" else "Подробности", Modifier.fillMaxWidth()) }
            if (expanded) {
                HorizontalDivider(color = MaterialTheme.colorScheme.outlineVariant)
                // When expanded, the photo is drawn again at full width under the thumbnail,
                // provided both a photo id and a renderer exist.
                meal.photoId?.let { attachment ->
                    photo?.let {
                        Box(Modifier.fillMaxWidth().clip(MaterialTheme.shapes.medium)) { it(attachment) }
                    }
                }
                // Expanded details include the source label and nutrition fields from
                // recordDetails, even though a summary of them is already shown above.
                detailsToShow.forEach { detail ->
                    Text(
                        detail,
                        Modifier.fillMaxWidth(),
                        color = MaterialTheme.colorScheme.onSurfaceVariant,
                        style = MaterialTheme.typography.bodyMedium,
                    )
                }
            }
        }
    }
}
