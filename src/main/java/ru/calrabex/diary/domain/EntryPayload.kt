/*
 * Lists the closed set of entry payload variants, each a serializable data class tagged by a
 * serial name. Through the sealed parent, a payload is encoded and decoded polymorphically by that
 * name.
 */
package ru.calrabex.diary.domain

import kotlinx.serialization.SerialName
import kotlinx.serialization.Serializable

/** Type-specific payload of a health entry. */
@Serializable
sealed class EntryPayload {

    /**
     * The serial name marks this variant in encoded data, so renaming it stops data written under
     * the old name from decoding.
     */
    @Serializable
    @SerialName("weight")
    data class Weight(
        /** Weight in kilograms. */
        val kilograms: Double,
        val note: String? = null,
    ) : EntryPayload()

    /**
     * A field with a default may be absent when decoding and then takes its default, while
     * millilitres has none and must be present.
     */
    @Serializable
    @SerialName("water")
    data class Water(
        val millilitres: Int,
        val kind: DrinkType = DrinkType.WATER,
        val customName: String? = null,
        val sugar: Boolean? = null,
        /** Optional nutrition estimate for the drink. */
        val nutritionEstimate: NutritionEstimate? = null,
    ) : EntryPayload()

    /**
     * Only mealType is required, and every other field defaults to null.
     */
    @Serializable
    @SerialName("meal")
    data class Meal(
        val mealType: MealType,
        val description: String? = null,
        val amount: String? = null,
        val photoId: String? = null,
        /** Optional hunger/mood/reason details. */
        val hunger: Int? = null,
        val mood: String? = null,
        val reason: String? = null,
        /** Optional nutrition estimate for the meal. */
        val nutritionEstimate: NutritionEstimate? = null,
        /** Optional extra context text for AI. */
        val aiContext: String? = null,
    ) : EntryPayload()

    @Serializable
    @SerialName("steps")
    data class Steps(
        val total: Long,
        val source: StepSource,
        val complete: Boolean,
    ) : EntryPayload()

    /**
     * Period, systolic and diastolic must appear in decoded input, while pulse and note are
     * optional.
     */
    @Serializable
    @SerialName("pressure")
    data class Pressure(
        val period: PressurePeriod,
        val systolic: Int,
        val diastolic: Int,
        val pulse: Int? = null,
        val note: String? = null,
    ) : EntryPayload()

    @Serializable
    @SerialName("sleep")
    data class Sleep(
        val startMillis: Long,
        val endMillis: Long,
    ) : EntryPayload()

    /**
     * Every field is optional, so a stool entry can decode from its type tag alone.
     */
    @Serializable
    @SerialName("stool")
    data class Stool(
        /** Optional consistency label. */
        val consistency: String? = null,
        val discomfort: Boolean? = null,
        val note: String? = null,
    ) : EntryPayload()
}
