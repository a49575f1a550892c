/*
 * Holds the shared kotlinx JSON configuration with type as the class discriminator, Russian drink
 * labels, and drink volume totals summed from records.
 */
package ru.calrabex.diary.domain

import kotlinx.serialization.json.Json

public val diaryJson: Json = Json {
    encodeDefaults = true
    explicitNulls = true
    classDiscriminator = "type"
}

public val DrinkType.displayName: String get() = when (this) {
    DrinkType.WATER -> "Вода"
    DrinkType.TEA -> "Чай"
    DrinkType.COFFEE -> "Кофе"
    DrinkType.COLA -> "Кола"
    DrinkType.OTHER -> "Другое"
}

public val EntryPayload.Water.displayName: String
    get() = if (kind == DrinkType.OTHER) customName.orEmpty() else kind.displayName

/**
 * Non-water payloads are skipped. Sums are taken as Long so that many Int volumes cannot overflow;
 * pure water is passed first, then all drinks.
 */
public fun Iterable<DiaryRecord>.drinkTotals(): DrinkTotals {
    val drinks = mapNotNull { it.payload as? EntryPayload.Water }
    return DrinkTotals(
        drinks.filter { it.kind == DrinkType.WATER }.sumOf { it.millilitres.toLong() },
        drinks.sumOf { it.millilitres.toLong() },
    )
}

public val EntryPayload.typeName: String get() = when (this) {
    is EntryPayload.Meal -> "meal"
    is EntryPayload.Pressure -> "pressure"
    is EntryPayload.Water -> "water"
    is EntryPayload.Stool -> "stool"
    is EntryPayload.Sleep -> "sleep"
    is EntryPayload.Weight -> "weight"
    is EntryPayload.Steps -> "steps"
}
