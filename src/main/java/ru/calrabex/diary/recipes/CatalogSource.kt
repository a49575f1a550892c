/*
 * Serializable record describing one catalog source: its id, title and URL.
 */
package ru.calrabex.diary.recipes

import kotlinx.serialization.Serializable

@Serializable
data class CatalogSource(
    val id: String,
    val title: String,
    val url: String,
)
