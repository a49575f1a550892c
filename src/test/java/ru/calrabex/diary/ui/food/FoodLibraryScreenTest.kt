package ru.calrabex.diary.ui.food

import android.content.Context
import androidx.compose.runtime.mutableStateOf
import androidx.compose.ui.test.junit4.createComposeRule
import androidx.compose.ui.test.onAllNodesWithText
import androidx.compose.ui.test.onNodeWithTag
import androidx.compose.ui.test.onNodeWithText
import androidx.compose.ui.test.performClick
import androidx.compose.ui.test.performTextReplacement
import androidx.room.Room
import androidx.test.core.app.ApplicationProvider
import java.time.LocalDate
import kotlinx.coroutines.runBlocking
import org.junit.After
import org.junit.Assert.assertEquals
import org.junit.Rule
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import ru.calrabex.diary.data.DiaryDatabase
import ru.calrabex.diary.data.RoomDiaryRepository
import ru.calrabex.diary.domain.DiaryRecord
import ru.calrabex.diary.domain.EntryPayload
import ru.calrabex.diary.domain.MealType
import ru.calrabex.diary.domain.NutritionEstimate
import ru.calrabex.diary.domain.NutritionSource
import ru.calrabex.diary.ui.deleteMealTemplate
import ru.calrabex.diary.ui.saveMealTemplate
import ru.calrabex.diary.ui.today.DayViewModel

@RunWith(RobolectricTestRunner::class)
class FoodLibraryScreenTest {
    @get:Rule val rule = createComposeRule()
    private val context = ApplicationProvider.getApplicationContext<Context>()
    private val database = Room.databaseBuilder(context, DiaryDatabase::class.java, "diary.db").addMigrations(
        DiaryDatabase.MIGRATION_1_2,
        DiaryDatabase.MIGRATION_2_3,
        DiaryDatabase.MIGRATION_3_4
    ).build()
    private val repo = RoomDiaryRepository(database, {}, {})
    private val model = DayViewModel(repo)
    private val day = LocalDate.of(2024, 5, 6)
    private val soup = EntryPayload.Meal(
        MealType.LUNCH, "Борщ", "300 г", mood = "спокойно",
        nutritionEstimate = NutritionEstimate(200.0, 200.0, modelId = "", analyzedAtMillis = 0, source = NutritionSource.MANUAL),
    )
    private val used = mutableListOf<EntryPayload.Meal>()

    @After fun close() = database.close()

    /** The library over a diary with one recent meal, reloaded after each change as DiaryApp does. */
    private fun show() {
        runBlocking { repo.save(DiaryRecord("r1", "$day", 1_000, 180, 1_000, soup)) }
        val snapshot = mutableStateOf(runBlocking { repo.snapshot() })
        rule.setContent {
            FoodLibraryScreen(
                snapshot.value, day, { used += it },
                onSaveTemplate = { title, meal -> model.saveMealTemplate(title, meal); snapshot.value = repo.snapshot() },
                onDeleteTemplate = { model.deleteMealTemplate(it); snapshot.value = repo.snapshot() },
                onRecipes = {}, onBack = {},
            )
        }
    }

    private fun templates() = runBlocking { repo.snapshot().savedMeals }

    private fun waitForText(text: String) = rule.waitUntil(5_000) { rule.onAllNodesWithText(text).fetchSemanticsNodes().isNotEmpty() }

    @Test fun savedMealIsUsedWithoutPersonalContext() {
        runBlocking { model.saveMealTemplate("Мой борщ", soup) }
        show()
        rule.onNodeWithTag("food.use.${templates().single().id}").performClick()
        assertEquals(listOf(soup.copy(mood = null)), used)
    }

    @Test fun recentMealIsSavedWithANameAndAnEmptyNameIsRefused() {
        show()
        rule.onNodeWithTag("food.tab.recent").performClick()
        rule.onNodeWithTag("food.save.r1").performClick()
        rule.onNodeWithTag("food.title").performTextReplacement("  ")
        rule.onNodeWithTag("food.title.save").performClick()
        waitForText("Название блюда — от 1 до 120 символов, без переноса строки")
        assertEquals(emptyList<Any>(), templates())
        rule.onNodeWithTag("food.title").performTextReplacement(" Борщ дома ")
        rule.onNodeWithTag("food.title.save").performClick()
        rule.onNodeWithTag("food.tab.saved").performClick()
        waitForText("Борщ дома")
        assertEquals("Борщ дома" to soup.copy(mood = null), templates().single().let { it.title to it.meal })
    }

    @Test fun portionIsChangedAndANonPositiveFactorRefused() {
        show()
        rule.onNodeWithTag("food.tab.recent").performClick()
        rule.onNodeWithTag("food.portion.r1").performClick()
        rule.onNodeWithTag("food.portion.factor").performTextReplacement("0")
        rule.onNodeWithTag("food.portion.use").performClick()
        rule.onNodeWithText("Укажите число больше нуля, например 0,5 или 2.").assertExists()
        rule.onNodeWithTag("food.portion.factor").performTextReplacement("1,5")
        rule.onNodeWithTag("food.portion.use").performClick()
        val meal = used.single()
        assertEquals("1,5 × исходная порция (300 г)" to 300.0, meal.amount to meal.nutritionEstimate?.caloriesKcalMax)
    }

    @Test fun templateIsDeleted() {
        runBlocking { model.saveMealTemplate("Мой борщ", soup) }
        show()
        rule.onNodeWithTag("food.delete.${templates().single().id}").performClick()
        rule.onNodeWithTag("food.delete.confirm").performClick()
        waitForText("Сохранённых блюд пока нет: сохраните блюдо из недавних.")
        assertEquals(emptyList<Any>(), templates())
    }
}
