/*
 * Renders the AI access settings screen and a compact summary card from an AiAccessUiState
 * supplied by the caller. Neither composable changes that state: refresh and promo redemption are
 * passed upward through callbacks, and the caller is expected to send back a new state with its
 * loading, redeeming, error, message or access fields updated. The only local state is the typed
 * promo code and its local validation error. Private helpers turn the status and source strings,
 * and the ISO expiry string, into display text, and both cards share accessTitle so their wording
 * stays the same.
 */
package ru.calrabex.diary.ui.settings

import androidx.activity.compose.BackHandler
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.heightIn
import androidx.compose.foundation.layout.imePadding
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.safeDrawingPadding
import androidx.compose.foundation.layout.size
import androidx.compose.foundation.rememberScrollState
import androidx.compose.foundation.text.KeyboardActions
import androidx.compose.foundation.text.KeyboardOptions
import androidx.compose.foundation.verticalScroll
import androidx.compose.material3.Button
import androidx.compose.material3.IconButton
import androidx.compose.material3.LinearProgressIndicator
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.OutlinedButton
import androidx.compose.material3.OutlinedTextField
import androidx.compose.material3.Surface
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.setValue
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.platform.LocalSoftwareKeyboardController
import androidx.compose.ui.platform.testTag
import androidx.compose.ui.semantics.LiveRegionMode
import androidx.compose.ui.semantics.heading
import androidx.compose.ui.semantics.liveRegion
import androidx.compose.ui.semantics.semantics
import androidx.compose.ui.text.input.ImeAction
import androidx.compose.ui.text.input.KeyboardCapitalization
import androidx.compose.ui.text.input.KeyboardType
import androidx.compose.ui.text.style.TextAlign
import androidx.compose.ui.unit.dp
import ru.calrabex.diary.ai.AiAccessStatus
import ru.calrabex.diary.ai.AiAccessUiState
import ru.calrabex.diary.ui.components.DiaryIcon
import ru.calrabex.diary.ui.components.DiarySymbol
import java.time.Instant
import java.time.ZoneId
import java.time.format.DateTimeFormatter
import java.util.Locale

/**
 * Full-screen page that is closed either by the toolbar back button or by system back, both of
 * which call close. Refresh and redeem are passed up to the caller, and the caller owns the
 * resulting state.
 */
