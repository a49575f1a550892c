/*
 * Builds the profile screen as one vertically scrolling column: a header with a settings button,
 * an optional caller-supplied slot, a nutrition-goals card, a card for the latest weight record
 * and a group of diary links. It holds no state of its own. All data comes in as parameters and
 * every user action goes back out through the passed callbacks. The goals card shows one of four
 * states: loading, error, configured targets, or none. Several pieces switch to a stacked layout,
 * or drop an icon, once the system font scale exceeds 1.3. Date strings pass through profileDate,
 * which shows them as a long Russian date or falls back to the raw text.
 */
package ru.calrabex.diary.ui.profile

import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.BoxWithConstraints
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.heightIn
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.size
import androidx.compose.foundation.layout.width
import androidx.compose.foundation.rememberScrollState
import androidx.compose.foundation.verticalScroll
import androidx.compose.material3.ButtonDefaults
import androidx.compose.material3.Button
import androidx.compose.material3.HorizontalDivider
import androidx.compose.material3.LinearProgressIndicator
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.OutlinedButton
import androidx.compose.material3.Surface
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.platform.LocalDensity
import androidx.compose.ui.platform.testTag
import androidx.compose.ui.semantics.LiveRegionMode
import androidx.compose.ui.semantics.heading
import androidx.compose.ui.semantics.liveRegion
import androidx.compose.ui.semantics.semantics
import androidx.compose.ui.text.style.TextAlign
import androidx.compose.ui.unit.dp

import java.time.LocalDate
import java.time.format.DateTimeFormatter
import java.util.Locale

import ru.calrabex.diary.domain.DiaryRecord
import ru.calrabex.diary.domain.EntryPayload
import ru.calrabex.diary.domain.formatDecimal
import ru.calrabex.diary.goals.GoalSource
import ru.calrabex.diary.goals.NutritionGoalRevision
import ru.calrabex.diary.ui.components.DiaryIcon
import ru.calrabex.diary.ui.components.DiarySymbol
import ru.calrabex.diary.ui.theme.LocalDiaryPalette

/**
 * Uses the Russian locale, so "MMMM" produces the month name in the form Russian uses after a day
 * number. The pattern gives the day without padding, the full month name and a four-digit year.
 */
private val profileDateFormat = DateTimeFormatter.ofPattern("d MMMM yyyy", Locale.forLanguageTag("ru"))

/**
 * Renders the screen only from its arguments. A null onReport hides the report link and its
 * divider. A null aiAccess renders nothing in that slot. A null latestWeight, or a record whose
 * payload is not a weight, hides the weight card.
 */
@Composable
fun ProfileScreen(
    currentGoal: NutritionGoalRevision?,
    goalsLoading: Boolean,
    goalsError: String?,
    latestWeight: DiaryRecord?,
    onGoals: () -> Unit,
    onRetryGoals: () -> Unit,
    onMyFood: () -> Unit,
    onReport: (() -> Unit)?,
    onSettings: () -> Unit,
    aiAccess: (@Composable () -> Unit)? = null,
) {
    // The same 1.3 threshold is read again inside ProfileHeader, ProfileGoals, ProfileMacro and
    // ProfileLink. Only ProfileWeight takes it as a parameter, so a threshold change must be made
    // in every one of these places.
    val largeText = LocalDensity.current.fontScale > 1.3f
    // The padding comes after verticalScroll, so it sits inside the scrolled content and scrolls
    // away with it instead of staying fixed at the edges.
    Column(
        modifier = Modifier
            .fillMaxSize()
            .testTag("profile.screen")
            .verticalScroll(rememberScrollState())
            .padding(horizontal = 20.dp)
            .padding(top = 20.dp, bottom = 28.dp),
        verticalArrangement = Arrangement.spacedBy(20.dp),
    ) {
        ProfileHeader(onSettings)
        aiAccess?.invoke()
        ProfileGoals(currentGoal, goalsLoading, goalsError, onGoals, onRetryGoals)
        // Both lets must succeed for the card to appear. Any other payload type on the record is
        // skipped without a placeholder.
        latestWeight?.let { record ->
            (record.payload as? EntryPayload.Weight)?.let { weight ->
                ProfileWeight(record, weight, largeText)
            }
        }
        Column(verticalArrangement = Arrangement.spacedBy(10.dp)) {
            Text("Мой дневник", modifier = Modifier.semantics { heading() }, style = MaterialTheme.typography.titleMedium)
            Surface(
                shape = MaterialTheme.shapes.large,
                color = MaterialTheme.colorScheme.surfaceContainerLow,
            ) {
                Column {
                    ProfileLink(
                        title = "Моя еда",
                        summary = "Сохранённые продукты и блюда",
                        symbol = DiarySymbol.Meal,
                        tag = "profile.food",
                        onClick = onMyFood,
                    )
                    // The divider is drawn inside this branch, so it only appears between the two
                    // links and never trails a lone "Моя еда" row.
                    onReport?.let {
                        HorizontalDivider(
                            modifier = Modifier.padding(horizontal = 16.dp),
                            color = MaterialTheme.colorScheme.outlineVariant,
                        )
                        // The arguments are positional, in the order title, summary, symbol, tag
                        // and onClick, and `it` is the non-null report callback.
                        ProfileLink("Отчёт и копии", "Графики, PDF и резервный архив", DiarySymbol.Journal, "profile.report", it)
                    }
                }
            }
        }
    }
}

