package ru.calrabex.diary.ui.goals

import android.content.Context
import androidx.compose.runtime.collectAsState
import androidx.compose.runtime.getValue
import androidx.compose.ui.semantics.SemanticsActions
import androidx.compose.ui.test.hasClickAction
import androidx.compose.ui.test.hasText
import androidx.compose.ui.test.junit4.createComposeRule
import androidx.compose.ui.test.onNodeWithTag
import androidx.compose.ui.test.onNodeWithText
import androidx.compose.ui.test.performClick
import androidx.compose.ui.test.performScrollTo
import androidx.compose.ui.test.performTextInput
import androidx.compose.ui.test.performSemanticsAction
import androidx.room.Room
import androidx.test.core.app.ApplicationProvider
import java.time.LocalDate
import kotlinx.coroutines.flow.first
import kotlinx.coroutines.runBlocking
import org.junit.Assert.assertEquals
import org.junit.Rule
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import ru.calrabex.diary.data.DiaryDatabase
import ru.calrabex.diary.data.RoomDiaryRepository
import ru.calrabex.diary.goals.GoalSource
import ru.calrabex.diary.goals.NutritionGoalRevision
import ru.calrabex.diary.goals.NutritionTargets

@RunWith(RobolectricTestRunner::class)
class NutritionGoalsScreenTest {
    @get:Rule val rule = createComposeRule()
    private val context = ApplicationProvider.getApplicationContext<Context>()
    // Built as DiaryApplication builds it.
    private val database = Room.databaseBuilder(context, DiaryDatabase::class.java, "diary.db").addMigrations(
        DiaryDatabase.MIGRATION_1_2,
        DiaryDatabase.MIGRATION_2_3,
        DiaryDatabase.MIGRATION_3_4
    ).build()
    private val repo = RoomDiaryRepository(database, {}, {})
    private val today = LocalDate.of(2030, 5, 6)
    private val asked = mutableListOf<NutritionGoalRevision>()

    private fun show(vararg stored: NutritionGoalRevision) {
        runBlocking { stored.forEach { repo.saveNutritionGoalRevision(it) } }
        var seen = -1
        rule.setContent {
            val revisions by repo.observeNutritionGoals().collectAsState(emptyList())
            seen = revisions.size
            NutritionGoalsScreen(
                revisions, null, repo::saveNutritionGoalRevision, repo::clearNutritionGoalRevisions, {},
                { revision, _ -> asked += revision }, today, { 1_000 },
            )
        }
        rule.waitUntil(5_000) { seen == stored.size }
    }

    private fun manual(id: String, from: LocalDate) =
        NutritionGoalRevision(id, "$from", 1, NutritionTargets(2000.0), GoalSource.MANUAL)
    private fun saved() = runBlocking { repo.observeNutritionGoals().first() }
    private fun waitSaved(count: Int) = rule.waitUntil(5_000) { saved().size == count }
    private fun click(tag: String) { rule.onNodeWithTag(tag).performScrollTo().performClick() }
    private fun tap(tag: String) { rule.onNodeWithTag(tag).performClick() } // in a dialog
    private fun type(tag: String, text: String) { rule.onNodeWithTag(tag).performScrollTo().performTextInput(text) }
    private fun pickDay(tag: String, day: Int, inDialog: Boolean = false) {
        if (inDialog) tap(tag) else click(tag)
        // A touch on a calendar day does not land here under Robolectric, so its click action picks it.
        rule.onNode(hasText("May $day, 2030", substring = true) and hasClickAction()).performSemanticsAction(SemanticsActions.OnClick)
        tap("$tag.confirm")
    }

    @Test fun calculatedGoalIsSavedFromAChosenDate() {
        show()
        click("goals.calculate")
        type("goals.profile.age", "30")
        click("goals.sex.MALE")
        type("goals.profile.height", "180")
        type("goals.profile.weight", "80")
        click("goals.activity.LIGHT")
        pickDay("goals.effectiveDate", 20)
        click("goals.preview")
        click("goals.apply")
        waitSaved(1)
        val goal = saved().single()
        assertEquals(GoalSource.CALCULATED to "2030-05-20", goal.source to goal.effectiveFrom)
        rule.onNodeWithText("Цели сохранены с 20 мая 2030.").assertExists()
    }

    @Test fun manualTargetsWhoseMacrosMissTheCaloriesWarnBeforeSaving() {
        show()
        click("goals.manual")
        type("goals.manual.calories", "2000")
        type("goals.manual.protein", "150")
        type("goals.manual.fat", "70")
        type("goals.manual.carbs", "250")
        click("goals.preview")
        rule.onNodeWithTag("goals.energy.warning").assertExists()
        click("goals.apply")
        rule.onNodeWithText("Подтвердите", substring = true).assertExists()
        assertEquals(0, saved().size)
        click("goals.energy.accept")
        click("goals.apply")
        waitSaved(1)
        assertEquals(NutritionTargets(2000.0, 150.0, 70.0, 250.0), saved().single().targets)
    }

    @Test fun goalIsDisabledFromADate() {
        show(manual("g1", today))
        click("goals.disable")
        pickDay("goals.disableDate", 10, inDialog = true)
        tap("goals.disable.confirm")
        waitSaved(2)
        val disabled = saved().single { it.source == GoalSource.DISABLED }
        assertEquals("2030-05-10" to null, disabled.effectiveFrom to disabled.targets)
    }

    @Test fun historyListsEveryRevisionAndTheGoalIsOfferedToTheAi() {
        show(manual("g1", today), manual("g2", today.plusDays(7)))
        click("goals.history.open")
        rule.onNodeWithText("С 6 мая 2030 · действуют сейчас").assertExists()
        rule.onNodeWithText("С 13 мая 2030").assertExists()
        tap("goals.history.close")
        click("goals.ai.ask")
        assertEquals(listOf("g1"), asked.map { it.id })
    }

    @Test fun clearDeletesEveryRevision() {
        show(manual("g1", today))
        click("goals.clear")
        tap("goals.clear.confirm")
        waitSaved(0)
        rule.onNodeWithText("Профиль и история целей удалены.").assertExists()
    }
}