@Composable
fun AiSettingsScreen(
    state: AiAccessUiState,
    onRefresh: () -> Unit,
    onRedeem: (String) -> Unit,
    close: () -> Unit,
) {
    // Survives recomposition but not removal of this composable, so a code that was typed but
    // never submitted is lost when the screen closes.
    var code by remember { mutableStateOf("") }
    // Holds only the local "empty code" error. Server-side redemption failures come in through
    // state.error instead.
    var promoError by remember { mutableStateOf<String?>(null) }
    val keyboard = LocalSoftwareKeyboardController.current
    // While either request is in flight, the refresh button, the promo field and the redeem button
    // are all disabled, so only one request can be started at a time.
    val busy = state.loading || state.redeeming
    // Shared by the Done key on the keyboard and the redeem button, so both run the same checks.
    fun redeem() {
        // A second guard besides the disabled controls, because the IME Done action can still fire
        // while a request is running.
        if (busy) return
        // A code made only of spaces counts as blank. For "   " the error is set and onRedeem is
        // not called. For " ab12 " the check passes and onRedeem receives "ab12".
        if (code.isBlank()) {
            promoError = "Введите промокод"
            return
        }
        promoError = null
        // The keyboard is hidden before the callback so the status card and any error or message
        // are not covered while the request runs.
        keyboard?.hide()
        onRedeem(code.trim())
    }
    // Makes system back behave like the toolbar button rather than going through the default back
    // handling.
    BackHandler(onBack = close)
    Surface(
        color = MaterialTheme.colorScheme.background,
        modifier = Modifier
            .fillMaxSize()
            .testTag("ai.access.screen"),
    ) {
        // safeDrawingPadding keeps content out of the system bars and cutouts. imePadding shrinks
        // the column when the keyboard opens so the promo field can still be scrolled into view.
        Column(Modifier.fillMaxSize().safeDrawingPadding().imePadding()) {
            Row(
                modifier = Modifier
                    .fillMaxWidth()
                    .padding(start = 8.dp, top = 8.dp, end = 20.dp, bottom = 8.dp),
                verticalAlignment = Alignment.CenterVertically,
                horizontalArrangement = Arrangement.Start,
            ) {
                IconButton(
                    onClick = close,
                    modifier = Modifier.size(48.dp).testTag("ai.close"),
                ) {
                    DiaryIcon(DiarySymbol.Back, "Назад", tint = MaterialTheme.colorScheme.onSurface)
                }
                Text(
                    "ИИ и подписка",
                    modifier = Modifier.weight(1f).semantics { heading() },
                    style = MaterialTheme.typography.titleLarge,
                )
            }
            // weight(1f) gives the scrolling area all the height left after the header, so the
            // header stays fixed while this content scrolls.
            Column(
                modifier = Modifier
                    .weight(1f)
                    .fillMaxWidth()
                    .verticalScroll(rememberScrollState())
                    .testTag("ai.access.scroll")
                    .padding(start = 20.dp, end = 20.dp, bottom = 24.dp),
                verticalArrangement = Arrangement.spacedBy(16.dp),
            ) {
                AccessStatusCard(state)
                // The label switches to the in-progress text only for loading. While a redemption
                // is running the button is disabled but keeps its normal label.
                OutlinedButton(
                    onClick = onRefresh,
                    enabled = !busy,
                    modifier = Modifier.fillMaxWidth().heightIn(min = 48.dp).testTag("ai.access.refresh"),
                ) {
                    Text(
                        if (state.loading) "Проверяем доступ…" else "Обновить статус",
                        textAlign = TextAlign.Center,
                    )
                }
                // Shown only when the caller supplies an error. The polite live region makes
                // screen readers announce it without interrupting whatever they are currently
                // reading.
                state.error?.let { error ->
                    Surface(
                        modifier = Modifier
                            .fillMaxWidth()
                            .testTag("ai.access.error")
                            .semantics { liveRegion = LiveRegionMode.Polite },
                        shape = MaterialTheme.shapes.medium,
                        color = MaterialTheme.colorScheme.errorContainer,
                        contentColor = MaterialTheme.colorScheme.onErrorContainer,
                    ) {
                        Text(
                            error,
                            modifier = Modifier.padding(14.dp),
                            style = MaterialTheme.typography.bodyMedium,
                        )
                    }
                }
                // A non-error notice from the caller, also announced politely. It can appear
                // together with the error block if both are set.
                state.message?.let { message ->
                    Text(
                        message,
                        modifier = Modifier
                            .fillMaxWidth()
                            .testTag("ai.access.message")
                            .semantics { liveRegion = LiveRegionMode.Polite },
                        style = MaterialTheme.typography.bodyMedium,
                    )
                }
                Surface(
                    shape = MaterialTheme.shapes.large,
                    color = MaterialTheme.colorScheme.surfaceContainerLow,
                    contentColor = MaterialTheme.colorScheme.onSurface,
                    modifier = Modifier.fillMaxWidth(),
                ) {
                    Column(Modifier.padding(16.dp), verticalArrangement = Arrangement.spacedBy(12.dp)) {
                        Text("Есть промокод?", modifier = Modifier.semantics { heading() }, style = MaterialTheme.typography.titleMedium)
                        Text(
                            "Введите код, чтобы получить бесплатный доступ к ИИ.",
                            color = MaterialTheme.colorScheme.onSurfaceVariant,
                            style = MaterialTheme.typography.bodyMedium,
                        )
                        OutlinedTextField(
                            value = code,
                            onValueChange = {
                                if (it.length <= 128) {
                                    // Input longer than 128 characters is rejected as a whole:
                                    // pasting 129 characters leaves the previous code and any
                                    // existing error unchanged, rather than cutting the text down
                                    // to 128.
                                    code = it
                                    // Any accepted edit clears the blank-code error, so it does
                                    // not linger once the user starts typing.
                                    promoError = null
                                }
                            },
                            enabled = !busy,
                            singleLine = true,
                            label = { Text("Промокод") },
                            isError = promoError != null,
                            supportingText = promoError?.let { { Text(it) } },
                            keyboardOptions = KeyboardOptions(
                                capitalization = KeyboardCapitalization.Characters,
                                autoCorrectEnabled = false,
                                keyboardType = KeyboardType.Ascii,
                                imeAction = ImeAction.Done,
                            ),
                            keyboardActions = KeyboardActions(onDone = { redeem() }),
                            modifier = Modifier.fillMaxWidth().testTag("ai.access.promo"),
                        )
                        // Calls the same redeem() as the Done key. Its label shows progress only
                        // while state.redeeming is true.
                        Button(
                            onClick = { redeem() },
                            enabled = !busy,
                            modifier = Modifier.fillMaxWidth().heightIn(min = 48.dp).testTag("ai.access.redeem"),
                        ) {
                            Text(
                                if (state.redeeming) "Активируем…" else "Активировать код",
                                textAlign = TextAlign.Center,
                            )
                        }
                    }
                }
                AccessBenefits()
                PlannedSubscription()
                Text(
                    "Без аккаунта. Доступ действует только в этой установке приложения. После удаления приложения или его данных код понадобится снова.",
                    modifier = Modifier.fillMaxWidth().testTag("ai.access.installation"),
                    color = MaterialTheme.colorScheme.onSurfaceVariant,
                    style = MaterialTheme.typography.bodySmall,
                )
                Text(
                    "Фото еды и вопросы отправляются на сервер Ладени, затем в ИИ. Записи дневника автоматически не передаются. Оценки приблизительные; медицинские решения обсудите с врачом.",
                    modifier = Modifier.fillMaxWidth().testTag("ai.access.privacy"),
                    color = MaterialTheme.colorScheme.onSurfaceVariant,
                    style = MaterialTheme.typography.bodySmall,
                )
            }
        }
    }
}