@Composable
private fun ProfileHeader(onSettings: () -> Unit) {
    val fontScale = LocalDensity.current.fontScale
    BoxWithConstraints(Modifier.fillMaxWidth()) {
        // The available width is divided by the font scale so larger text needs more room before
        // the row layout is used. For example, a 360dp width at scale 1.3 gives about 277dp, which
        // is below 280, so the compact layout is chosen. At scale 1.0 the same width gives 360 and
        // keeps the row. A scale above 1.3 forces compact regardless of width.
        val compact = fontScale > 1.3f || maxWidth / fontScale < 280.dp
        if (compact) {
            Column(
                verticalArrangement = Arrangement.spacedBy(14.dp),
                horizontalAlignment = Alignment.Start,
            ) {
                ProfileHeading()
                // In the compact layout the button stretches to full width under the heading
                // instead of sitting beside it.
                ProfileSettingsButton(onSettings, Modifier.fillMaxWidth())
            }
        } else {
            Row(
                modifier = Modifier.fillMaxWidth(),
                verticalAlignment = Alignment.CenterVertically,
                horizontalArrangement = Arrangement.spacedBy(14.dp),
            ) {
                // The weighted box takes all space the button leaves over, so the button keeps its
                // natural width and the heading wraps if needed.
                Box(modifier = Modifier.weight(1f), contentAlignment = Alignment.TopStart) {
                    ProfileHeading()
                }
                ProfileSettingsButton(onSettings)
            }
        }
    }
}

@Composable
private fun ProfileHeading() {
    Column(
        verticalArrangement = Arrangement.spacedBy(6.dp),
        horizontalAlignment = Alignment.Start,
    ) {
        Text("Профиль", modifier = Modifier.semantics { heading() }, style = MaterialTheme.typography.headlineLarge)
        Text("Ваши цели и дневник", color = MaterialTheme.colorScheme.onSurfaceVariant, style = MaterialTheme.typography.bodyMedium)
    }
}

@Composable
private fun ProfileSettingsButton(onSettings: () -> Unit, modifier: Modifier = Modifier) {
    // The 48dp minimum height keeps the button at a usable touch-target size even when the outer
    // modifier is full-width.
    OutlinedButton(
        onClick = onSettings,
        modifier = modifier.heightIn(min = 48.dp).testTag("profile.settings"),
    ) {
        DiaryIcon(DiarySymbol.Settings, modifier = Modifier.size(18.dp))
        Spacer(Modifier.width(8.dp))
        Text("Настройки")
    }
}

