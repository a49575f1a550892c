package ru.calrabex.diary

import android.os.Looper
import androidx.compose.ui.test.SemanticsNodeInteraction
import androidx.compose.ui.test.assertIsSelected
import androidx.compose.ui.test.hasContentDescription
import androidx.compose.ui.test.hasText
import androidx.compose.ui.test.junit4.createAndroidComposeRule
import androidx.compose.ui.test.onNodeWithTag
import androidx.compose.ui.test.onNodeWithText
import androidx.compose.ui.test.performClick
import androidx.compose.ui.test.performScrollToNode
import androidx.compose.ui.test.performTextClearance
import androidx.compose.ui.test.performTextInput
import java.time.LocalDate
import kotlinx.coroutines.flow.first
import kotlinx.coroutines.runBlocking
import org.junit.Assert.assertEquals
import org.junit.Assert.assertTrue
import org.junit.Rule
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.Shadows.shadowOf
import org.robolectric.annotation.Config
import ru.calrabex.diary.domain.DaySnapshot
import ru.calrabex.diary.domain.DiaryRecord
import ru.calrabex.diary.domain.EntryPayload
import ru.calrabex.diary.domain.typeName

/** The start and the jobs of the first screens, through DiaryApp as MainActivity builds it. */
@RunWith(RobolectricTestRunner::class)
@Config(qualifiers = "w411dp-h1400dp")
class DiaryAppTest {
    @get:Rule(order = 0) val standIns = StandIns()
    @get:Rule(order = 1) val rule = createAndroidComposeRule<MainActivity>()
    private val today = LocalDate.now()
    private val app get() = rule.activity.application as DiaryApplication

    private fun day(date: LocalDate = today): DaySnapshot = runBlocking { app.repository.observeDay(date).first() }

    /** The day flows collect on the main looper, which the compose rule does not run by itself. */
    private fun waitFor(condition: () -> Boolean) = rule.waitUntil(10_000) {
        shadowOf(Looper.getMainLooper()).idle()
        condition()
    }

    private fun tag(tag: String): SemanticsNodeInteraction = rule.onNodeWithTag(tag, useUnmergedTree = true)

    private fun input(tag: String, text: String) = tag(tag).run {
        performTextClearance()
        performTextInput(text)
    }

    private fun add(type: String) {
        rule.onNodeWithTag("entry.add").performClick()
        rule.onNodeWithTag("entry.$type").performClick()
    }

    private fun save() = rule.onNodeWithText("Сохранить").performClick()

    private fun record(type: String): DiaryRecord? = day().records.firstOrNull { it.payload.typeName == type }

    @Test fun startOpensOnTheSelectedDay() {
        waitFor { rule.onAllNodes(hasText("Калории")).fetchSemanticsNodes().isNotEmpty() }
        tag("screen.today").assertExists()
        tag("today.week.${today.dayOfWeek.value - 1}").assertIsSelected()
        rule.onNodeWithTag("tab.today").assertIsSelected()
    }

    @Test fun recordsOfEachKindAreAddedEditedAndDeleted() {
        val fill = mapOf<String, () -> Unit>(
            "meal" to { rule.onNodeWithText("Обед").performClick(); input("meal.description", "Гречка с котлетой") },
            "water" to { rule.onNodeWithText("250 мл").performClick() },
            "weight" to { input("weight.kilograms", "70,5") },
            "pressure" to { rule.onNodeWithText("Утро").performClick(); input("pressure.systolic", "120"); input("pressure.diastolic", "80") },
            "sleep" to {},
            "stool" to { input("Консистенция словами", "оформленный") },
            "steps" to { input("steps.total", "5400") },
        )
        fill.forEach { (type, enter) ->
            add(type)
            enter()
            save()
            waitFor { record(type) != null }
        }
        assertEquals(setOf("meal", "water", "weight", "pressure", "sleep", "stool", "steps"), day().records.map { it.payload.typeName }.toSet())
        assertEquals(EntryPayload.Weight(70.5), record("weight")!!.payload)

        val weight = record("weight")!!
        rule.onNodeWithTag("tab.history").performClick()
        rule.onNodeWithTag("history.filter.weight").performClick()
        rule.onNodeWithTag("record.${weight.id}").performClick()
        input("weight.kilograms", "71")
        save()
        waitFor { (record("weight")?.payload as? EntryPayload.Weight)?.kilograms == 71.0 }

        rule.onNodeWithTag("record.${weight.id}").performClick()
        rule.onNodeWithTag("editor.delete").performClick()
        rule.onNodeWithText("Удалить").performClick()
        waitFor { record("weight") == null }
    }

    @Test fun formsRefuseMissingFieldsAndAskBeforeLeavingChanges() {
        add("pressure")
        input("pressure.systolic", "120")
        save()
        tag("editor.error").assertExists()
        rule.onNodeWithText("Выберите утро или вечер").assertExists()
        rule.onNodeWithText("Отмена").performClick()
        rule.onNodeWithText("Сохранить изменения?").assertExists()
        rule.onNodeWithText("Выйти без сохранения").performClick()
        waitFor { rule.onAllNodes(hasText("Калории")).fetchSemanticsNodes().isNotEmpty() }
        assertTrue(day().records.isEmpty())
    }

    @Test fun daysChangeByArrowsWeekStripAndCalendarAndHistoryMarksThem() {
        add("water")
        rule.onNodeWithText("250 мл").performClick()
        save()
        waitFor { record("water") != null }
        rule.onNodeWithTag("date.previous").performClick()
        val russianDay = java.time.format.DateTimeFormatter.ofPattern("EEEE, d MMMM", java.util.Locale.forLanguageTag("ru"))
        waitFor { rule.onAllNodes(hasText(today.minusDays(1).format(russianDay))).fetchSemanticsNodes().isNotEmpty() }
        rule.onNodeWithTag("date.next").performClick()
        rule.onNodeWithTag("date.pick").performClick()
        rule.onNodeWithTag("app.calendar.calendar").assertExists()
        rule.onNodeWithText("Отмена").performClick()

        rule.onNodeWithTag("tab.history").performClick()
        val index = today.dayOfWeek.value - 1
        waitFor { rule.onAllNodes(hasContentDescription("есть записи", substring = true)).fetchSemanticsNodes().size == 1 }
        rule.onNodeWithTag("history.week.$index").assertIsSelected()
        rule.onNodeWithTag("history.filter.water").performClick()
        rule.onNodeWithTag("record.${record("water")!!.id}").assertExists()
        rule.onNodeWithTag("history.filter.meal").performClick()
        rule.onNodeWithText("Записей этого типа пока нет").assertExists()
        val other = if (index == 0) 1 else 0
        rule.onNodeWithTag("history.week.$other").performClick()
        waitFor { runCatching { rule.onNodeWithTag("history.week.$other").assertIsSelected() }.isSuccess }
    }

    @Test fun dayNoteAndNoStoolAreSaved() {
        rule.onNodeWithTag("today.editNote").performClick()
        input("note.text", "Болела голова")
        rule.onNodeWithTag("note.save").performClick()
        waitFor { day().state.note == "Болела голова" }
        rule.onNodeWithTag("today.list").performScrollToNode(androidx.compose.ui.test.hasTestTag("today.noStool"))
        rule.onNodeWithTag("today.noStool").performClick()
        rule.onNodeWithTag("noStool.confirm").performClick()
        waitFor { day().state.noStoolConfirmed }
    }
}
