/*
 * Renders the steps card from stepReminderIntegrations in a Compose test and checks the
 * manual-steps button. With no manual record for the day, the button opens the editor and saves
 * MANUAL as the step source. Once the day holds a manual steps record, the card shows that total
 * and hands the record to the edit callback instead. The day is kept in Compose state so that
 * reassigning it recomposes the card.
 */
package ru.calrabex.diary.ui

import androidx.activity.ComponentActivity
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.setValue
import androidx.compose.ui.test.assertTextEquals
import androidx.compose.ui.test.junit4.createAndroidComposeRule
import androidx.compose.ui.test.onNodeWithTag
import androidx.compose.ui.test.performClick
import java.time.LocalDate
import org.junit.Assert.assertEquals
import org.junit.Rule
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.annotation.Config
import ru.calrabex.diary.DiaryApplication
import ru.calrabex.diary.domain.DayState
import ru.calrabex.diary.domain.DaySnapshot
import ru.calrabex.diary.domain.DiaryRecord
import ru.calrabex.diary.domain.EntryPayload
import ru.calrabex.diary.domain.StepSource
import ru.calrabex.diary.settings.DiarySettings
import ru.calrabex.diary.settings.DiarySettingsStore

@RunWith(RobolectricTestRunner::class)
@Config(application = DiaryApplication::class)
class StepReminderIntegrationsTest {
    @get:Rule val rule = createAndroidComposeRule<ComponentActivity>()
    /**
     * A getter, because the activity exists only after the rule has launched it.
     */
    private val app get() = rule.activity.application as DiaryApplication
    private val today = LocalDate.now()

    @Test
    fun manualStepsOpenTheEditorAndBecomeTheSource() {
        DiarySettingsStore(app).save(DiarySettings(StepSource.HEALTH_CONNECT))
        val empty = DaySnapshot(DayState(today.toString()), emptyList())
        val record = DiaryRecord("manual", today.toString(), 1, 0, 1, EntryPayload.Steps(5000, StepSource.MANUAL, true))
        var day by mutableStateOf(empty)
        var opened = 0
        var edited: DiaryRecord? = null
        rule.setContent {
            // The trailing lambda is empty. steps and selectManualSteps must be non-null here, or
            // the !! throws.
            val integrations = stepReminderIntegrations(DiaryIntegrations()) {}
            // As DiaryApp opens the manual steps editor.
            integrations.steps!!(day, { opened++; integrations.selectManualSteps!!() }, { edited = it })
        }
        // At this point HEALTH_CONNECT is the saved source and the day has no records.
        rule.onNodeWithTag("steps.manual").performClick()
        assertEquals(1, opened)
        assertEquals(StepSource.MANUAL, DiarySettingsStore(app).load().stepSource)
        // A day with its own manual total edits that record instead.
        day = empty.copy(records = listOf(record))
        rule.onNodeWithTag("steps.total").assertTextEquals("5000 шагов")
        rule.onNodeWithTag("steps.manual").performClick()
        // opened stays at 1: the second click goes to the edit callback with the record, not to
        // the editor opener.
        assertEquals(1 to record, opened to edited)
    }
}