@Composable
private fun ProfileGoals(
    currentGoal: NutritionGoalRevision?,
    goalsLoading: Boolean,
    goalsError: String?,
    onGoals: () -> Unit,
    onRetryGoals: () -> Unit,
) {
    val palette = LocalDiaryPalette.current
    // A goal counts as shown only if its source is not DISABLED and it has targets. A revision
    // with missing targets falls through to the empty state.
    val availableGoal = currentGoal?.takeIf { it.source != GoalSource.DISABLED && it.targets != null }
    // This flag only chooses the wording of the empty state, separating goals switched off from
    // goals never set.
    val explicitDisabled = currentGoal?.source == GoalSource.DISABLED
    Surface(
        modifier = Modifier.fillMaxWidth().testTag("profile.goals.card"),
        shape = MaterialTheme.shapes.extraLarge,
        color = palette.heroBackground,
        contentColor = palette.heroForeground,
    ) {
        Column(Modifier.padding(20.dp), verticalArrangement = Arrangement.spacedBy(16.dp)) {
            Text("Дневные цели КБЖУ", modifier = Modifier.semantics { heading() }, style = MaterialTheme.typography.titleMedium)
            // Branches are checked in order, so loading hides any error, and an error hides a goal
            // that is already loaded.
            when {
                goalsLoading -> {
                    // The polite live region lets accessibility services announce the loading text
                    // when it appears, without interrupting.
                    Column(
                        modifier = Modifier
                            .testTag("profile.goals.loading")
                            .semantics { liveRegion = LiveRegionMode.Polite },
                        verticalArrangement = Arrangement.spacedBy(12.dp),
                    ) {
                        LinearProgressIndicator(
                            modifier = Modifier.fillMaxWidth(),
                            color = palette.heroForeground,
                            trackColor = palette.heroForeground.copy(alpha = 0.16f),
                        )
                        Text("Загружаем цели…", style = MaterialTheme.typography.bodyMedium)
                    }
                }
                goalsError != null -> {
                    Column(
                        modifier = Modifier
                            .testTag("profile.goals.error")
                            .semantics { liveRegion = LiveRegionMode.Polite },
                        verticalArrangement = Arrangement.spacedBy(10.dp),
                    ) {
                        Text("Не удалось загрузить цели", style = MaterialTheme.typography.titleMedium)
                        Text(goalsError, style = MaterialTheme.typography.bodyMedium)
                        Button(
                            onClick = onRetryGoals,
                            modifier = Modifier.fillMaxWidth().heightIn(min = 48.dp).testTag("profile.goals.retry"),
                            colors = ButtonDefaults.buttonColors(containerColor = palette.accent, contentColor = palette.onAccent),
                        ) {
                            DiaryIcon(DiarySymbol.Refresh, modifier = Modifier.size(18.dp))
                            Spacer(Modifier.width(8.dp))
                            Text("Повторить")
                        }
                    }
                }
                // The condition repeats the null checks on availableGoal and its targets, so this
                // branch can read the targets directly.
                availableGoal?.targets != null -> {
                    val targets = availableGoal.targets
                    // The non-breaking space keeps the number and its unit on one line when the
                    // text wraps.
                    Text(
                        "${formatDecimal(targets.caloriesKcal)}\u00A0ккал",
                        modifier = Modifier.fillMaxWidth().testTag("profile.goals.calories"),
                        style = if (LocalDensity.current.fontScale > 1.3f) MaterialTheme.typography.titleLarge else MaterialTheme.typography.headlineMedium,
                    )
                    Column(verticalArrangement = Arrangement.spacedBy(10.dp)) {
                        ProfileMacro("Белки", targets.proteinGrams, "profile.goals.protein")
                        ProfileMacro("Жиры", targets.fatGrams, "profile.goals.fat")
                        ProfileMacro("Углеводы", targets.carbsGrams, "profile.goals.carbs")
                    }
                    HorizontalDivider(color = palette.heroForeground.copy(alpha = 0.18f))
                    Column(verticalArrangement = Arrangement.spacedBy(4.dp)) {
                        // DISABLED never reaches this branch, so any source other than CALCULATED
                        // is labelled as set by hand.
                        Text(
                            text = if (availableGoal.source == GoalSource.CALCULATED) "Рассчитано по профилю" else "Задано вручную",
                            modifier = Modifier.testTag("profile.goals.source"),
                            style = MaterialTheme.typography.bodySmall,
                        )
                        Text(
                            text = "Действуют с ${profileDate(availableGoal.effectiveFrom)}",
                            modifier = Modifier.testTag("profile.goals.date"),
                            style = MaterialTheme.typography.bodySmall,
                        )
                    }
                }
                else -> {
                    Column(verticalArrangement = Arrangement.spacedBy(8.dp)) {
                        Text(
                            if (explicitDisabled) "Цели выключены" else "Цели пока не заданы",
                            style = MaterialTheme.typography.titleLarge,
                        )
                        Text(
                            "Рассчитайте ориентиры по своему профилю или укажите значения вручную.",
                            style = MaterialTheme.typography.bodyMedium,
                        )
                    }
                }
            }
            // With an error the lambda returns early, so the goals button is left out and retry is
            // the only action. While loading, the button is still drawn but disabled.
            if (goalsError != null) return@Column
            Button(
                onClick = onGoals,
                enabled = !goalsLoading,
                modifier = Modifier.fillMaxWidth().heightIn(min = 48.dp).testTag("profile.goals"),
                colors = ButtonDefaults.buttonColors(
                    containerColor = palette.accent,
                    contentColor = palette.onAccent,
                    disabledContainerColor = palette.heroForeground.copy(alpha = 0.12f),
                    disabledContentColor = palette.heroForeground.copy(alpha = 0.60f),
                ),
            ) {
                // A disabled or incomplete goal gives a null availableGoal, so the label offers
                // setting goals up rather than changing them.
                Text(if (availableGoal != null) "Изменить цели" else "Настроить цели", textAlign = TextAlign.Center)
            }
        }
    }
}

