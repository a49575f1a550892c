/*
 * Checks a JSON reply from the AI analysis service against the request that produced it, then
 * turns its nutrition ranges into a domain NutritionEstimate. parse decodes the body, checks the
 * echoed identifiers, sizes, timestamp and nutrition, and drops nutrition when the request had no
 * portion text unless the model estimated the portion from the photo. Any failed check, including
 * a decoding error, ends as one IllegalArgumentException with a message meant for the user.
 */
package ru.calrabex.diary.ai

import java.time.Instant
import java.time.OffsetDateTime
import java.time.format.DateTimeFormatter
import kotlinx.serialization.Serializable
import kotlinx.serialization.json.JsonObject
import kotlinx.serialization.json.jsonObject
import ru.calrabex.diary.domain.NutritionEstimate
import ru.calrabex.diary.domain.NutritionSource
import ru.calrabex.diary.domain.PortionBasis
import ru.calrabex.diary.domain.validateNutrition

@Serializable
data class AnalysisResponse(
    val requestId: String,
    val photoSha256: String,
    val description: String,
    val foods: List<String>,
    val clarifications: List<String>,
    val nutrition: AnalysisNutrition?,
    val model: String,
    val analyzedAt: String,
) {
    /**
     * Returns null when there is no nutrition, or when portion is blank and the basis is not
     * PHOTO_ESTIMATE. The approximate flag is always set to true here.
     */
    fun estimate(portion: String): NutritionEstimate? =
        nutrition?.takeIf { portion.isNotBlank() || it.portionBasis == PortionBasis.PHOTO_ESTIMATE }?.let {
            NutritionEstimate(it.caloriesKcalMin, it.caloriesKcalMax, it.carbsGramsMin, it.carbsGramsMax, model,
                Instant.parse(analyzedAt).toEpochMilli(), true, it.proteinGramsMin, it.proteinGramsMax,
                it.fatGramsMin, it.fatGramsMax, NutritionSource.AI, it.portionBasis, it.estimatedPortionText)
        }

    companion object {
        fun parse(body: String, request: AnalysisRequest): AnalysisResponse = try {
            val parsed = aiJson.decodeFromString<AnalysisResponse>(body)
            // The keys are read from the raw JSON tree, because the decoded object alone does not
            // show which fields were actually sent.
            val nutritionFields = (aiJson.parseToJsonElement(body).jsonObject["nutrition"] as? JsonObject)?.keys
                ?: emptySet()
            val legacyFields = setOf(
                "proteinGramsMin", "proteinGramsMax", "fatGramsMin", "fatGramsMax",
                "portionBasis", "estimatedPortionText",
            )
            // These nutrition fields must be either all absent or all present.
            require(nutritionFields.none(legacyFields::contains) || nutritionFields.containsAll(legacyFields))
            // The reply must echo the request id and photo hash exactly, and the hash must be 64
            // lowercase hex characters.
            require(parsed.requestId == request.requestId && parsed.photoSha256 == request.photo.sha256 &&
                parsed.photoSha256.matches(Regex("[a-f0-9]{64}")) &&
                parsed.description.isNotBlank() && parsed.description.length <= 2_000 &&
                parsed.model.isNotBlank() && parsed.model.length <= 200)
            request.modelId?.let { require(parsed.model == it) }
            require(parsed.foods.size <= 20 && parsed.clarifications.size <= 5 &&
                (parsed.foods + parsed.clarifications).all { it.isNotBlank() && it.length <= 2_000 })
            // Only UTC times ending in Z pass the pattern. The next line also rejects dates the
            // pattern allows but the calendar does not, such as month 13.
            require(parsed.analyzedAt.matches(Regex("\\d{4}-\\d{2}-\\d{2}T\\d{2}:\\d{2}:\\d{2}(\\.\\d+)?Z")))
            OffsetDateTime.parse(parsed.analyzedAt, DateTimeFormatter.ISO_OFFSET_DATE_TIME)
            parsed.nutrition?.let {
                // The same rules as for stored estimates apply, and any reported problem fails the
                // whole reply.
                require(validateNutrition(NutritionEstimate(it.caloriesKcalMin, it.caloriesKcalMax, it.carbsGramsMin,
                    it.carbsGramsMax, parsed.model, 0L, it.approximate, it.proteinGramsMin, it.proteinGramsMax,
                    it.fatGramsMin, it.fatGramsMax, NutritionSource.AI, it.portionBasis, it.estimatedPortionText))
                    .isEmpty())
                // If estimatedPortionText is null, the !! throws, and the catch below turns that
                // into the same error.
                if (it.portionBasis == PortionBasis.PHOTO_ESTIMATE) require(
                    request.allowPhotoPortionEstimate && request.nutritionVersion == 2 &&
                        it.estimatedPortionText!!.length <= 1_000)
            }
            if (request.portionText.isBlank() &&
                parsed.nutrition?.portionBasis != PortionBasis.PHOTO_ESTIMATE) parsed.copy(nutrition = null) else parsed
        } catch (exception: Exception) {
            throw IllegalArgumentException("Ответ ИИ не прошёл проверку. Попробуйте ещё раз.")
        }
    }
}
