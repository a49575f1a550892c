/*
 * Access state for display; its defaults mean loading, with no status yet.
 */
package ru.calrabex.diary.ai

data class AiAccessUiState(
    val loading: Boolean = true,
    val access: AiAccessStatus? = null,
    val error: String? = null,
    val redeeming: Boolean = false,
    val message: String? = null,
)
