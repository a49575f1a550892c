/*
 * Serializable diet table record holding descriptive text, guidance lines, a caution and source
 * ids.
 */
package ru.calrabex.diary.recipes

import kotlinx.serialization.Serializable

@Serializable
data class DietTable(
    val id: String,
    val number: String,
    val title: String,
    val summary: String,
    val guidance: List<String>,
    val caution: String,
    val sourceIds: List<String>,
)
