package ru.calrabex.diary

import android.health.connect.HealthPermissions
import android.os.Process
import androidx.compose.ui.test.assertIsSelected
import androidx.compose.ui.test.assertTextEquals
import androidx.compose.ui.test.hasContentDescription
import androidx.compose.ui.test.onNodeWithTag
import androidx.compose.ui.test.onNodeWithText
import androidx.compose.ui.test.performClick
import java.time.ZoneId
import org.junit.Assert.assertEquals
import org.junit.Assert.assertTrue
import org.junit.Test
import ru.calrabex.diary.domain.EntryPayload
import ru.calrabex.diary.domain.StepSource
import ru.calrabex.diary.domain.typeName
import ru.calrabex.diary.settings.DiarySettingsStore

/** The start and the jobs of the first screens, through DiaryApp as MainActivity builds it. */
class DiaryAppTest : AppDriver() {
    /**
     * Opens the add menu and then the entry form of one type, so the type names below double as
     * tag suffixes.
     */
    private fun add(type: String) {
        click("entry.add")
        click("entry.$type")
    }

    @Test fun startOpensOnTheSelectedDay() {
        shows("Калории")
        tag("screen.today").assertExists()
        // Week strip chips are indexed from Monday as 0: dayOfWeek.value runs 1 to 7, so a
        // Wednesday (3) selects today.week.2.
        tag("today.week.${today.dayOfWeek.value - 1}").assertIsSelected()
        rule.onNodeWithTag("tab.today").assertIsSelected()
    }

    @Test fun recordsOfEachKindAreAddedEditedAndDeleted() {
        // One filling action per record type, run in insertion order; sleep needs no input, and
        // the weight uses a decimal comma that is stored as 70.5 below.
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
            // Waiting after each save keeps the next add from starting before the record is
            // stored.
            waitFor { record(type) != null }
        }
        // All seven types must be present among the day's records, compared by type name
        // regardless of order.
        assertEquals(setOf("meal", "water", "weight", "pressure", "sleep", "stool", "steps"), day().records.map { it.payload.typeName }.toSet())
        assertEquals(EntryPayload.Weight(70.5), record("weight")!!.payload)

        val weight = record("weight")!!
        click("tab.history")
        click("history.filter.weight")
        // The record is reached through the history list filtered to weight, by its stored id.
        click("record.${weight.id}")
        input("weight.kilograms", "71")
        save()
        // The edit keeps the same record: it is looked up by type again and must now read 71.0
        // kilograms.
        waitFor { (record("weight")?.payload as? EntryPayload.Weight)?.kilograms == 71.0 }

        // The filter stays while the editor is open over the history screen.
        tag("history.filter.weight").assertIsSelected()
        click("record.${weight.id}")
        click("editor.delete")
        // Deleting needs the confirm dialog's button after editor.delete.
        rule.onNodeWithText("Удалить").performClick()
        waitFor { record("weight") == null }
    }

    @Test fun formsRefuseMissingFieldsAndAskBeforeLeavingChanges() {
        add("pressure")
        input("pressure.systolic", "120")
        save()
        // Without a morning or evening choice the save is refused with an error on the form.
        tag("editor.error").assertExists()
        rule.onNodeWithText("Выберите утро или вечер").assertExists()
        rule.onNodeWithText("Отмена").performClick()
        // Cancelling a form with typed values asks about the unsaved changes instead of closing at
        // once.
        rule.onNodeWithText("Сохранить изменения?").assertExists()
        rule.onNodeWithText("Выйти без сохранения").performClick()
        shows("Калории")
        // Leaving without saving stores nothing for the day.
        assertTrue(day().records.isEmpty())
    }

    @Test fun daysChangeByArrowsWeekStripAndCalendarAndHistoryMarksThem() {
        add("water")
        rule.onNodeWithText("250 мл").performClick()
        save()
        waitFor { record("water") != null }
        click("date.previous")
        val russianDay = java.time.format.DateTimeFormatter.ofPattern("EEEE, d MMMM", java.util.Locale.forLanguageTag("ru"))
        // After one step back the header must read yesterday's date in the Russian weekday, day
        // and month form; date.next then returns to today.
        shows(today.minusDays(1).format(russianDay))
        click("date.next")
        click("date.pick")
        rule.onNodeWithTag("app.calendar.calendar").assertExists()
        rule.onNodeWithText("Отмена").performClick()

        click("tab.history")
        val index = today.dayOfWeek.value - 1
        // Only today holds a record, so exactly one week chip carries the has-records description.
        waitFor { rule.onAllNodes(hasContentDescription("есть записи", substring = true)).fetchSemanticsNodes().size == 1 }
        rule.onNodeWithTag("history.week.$index").assertIsSelected()
        click("history.filter.water")
        appears("record.${record("water")!!.id}")
        click("history.filter.meal")
        rule.onNodeWithText("Записей этого типа пока нет").assertExists()
        // Picks a chip other than today's: Tuesday when today is Monday (index 0), otherwise
        // Monday.
        val other = if (index == 0) 1 else 0
        click("history.week.$other")
        holds { rule.onNodeWithTag("history.week.$other").assertIsSelected() }
    }

    @Test fun healthConnectTotalIsSavedOnceReadIsAllowedAndTheCardSaysSo() {
        // Ten past midnight today in the system zone, with 3200 steps over the next 600 seconds,
        // so the whole interval falls inside today.
        val morning = today.atTime(0, 10).atZone(ZoneId.systemDefault()).toInstant()
        standIns.health.insertSteps(morning, morning.plusSeconds(600), 3200)
        onToday("steps.source.HEALTH_CONNECT")
        click("steps.source.HEALTH_CONNECT")
        // Choosing the source is persisted at once in the settings store.
        assertEquals(StepSource.HEALTH_CONNECT, DiarySettingsStore(app).load().stepSource)
        onToday("steps.health")
        click("steps.health")
        // Before the read permission is granted no total is available, so the card shows its
        // message and the permission prompt.
        appears("steps.message")
        tag("steps.message").assertTextEquals("Нет доступного итога. Проверьте разрешение в настройках или внесите шаги вручную.")
        text("Разрешить чтение шагов").assertExists()

        // Granting READ_STEPS to the app's own package lets the next tap read the 3200 steps.
        app.packageManager.grantRuntimePermission(app.packageName, HealthPermissions.READ_STEPS, Process.myUserHandle())
        click("steps.health")
        // The saved total lands as a record above the card, and the card keeps its message.
        appears("record.steps-health-$today")
        assertEquals(EntryPayload.Steps(3200, StepSource.HEALTH_CONNECT, false), record("steps")!!.payload)
        onToday("steps.message")
        tag("steps.message").assertTextEquals("Итог сохранён в дневник.")
    }

    @Test fun dayNoteAndNoStoolAreSaved() {
        click("today.editNote")
        input("note.text", "Болела голова")
        click("note.save")
        // The note is stored in the day's state rather than as a record.
        waitFor { day().state.note == "Болела голова" }
        onToday("today.noStool")
        click("today.noStool")
        // The no-stool mark needs a confirmation step before it is stored.
        click("noStool.confirm")
        waitFor { day().state.noStoolConfirmed }
    }
}