@Composable
private fun ProfileMacro(label: String, value: Double?, tag: String) {
    // A null gram value is shown as "Не задано" instead of a number, so missing macros stay
    // visible as rows.
    val amount = value?.let { "${formatDecimal(it)}\u00A0г" } ?: "Не задано"
    val large = LocalDensity.current.fontScale > 1.3f
    // At large scale the label and value are stacked. Otherwise each takes half the row, with the
    // value right-aligned and free to wrap inside its half.
    if (large) {
        Column(Modifier.fillMaxWidth(), verticalArrangement = Arrangement.spacedBy(2.dp)) {
            Text(label, style = MaterialTheme.typography.bodyMedium)
            Text(amount, modifier = Modifier.fillMaxWidth().testTag(tag), style = MaterialTheme.typography.titleMedium)
        }
    } else {
        Row(
            modifier = Modifier.fillMaxWidth(),
            verticalAlignment = Alignment.Top,
            horizontalArrangement = Arrangement.spacedBy(12.dp),
        ) {
            Text(label, modifier = Modifier.weight(1f), style = MaterialTheme.typography.bodyMedium)
            Text(
                amount,
                modifier = Modifier.weight(1f).testTag(tag),
                style = MaterialTheme.typography.titleMedium,
                textAlign = TextAlign.End,
            )
        }
    }
}

@Composable
private fun ProfileWeight(record: DiaryRecord, weight: EntryPayload.Weight, largeText: Boolean) {
    Surface(
        modifier = Modifier.fillMaxWidth().testTag("profile.weight"),
        shape = MaterialTheme.shapes.large,
        color = MaterialTheme.colorScheme.surfaceContainerLow,
    ) {
        Column(
            modifier = Modifier.padding(18.dp),
            verticalArrangement = Arrangement.spacedBy(10.dp),
        ) {
            Text("Вес в дневнике", style = MaterialTheme.typography.titleMedium)
            // This switches between the same two layouts as ProfileMacro, but uses the flag passed
            // down from ProfileScreen instead of reading the density here.
            if (largeText) {
                Text(
                    "${formatDecimal(weight.kilograms)}\u00A0кг",
                    modifier = Modifier.testTag("profile.weight.value"),
                    style = MaterialTheme.typography.headlineSmall,
                )
                Text(
                    "Запись от ${profileDate(record.localDate)}",
                    modifier = Modifier.testTag("profile.weight.date"),
                    color = MaterialTheme.colorScheme.onSurfaceVariant,
                    style = MaterialTheme.typography.bodySmall,
                )
            } else {
                Row(
                    modifier = Modifier.fillMaxWidth(),
                    verticalAlignment = Alignment.CenterVertically,
                    horizontalArrangement = Arrangement.spacedBy(12.dp),
                ) {
                    Text(
                        "${formatDecimal(weight.kilograms)}\u00A0кг",
                        modifier = Modifier.weight(1f).testTag("profile.weight.value"),
                        style = MaterialTheme.typography.headlineSmall,
                    )
                    Text(
                        "Запись от ${profileDate(record.localDate)}",
                        modifier = Modifier.weight(1f).testTag("profile.weight.date"),
                        color = MaterialTheme.colorScheme.onSurfaceVariant,
                        style = MaterialTheme.typography.bodySmall,
                        textAlign = TextAlign.End,
                    )
                }
            }
        }
    }
}

@Composable
private fun ProfileLink(
    title: String,
    summary: String,
    symbol: DiarySymbol,
    tag: String,
    onClick: () -> Unit,
) {
    val largeText = LocalDensity.current.fontScale > 1.3f
    // Passing onClick makes the whole surface one clickable target, and the 80dp minimum height
    // keeps two-line rows evenly sized.
    Surface(
        onClick = onClick,
        modifier = Modifier.fillMaxWidth().heightIn(min = 80.dp).testTag(tag),
        color = MaterialTheme.colorScheme.surfaceContainerLow,
        contentColor = MaterialTheme.colorScheme.onSurface,
    ) {
        Row(
            modifier = Modifier.padding(16.dp),
            verticalAlignment = Alignment.CenterVertically,
            horizontalArrangement = Arrangement.spacedBy(12.dp),
        ) {
            // The leading icon is dropped at large font scales to give the text more width, while
            // the trailing chevron is always kept.
            if (!largeText) DiaryIcon(symbol)
            Column(Modifier.weight(1f), verticalArrangement = Arrangement.spacedBy(4.dp)) {
                Text(title, modifier = Modifier.fillMaxWidth(), style = MaterialTheme.typography.titleMedium)
                Text(
                    summary,
                    modifier = Modifier.fillMaxWidth(),
                    color = MaterialTheme.colorScheme.onSurfaceVariant,
                    style = MaterialTheme.typography.bodyMedium,
                )
            }
            DiaryIcon(DiarySymbol.Next)
        }
    }
}

/**
 * Parses the value as an ISO-8601 date through LocalDate.parse and formats it with
 * profileDateFormat. runCatching catches any parse or format exception, and getOrDefault then
 * returns the input unchanged, so a malformed date is shown as raw text instead of crashing the
 * screen.
 */
private fun profileDate(value: String): String {
    return runCatching { LocalDate.parse(value).format(profileDateFormat) }.getOrDefault(value)
}
