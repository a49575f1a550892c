/*
 * Maps recipe image keys to bundled drawables and draws a recipe's picture in Compose.
 * RecipeArtwork looks up the recipe's imageKey through recipeArtworkResource. When a drawable
 * exists, it is shown cropped to the caller's modifier. Otherwise a themed surface with two
 * decorative circles fills the same space. RECIPE_IMAGE_KEYS exposes the map's keys so catalog
 * parsing can reject recipes that name artwork with no drawable. A key left out of the map makes
 * that recipe fall back to the placeholder without any error here.
 */
package ru.calrabex.diary.recipes

import androidx.compose.foundation.Canvas
import androidx.compose.foundation.Image
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.Surface
import androidx.compose.runtime.Composable
import androidx.compose.ui.Modifier
import androidx.compose.ui.geometry.Offset
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.layout.ContentScale
import androidx.compose.ui.res.painterResource

import ru.calrabex.diary.R

/**
 * Keys match recipe ids, because parsing requires imageKey == id. Each entry's key must therefore
 * equal the id of the recipe it illustrates. A drawable added without an entry here is never
 * shown, and a catalog recipe naming it fails parsing.
 */
val RECIPE_ARTWORK_RESOURCES: Map<String, Int> = mapOf(
    "breakfast_oats_apple" to R.drawable.recipe_breakfast_oats_apple,
    "breakfast_yogurt_berries" to R.drawable.recipe_breakfast_yogurt_berries,
    "breakfast_omelet" to R.drawable.recipe_breakfast_omelet,
    "breakfast_cottage" to R.drawable.recipe_breakfast_cottage,
    "lunch_buckwheat_chicken" to R.drawable.recipe_lunch_buckwheat_chicken,
    "lunch_lentil_soup" to R.drawable.recipe_lunch_lentil_soup,
    "lunch_rice_tuna" to R.drawable.recipe_lunch_rice_tuna,
    "lunch_chickpea" to R.drawable.recipe_lunch_chickpea,
    "dinner_cod" to R.drawable.recipe_dinner_cod,
    "dinner_turkey_cabbage" to R.drawable.recipe_dinner_turkey_cabbage,
    "dinner_salmon" to R.drawable.recipe_dinner_salmon,
    "dinner_beans_egg" to R.drawable.recipe_dinner_beans_egg,
    "breakfast_semolina_milk" to R.drawable.recipe_breakfast_semolina_milk,
    "breakfast_rice_milk" to R.drawable.recipe_breakfast_rice_milk,
    "breakfast_oats_smooth" to R.drawable.recipe_breakfast_oats_smooth,
    "breakfast_buckwheat_milk" to R.drawable.recipe_breakfast_buckwheat_milk,
    "breakfast_steam_omelet" to R.drawable.recipe_breakfast_steam_omelet,
    "breakfast_pumpkin_rice" to R.drawable.recipe_breakfast_pumpkin_rice,
    "breakfast_cottage_rice_bake" to R.drawable.recipe_breakfast_cottage_rice_bake,
    "breakfast_banana_oats" to R.drawable.recipe_breakfast_banana_oats,
    "breakfast_barley_pear" to R.drawable.recipe_breakfast_barley_pear,
    "breakfast_buckwheat_egg" to R.drawable.recipe_breakfast_buckwheat_egg,
    "breakfast_rice_water" to R.drawable.recipe_breakfast_rice_water,
    "breakfast_pumpkin_oats" to R.drawable.recipe_breakfast_pumpkin_oats,
    "lunch_chicken_rice_soup" to R.drawable.recipe_lunch_chicken_rice_soup,
    "lunch_courgette_potato_soup" to R.drawable.recipe_lunch_courgette_potato_soup,
    "lunch_cauliflower_soup" to R.drawable.recipe_lunch_cauliflower_soup,
    "lunch_chicken_rice_souffle" to R.drawable.recipe_lunch_chicken_rice_souffle,
    "lunch_turkey_carrot" to R.drawable.recipe_lunch_turkey_carrot,
    "lunch_cod_rice_cutlets" to R.drawable.recipe_lunch_cod_rice_cutlets,
    "lunch_beetroot_soup" to R.drawable.recipe_lunch_beetroot_soup,
    "lunch_barley_vegetables" to R.drawable.recipe_lunch_barley_vegetables,
    "lunch_pasta_chicken" to R.drawable.recipe_lunch_pasta_chicken,
    "lunch_beans_potato_stew" to R.drawable.recipe_lunch_beans_potato_stew,
    "lunch_rice_vegetables" to R.drawable.recipe_lunch_rice_vegetables,
    "lunch_chicken_plain_rice" to R.drawable.recipe_lunch_chicken_plain_rice,
    "dinner_turkey_courgette" to R.drawable.recipe_dinner_turkey_courgette,
    "dinner_cod_souffle" to R.drawable.recipe_dinner_cod_souffle,
    "dinner_cod_plain_rice" to R.drawable.recipe_dinner_cod_plain_rice,
    "dinner_chicken_carrot_puree" to R.drawable.recipe_dinner_chicken_carrot_puree,
    "dinner_cottage_vegetables" to R.drawable.recipe_dinner_cottage_vegetables,
    "dinner_cauliflower_omelet" to R.drawable.recipe_dinner_cauliflower_omelet,
    "dinner_stuffed_courgette" to R.drawable.recipe_dinner_stuffed_courgette,
    "dinner_cabbage_beans" to R.drawable.recipe_dinner_cabbage_beans,
    "dinner_lentil_carrot" to R.drawable.recipe_dinner_lentil_carrot,
    "dinner_salmon_broccoli" to R.drawable.recipe_dinner_salmon_broccoli,
    "dinner_barley_mushless_stew" to R.drawable.recipe_dinner_barley_mushless_stew,
    "dinner_potato_carrot" to R.drawable.recipe_dinner_potato_carrot,
    "snack_cottage_banana" to R.drawable.recipe_snack_cottage_banana,
    "snack_yogurt_pear" to R.drawable.recipe_snack_yogurt_pear,
    "snack_baked_apple" to R.drawable.recipe_snack_baked_apple,
    "snack_apple_carrot_puree" to R.drawable.recipe_snack_apple_carrot_puree,
    "snack_rice_pudding" to R.drawable.recipe_snack_rice_pudding,
    "snack_semolina_pudding" to R.drawable.recipe_snack_semolina_pudding,
    "snack_carrot_cottage" to R.drawable.recipe_snack_carrot_cottage,
    "snack_pumpkin_apple" to R.drawable.recipe_snack_pumpkin_apple,
    "snack_beetroot_yogurt" to R.drawable.recipe_snack_beetroot_yogurt,
    "snack_chickpea_toast" to R.drawable.recipe_snack_chickpea_toast,
    "snack_cucumber_cottage" to R.drawable.recipe_snack_cucumber_cottage,
    "snack_yogurt_strawberry" to R.drawable.recipe_snack_yogurt_strawberry
)
/**
 * Read straight from the artwork map, so it always holds exactly the map's keys and never needs a
 * separate update; RecipeCatalog.parse checks image keys against it.
 */
