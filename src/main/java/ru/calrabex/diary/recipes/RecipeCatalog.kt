/*
 * Loads, validates and searches the recipe catalog bundled as a JSON asset. load reads the asset
 * and passes the text to parse. parse decodes it and throws IllegalArgumentException through
 * require on any broken rule, so a returned catalog has unique ids and resolvable references.
 * filteredRecipes then narrows the recipes by meal, diet table and free-text terms normalised with
 * searchText.
 */
package ru.calrabex.diary.recipes

import android.content.Context
import java.util.Locale
import kotlinx.serialization.Serializable
import kotlinx.serialization.decodeFromString
import kotlinx.serialization.json.Json

/**
 * Normalises text for matching: lower case without locale-specific rules, ё folded to е and outer
 * whitespace trimmed. For example, "Ёж " becomes "еж".
 */
private fun String.searchText(): String =
    lowercase(Locale.ROOT).replace('ё', 'е').trim()

/**
 * An unrecognised weightBasis is returned unchanged rather than failing.
 */
fun RecipeIngredient.basisLabel(): String = when (weightBasis) {
    "raw" -> "до приготовления"
    "dry" -> "сухой вес"
    "drained" -> "без жидкости"
    "ready_to_eat" -> "готовый продукт"
    "as_added" -> "при добавлении"
    "drained_and_reheated" -> "после подогрева, без жидкости"
    else -> weightBasis
}

@Serializable data class RecipeCatalog(val recipes: List<Recipe>, val allergenLabelMap: Map<String, String>, val nutritionNotice: String, val portionPolicy: String, val allergenNotice: String, val medicalDisclaimer: String, val dietTables: List<DietTable> = emptyList(), val sources: List<CatalogSource> = emptyList(), val tableNumberClarification: String = "") {
    fun filteredRecipes(query: String = "", meal: String? = null, dietTableId: String? = null): List<Recipe> {
        // A blank query yields only empty pieces, which are dropped, so terms is empty and all()
        // passes every recipe. Otherwise each term must occur somewhere in the title, description
        // or ingredient names, in any order.
        val terms = query.searchText().split(Regex("\\s+")).filter { !it.isBlank() }
        return recipes.filter { recipe ->
            (meal == null || recipe.meal == meal) &&
                (dietTableId == null || recipe.dietTableIds.contains(dietTableId)) &&
                terms.all { term ->
                    (recipe.title + " " + recipe.description + " " + recipe.ingredients.joinToString(" ") { it.name }).searchText().contains(term)
                }
        }
    }

    companion object {
        /** The catalog shipped with the app as an asset. */
        fun load(context: Context): RecipeCatalog =
            parse(context.assets.open("recipes/catalog.json").bufferedReader().use { it.readText() })

        fun parse(text: String): RecipeCatalog {
            // Unknown JSON keys are ignored, but a missing field that has no default still fails
            // decoding.
            val catalog = Json { ignoreUnknownKeys = true }.decodeFromString<RecipeCatalog>(text)
            // Duplicate ids are caught by comparing the distinct count with the full count.
            require(catalog.recipes.map { it.id }.distinct().size == catalog.recipes.size)
            require(catalog.dietTables.map { it.id }.distinct().size == catalog.dietTables.size)
            require(catalog.sources.map { it.id }.distinct().size == catalog.sources.size)
            // The id sets are built before the loops so tables and recipes can each be checked
            // against them in one pass.
            val dietTableIds = catalog.dietTables.map { it.id }.toSet()
            val sourceIds = catalog.sources.map { it.id }.toSet()
            for (table in catalog.dietTables) {
                require(!table.id.isBlank() && !table.number.isBlank() && !table.title.isBlank())
                require(!table.summary.isBlank() && !table.caution.isBlank() && table.guidance.isNotEmpty())
                require(table.sourceIds.isNotEmpty() && table.sourceIds.all { sourceIds.contains(it) })
            }
            for (recipe in catalog.recipes) {
                require(!recipe.id.isBlank() && !recipe.title.isBlank() && recipe.timeMinutes > 0)
                require(recipe.ingredients.isNotEmpty() && recipe.steps.isNotEmpty() && recipe.steps.all { !it.isBlank() })
                require(recipe.ingredients.map { it.foodId }.distinct().size == recipe.ingredients.size)
                require(recipe.dietTableIds.distinct().size == recipe.dietTableIds.size && recipe.dietTableIds.all { dietTableIds.contains(it) })
                require(recipe.dietTableIds.isEmpty() || !recipe.dietNotes.isBlank())
                // Artwork must be named by the recipe's own id and have a drawable in
                // RECIPE_IMAGE_KEYS, so a wrong key fails here instead of quietly showing the
                // placeholder.
                require(recipe.imageKey == null || (recipe.imageKey == recipe.id && RECIPE_IMAGE_KEYS.contains(recipe.imageKey)))
                require(recipe.imageKey == null || !recipe.imageDescription.isBlank())
                // Converting each recipe once makes invalid recipe data fail while parsing
                recipe.toMeal(1.0, 0L)
            }
            return catalog
        }
    }
}
