package ru.calrabex.diary.recipes

import java.util.Locale

/**
 * Locale.ROOT keeps lowercasing locale-independent, and mapping ё to е lets either spelling match.
 */
private fun String.searchText(): String =
    lowercase(Locale.ROOT).replace('ё', 'е').trim()

fun RecipeIngredient.basisLabel(): String = when (weightBasis) {
    "raw" -> "до приготовления"
    "dry" -> "сухой вес"
    "drained" -> "без жидкости"
    "ready_to_eat" -> "готовый продукт"
    "as_added" -> "при добавлении"
    "drained_and_reheated" -> "после подогрева, без жидкости"
    else -> weightBasis
}
