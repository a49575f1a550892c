/*
 * Bundles the optional hooks a host can plug into the diary UI: composable slots for meal tools,
 * photos, settings, steps, reports, chat and AI access, plus plain callbacks. Every field defaults
 * to null, so a caller sets only the integrations it supports.
 */
package ru.calrabex.diary.ui

import androidx.compose.runtime.Composable

import java.time.LocalDate

import ru.calrabex.diary.chat.ChatDraftSeed
import ru.calrabex.diary.domain.DaySnapshot
import ru.calrabex.diary.domain.DiaryRecord
import ru.calrabex.diary.domain.EntryPayload
import ru.calrabex.diary.ui.forms.MealToolDraft
import ru.calrabex.diary.updates.UpdateNavigation

/**
 * prepareGoalChat reports a Boolean result for the seed it receives.
 */
data class DiaryIntegrations(
    val mealTools: (@Composable (MealToolDraft, (EntryPayload.Meal) -> Unit) -> Unit)? = null,
    val photo: (@Composable (sourceDate: String) -> Unit)? = null,
    val settings: (@Composable () -> Unit)? = null,
    val steps: (@Composable (
        DaySnapshot,
        () -> Unit,
        (DiaryRecord) -> Unit,
    ) -> Unit)? = null,
    val selectManualSteps: (() -> Unit)? = null,
    val report: (@Composable (LocalDate, () -> Unit) -> Unit)? = null,
    val chat: (@Composable () -> Unit)? = null,
    val updateNavigation: UpdateNavigation? = null,
    val prepareGoalChat: ((ChatDraftSeed) -> Boolean)? = null,
    val aiAccessSummary: (@Composable () -> Unit)? = null,
)
