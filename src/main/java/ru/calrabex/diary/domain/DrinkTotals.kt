/*
 * Holds two millilitre volumes, one for water and one for all drinks.
 */
package ru.calrabex.diary.domain

data class DrinkTotals(
    val waterMillilitres: Long,
    val allDrinkMillilitres: Long,
)
