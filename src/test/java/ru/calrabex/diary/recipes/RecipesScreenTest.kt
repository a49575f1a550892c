package ru.calrabex.diary.recipes

import android.content.Context
import androidx.compose.ui.test.junit4.createComposeRule
import androidx.compose.ui.test.onNodeWithTag
import androidx.compose.ui.test.onNodeWithText
import androidx.compose.ui.test.performClick
import androidx.compose.ui.test.performTextReplacement
import androidx.test.core.app.ApplicationProvider
import org.junit.Assert.assertEquals
import org.junit.Assert.assertTrue
import org.junit.Rule
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.annotation.Config
import ru.calrabex.diary.domain.EntryPayload
import ru.calrabex.diary.domain.MealType

// Tall enough for the whole list and a recipe's ingredients.
@Config(qualifiers = "w411dp-h1400dp")
@RunWith(RobolectricTestRunner::class)
class RecipesScreenTest {
    @get:Rule val rule = createComposeRule()
    private val added = mutableListOf<EntryPayload.Meal>()

    private fun show() = rule.setContent { RecipesScreen(onBack = {}, onMyFood = {}, onAdd = { added += it }) }

    private fun shown(vararg ids: String) = listOf("breakfast_oats_apple", "lunch_lentil_soup", "dinner_cod", "snack_yogurt_pear").forEach {
        rule.onNodeWithTag("recipes.item.$it").apply { if (it in ids) assertExists() else assertDoesNotExist() }
    }

    @Test fun recipesAreFilteredByMealAndSearch() {
        show()
        rule.onNodeWithTag("recipes.meal.dinner").performClick()
        shown("dinner_cod")
        rule.onNodeWithTag("recipes.meal.all").performClick()
        // Search covers descriptions and ingredients, with ё and е alike.
        rule.onNodeWithTag("recipes.search").performTextReplacement("теплая")
        shown("breakfast_oats_apple")
        rule.onNodeWithTag("recipes.search").performTextReplacement("Кабачок")
        shown("dinner_cod")
        rule.onNodeWithTag("recipes.meal.snack").performClick()
        shown()
        rule.onNodeWithTag("recipes.reset").performClick()
        shown("breakfast_oats_apple", "lunch_lentil_soup", "dinner_cod", "snack_yogurt_pear")
    }

    @Test fun ingredientsScaleWithPortions() {
        show()
        rule.onNodeWithTag("recipes.item.lunch_lentil_soup").performClick()
        rule.onNodeWithTag("recipes.portions").performTextReplacement("2")
        rule.onNodeWithTag("recipes.ingredient.lentils").assertExists()
        rule.onNodeWithText("100 г, сухой вес").assertExists()
        rule.onNodeWithTag("recipes.portions").performTextReplacement("0")
        rule.onNodeWithText("Укажите число порций, чтобы рассчитать вес ингредиентов.").assertExists()
    }

    @Test fun recipeIsAddedAsAMealAndAZeroCountRefused() {
        show()
        rule.onNodeWithTag("recipes.item.lunch_lentil_soup").performClick()
        rule.onNodeWithTag("recipes.portions").performTextReplacement("0")
        rule.onNodeWithTag("recipes.add").performClick()
        rule.onNodeWithText("Укажите число порций больше нуля").assertExists()
        rule.onNodeWithTag("recipes.portions").performTextReplacement("1,5")
        rule.onNodeWithTag("recipes.add").performClick()
        val meal = added.single()
        assertEquals(listOf(MealType.LUNCH, "Суп из красной чечевицы", "1,5 порц.", 302.25), listOf(meal.mealType, meal.description, meal.amount, meal.nutritionEstimate?.caloriesKcalMin))
    }

    @Test fun malformedCatalogIsRefused() {
        val text = ApplicationProvider.getApplicationContext<Context>().assets.open("recipes/catalog.json").bufferedReader().use { it.readText() }
        assertEquals(4, RecipeCatalog.parse(text).recipes.size)
        listOf(
            text.replace("\"id\": \"dinner_cod\"", "\"id\": \"lunch_lentil_soup\""), // a repeated id
            text.replace("\"imageKey\": \"dinner_cod\"", "\"imageKey\": \"dinner_salmon\""), // a picture of another recipe
            text.replace("\"meal\": \"snack\"", "\"meal\": \"supper\""), // an unknown meal
            text.replace("\"portionCount\": 1", "\"portionCount\": 0"), // no portions
            text.replace("\"steps\": [\"Нарежьте грушу.\", \"Смешайте с йогуртом.\"]", "\"steps\": []"),
            text.replace("\"medicalDisclaimer\"", "\"disclaimer\""), // a required field missing
        ).forEach { broken ->
            assertTrue(broken != text && runCatching { RecipeCatalog.parse(broken) }.isFailure)
        }
    }
}
