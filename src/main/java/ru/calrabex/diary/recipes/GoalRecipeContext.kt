package ru.calrabex.diary.recipes

import kotlin.comparisons.compareBy
import kotlin.math.abs
import ru.calrabex.diary.domain.formatNutritionNumber
import ru.calrabex.diary.goals.NutritionTargets

/**
 * Builds a short text summary of up to five recipes, dinners first, then those whose
 * per-portion calories are closest to a third of the daily calorie target.
 */
fun goalRecipeContext(
    catalog: RecipeCatalog,
    targets: NutritionTargets,
): String = catalog.recipes
    .sortedWith(
        compareBy<Recipe> { if (it.meal == "dinner") 0 else 1 }
            .thenBy { abs(it.nutritionCalculation.unroundedPerPortion.kcal - targets.caloriesKcal / 3.0) }
            .thenBy { it.id },
    )
    .take(5)
    .joinToString("\n") { recipe ->
        val portion = recipe.nutritionCalculation.unroundedPerPortion
        // Only the first six ingredient names are kept, then the joined text is cut at 160
        // characters, which may end mid-name.
        val ingredients = recipe.ingredients.take(6).joinToString(", ") { it.name }.take(160)
        // A tag missing from the label map is shown as the raw tag. No tags gives a blank string,
        // shown as "не указаны".
        val allergens = recipe.allergenTags.joinToString(", ") { catalog.allergenLabelMap[it] ?: it }
        "${recipe.title.take(100)} [${recipe.id}]: 1 порция ≈ ${formatNutritionNumber(portion.kcal)} ккал; " +
            "Б ${formatNutritionNumber(portion.proteinG)}, Ж ${formatNutritionNumber(portion.fatG)}, " +
            "У ${formatNutritionNumber(portion.carbsG)} г. Ингредиенты (кратко): $ingredients. " +
            "Аллергены по каталогу: ${allergens.ifBlank { "не указаны" }}."
    }
