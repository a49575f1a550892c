/*
 * Describes a serializable recipe and turns it into a diary meal entry. The stored meal string
 * decides the MealType and its Russian label. Ingredient amounts scale by the requested portions
 * relative to portionCount. toMeal first runs that scaling only as a check, then multiplies the
 * per-portion nutrition and validates the result before returning the entry.
 */
package ru.calrabex.diary.recipes

import kotlinx.serialization.Serializable
import ru.calrabex.diary.domain.EntryPayload
import ru.calrabex.diary.domain.MealType
import ru.calrabex.diary.domain.NutritionEstimate
import ru.calrabex.diary.domain.NutritionSource
import ru.calrabex.diary.domain.formatDecimal
import ru.calrabex.diary.domain.validateNutrition

@Serializable
data class Recipe(
  val id: String,
  val title: String,
  val meal: String,
  val timeMinutes: Int,
  val portionCount: Int,
  val ingredients: List<RecipeIngredient>,
  val steps: List<String>,
  val description: String,
  val allergenTags: List<String>,
  val nutritionCalculation: RecipeCalculation,
  val dietTableIds: List<String> = emptyList(),
  val dietNotes: String = "",
  val imageKey: String? = null,
  val imageDescription: String = ""
) {
  /**
   * Any meal string other than the four listed throws IllegalStateException when read, so
   * mealLabel and toMeal fail for such recipes.
   */
  val mealType: MealType get() = when(meal) {
    "breakfast" -> MealType.BREAKFAST
    "lunch" -> MealType.LUNCH
    "dinner" -> MealType.DINNER
    "snack" -> MealType.SNACK
    else -> error("Неизвестный приём пищи")
  }
  val mealLabel get() = when(mealType) { MealType.BREAKFAST -> "Завтрак"; MealType.LUNCH -> "Обед"; MealType.DINNER -> "Ужин"; else -> "Перекус" }
  fun scaledIngredients(portions: Double): List<RecipeIngredient> {
    require(portions > 0 && portions.isFinite() && portionCount > 0) { "Укажите число порций больше нуля" }
    // Example: grams 200, portionCount 4, portions 2 gives 200*2/4 = 100 g. A product that
    // overflows to infinity or underflows to zero fails the require.
    return ingredients.map { it.copy(grams = it.grams * portions / portionCount).also { i -> require(i.grams>0&&i.grams.isFinite()) { "Слишком большое число порций" } } }
  }

  fun toMeal(portions: Double, now: Long = System.currentTimeMillis()): EntryPayload.Meal {
    // Only validates the portion count; the scaled list itself is not needed here.
    scaledIngredients(portions)
    val perPortion = nutritionCalculation.unroundedPerPortion
    // Each nutrient's portion-scaled value is passed twice, as both arguments of its pair.
    val estimate = NutritionEstimate(
      perPortion.kcal*portions,
      perPortion.kcal*portions,
      perPortion.carbsG*portions,
      perPortion.carbsG*portions,
      "recipe:$id@cofid2021",
      now,
      true,
      perPortion.proteinG*portions,
      perPortion.proteinG*portions,
      perPortion.fatG*portions,
      perPortion.fatG*portions,
      NutritionSource.RECIPE
    )
    // Any problem reported by validateNutrition rejects the entry with IllegalArgumentException.
    require(validateNutrition(estimate).isEmpty()) { "Слишком большое число порций" }; return EntryPayload.Meal(mealType,title,"${formatDecimal(portions)} порц.",nutritionEstimate=estimate)
  }
}