/**
 * Shows the loading bar, the active-access details, or a prompt to activate. Loading is checked
 * first, so stale access data is hidden during a refresh.
 */
@Composable
private fun AccessStatusCard(state: AiAccessUiState) {
    Surface(
        shape = MaterialTheme.shapes.large,
        color = MaterialTheme.colorScheme.primaryContainer,
        contentColor = MaterialTheme.colorScheme.onPrimaryContainer,
        modifier = Modifier.fillMaxWidth().testTag("ai.access.status"),
    ) {
        // A local copy of state.access, so the status check and the field reads below refer to one
        // value and the compiler can smart-cast it.
        val access = state.access
        Column(
            modifier = Modifier.padding(18.dp).semantics { liveRegion = LiveRegionMode.Polite },
            verticalArrangement = Arrangement.spacedBy(8.dp),
        ) {
            Text("Ваш доступ", style = MaterialTheme.typography.labelLarge)
            Text(
                accessTitle(state),
                modifier = Modifier.fillMaxWidth().testTag("ai.access.status.title"),
                style = MaterialTheme.typography.titleLarge,
            )
            if (state.loading) {
                LinearProgressIndicator(
                    modifier = Modifier.fillMaxWidth().testTag("ai.access.loading"),
                )
            } else if (access?.status == "active") {
                // access is non-null here because its status compared equal to a non-null string,
                // which is why its fields are read without a safe call.
                Text(
                    accessSource(access),
                    modifier = Modifier.fillMaxWidth().testTag("ai.access.source"),
                    style = MaterialTheme.typography.bodyMedium,
                )
                // A null expiresAt produces the no-end-date text. Otherwise the raw string goes
                // through accessDate, which falls back to showing it unchanged if it cannot be
                // parsed.
                Text(
                    access.expiresAt?.let { "Действует до ${accessDate(it)}" } ?: "Без даты окончания",
                    modifier = Modifier.fillMaxWidth().testTag("ai.access.expiry"),
                    style = MaterialTheme.typography.bodyMedium,
                )
                // Both numbers are shown exactly as the server sent them, with no clamping or
                // calculation done here.
                Text(
                    "Осталось сегодня: ${access.remainingToday} из ${access.dailyLimit}",
                    modifier = Modifier.fillMaxWidth().testTag("ai.access.quota"),
                    style = MaterialTheme.typography.titleMedium,
                )
                // This note appears only when remainingToday is exactly zero.
                if (access.remainingToday == 0) {
                    Text(
                        "Лимит на сегодня исчерпан. Дневник и ручной ввод доступны.",
                        modifier = Modifier.fillMaxWidth(),
                        style = MaterialTheme.typography.bodyMedium,
                    )
                }
            } else {
                // Covers expired, inactive, unknown statuses and a null access. Only "expired"
                // gets its own wording, and every other case shares the generic prompt.
                Text(
                    when (access?.status) {
                        "expired" -> "Активируйте новый код. Записи дневника сохранены."
                        else -> "Активируйте промокод ниже. Дневник и ручной ввод доступны бесплатно."
                    },
                    style = MaterialTheme.typography.bodyMedium,
                )
            }
        }
    }
}

/**
 * A clickable entry card meant for another screen. onOpen is expected to open AiSettingsScreen,
 * and the card does no navigation of its own.
 */