val RECIPE_IMAGE_KEYS: Set<String> = RECIPE_ARTWORK_RESOURCES.keys

/**
 * A null key, or one absent from the map, yields null, which RecipeArtwork treats as having no
 * artwork.
 */
fun recipeArtworkResource(imageKey: String?): Int? = RECIPE_ARTWORK_RESOURCES[imageKey]

@Composable
fun RecipeArtwork(
    recipe: Recipe,
    modifier: Modifier = Modifier
) {
    val artwork = recipeArtworkResource(recipe.imageKey)
    if (artwork != null) {
        // Crop scales the drawable to fill the modifier's bounds while keeping its aspect ratio,
        // cutting off whatever overflows. A blank or empty imageDescription is replaced with a
        // fixed fallback text, so the image always has a content description.
        Image(
            painter = painterResource(artwork),
            contentDescription = recipe.imageDescription.ifBlank { "Иллюстрация: пример подачи" },
            modifier = modifier,
            contentScale = ContentScale.Crop
        )
    } else {
        // No bundled artwork for this key: draw a simple placeholder instead
        Surface(modifier = modifier, color = MaterialTheme.colorScheme.secondaryContainer) {
            // The placeholder keeps no state and takes every size and position from the canvas, so
            // it adapts to whatever size the modifier gives.
            Canvas(Modifier.fillMaxSize()) {
                // The radius follows the shorter side so both circles stay proportionate in wide
                // or tall slots. On a 200×100 canvas it is 34, and the first circle is centred at
                // (144, 28).
                val circleRadius = size.minDimension * 0.34f
                drawCircle(
                    color = Color(0x665BA775),
                    radius = circleRadius,
                    center = Offset(size.width * 0.72f, size.height * 0.28f)
                )
                // The second circle has 0.72 of the first circle's radius and sits toward the
                // opposite corner. On the same 200×100 canvas its radius is about 24.5 and its
                // centre is (48, 76).
                drawCircle(
                    color = Color(0x88F1B75D),
                    radius = circleRadius * 0.72f,
                    center = Offset(size.width * 0.24f, size.height * 0.76f)
                )
            }
        }
    }
}
