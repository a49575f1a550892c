/*
 * Serializable set of five drink kinds, with OTHER as the catch-all.
 */
package ru.calrabex.diary.domain

import kotlinx.serialization.Serializable

@Serializable
enum class DrinkType {
    WATER,
    TEA,
    COFFEE,
    COLA,
    OTHER,
}