@Composable
fun AiAccessSummaryCard(state: AiAccessUiState, onOpen: () -> Unit) {
    Surface(
        onClick = onOpen,
        shape = MaterialTheme.shapes.large,
        color = MaterialTheme.colorScheme.surfaceContainerLow,
        contentColor = MaterialTheme.colorScheme.onSurface,
        modifier = Modifier
            .fillMaxWidth()
            .heightIn(min = 80.dp)
            .testTag("profile.aiAccess"),
    ) {
        Row(
            modifier = Modifier.padding(16.dp),
            verticalAlignment = Alignment.CenterVertically,
            horizontalArrangement = Arrangement.spacedBy(12.dp),
        ) {
            Column(Modifier.weight(1f), verticalArrangement = Arrangement.spacedBy(6.dp)) {
                Text(
                    "ИИ и подписка",
                    modifier = Modifier.fillMaxWidth(),
                    style = MaterialTheme.typography.titleMedium,
                )
                val access = state.access
                // The order of the branches decides which text is shown when several fields are
                // set at once.
                val summary = when {
                    // An error takes priority over everything else, so with error set and loading
                    // true the card shows the failure text, not the loading text.
                    state.error != null -> "Не удалось проверить доступ"
                    state.loading -> accessTitle(state)
                    // Quota is shown only for active access. Expired, inactive or unknown states
                    // fall through to the shared title text.
                    access?.status == "active" -> "Осталось сегодня: ${access.remainingToday} из ${access.dailyLimit}"
                    else -> accessTitle(state)
                }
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
 * Static list of features. The newline characters in one Text produce the separate lines, so there
 * are no per-item semantics for accessibility.
 */
@Composable
private fun AccessBenefits() {
    Column(Modifier.fillMaxWidth(), verticalArrangement = Arrangement.spacedBy(8.dp)) {
        Text(
            "С чем поможет ИИ",
            modifier = Modifier.semantics { heading() },
            style = MaterialTheme.typography.titleMedium,
        )
        Text(
            text = "Фото еды и приблизительные КБЖУ\nВопросы о питании в чате\nИдеи блюд и объяснение целей",
            modifier = Modifier.fillMaxWidth(),
            color = MaterialTheme.colorScheme.onSurfaceVariant,
            style = MaterialTheme.typography.bodyMedium,
        )
    }
}

/**
 * Static informational card with no state and no actions.
 */
@Composable
private fun PlannedSubscription() {
    Surface(
        shape = MaterialTheme.shapes.large,
        color = MaterialTheme.colorScheme.surfaceContainerLow,
        contentColor = MaterialTheme.colorScheme.onSurface,
        modifier = Modifier.fillMaxWidth().testTag("ai.access.pricing"),
    ) {
        Column(Modifier.padding(16.dp), verticalArrangement = Arrangement.spacedBy(10.dp)) {
            Text("Подписка в разработке", modifier = Modifier.semantics { heading() }, style = MaterialTheme.typography.titleMedium)
            Text(
                "Цена ещё не определена. Покупки и промокод в Play появятся после добавления Google Play Billing.",
                style = MaterialTheme.typography.bodyMedium,
            )
            Text(
                "Поддержка: support@diary.example",
                style = MaterialTheme.typography.bodySmall,
            )
        }
    }
}

/**
 * Checked in order, so loading hides any known status. A status string that is not one of the
 * three listed, or a null access, gives the unknown-status title.
 */
private fun accessTitle(state: AiAccessUiState): String = when {
    state.loading -> "Проверяем доступ…"
    state.access?.status == "active" -> "ИИ доступен"
    state.access?.status == "expired" -> "Срок доступа закончился"
    state.access?.status == "inactive" -> "Доступ пока не активирован"
    else -> "Статус пока неизвестен"
}

/**
 * Matches on exact source strings. Any other or new value gets the generic "access granted" text
 * rather than failing.
 */
private fun accessSource(access: AiAccessStatus): String = when (access.source) {
    "subscription" -> "Доступ по подписке"
    "promo" -> "Бесплатный доступ по промокоду"
    "legacy" -> "Бесплатный доступ от владельца приложения"
    else -> "Доступ предоставлен"
}

/**
 * Formats a server timestamp for display, or returns the input unchanged on any failure.
 */
private fun accessDate(value: String): String =
    runCatching {
        // Instant.parse accepts only ISO-8601 instants, with a Z or an offset. Any other form
        // throws, and runCatching then returns the original string. Month names use the Russian
        // locale, and the time is converted to the device's current default zone on every call.
        DateTimeFormatter.ofPattern("d MMMM yyyy, HH:mm", Locale.forLanguageTag("ru"))
            .withZone(ZoneId.systemDefault())
            .format(Instant.parse(value))
    }.getOrDefault(value)
