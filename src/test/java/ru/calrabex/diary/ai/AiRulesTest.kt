/*
 * Checks AiClient's validation with a fake transport that answers every call with HTTP 200 and a
 * fixed body. Analysis replies must match their request, and access replies must be
 * self-consistent and go to the managed server only. Error codes map to exceptions, and text
 * limits are checked before access.
 */
package ru.calrabex.diary.ai

import kotlinx.coroutines.runBlocking
import org.junit.Assert.assertEquals
import org.junit.Assert.assertNull
import org.junit.Assert.assertTrue
import org.junit.Test

/** The checks the AI client puts on replies and requests. */
class AiRulesTest {
    /**
     * Any 64 hex characters serve as the photo hash here.
     */
    private val sha = "a".repeat(64)
    private val request = AnalysisRequest("r1", AnalysisPhoto("image/jpeg", "", sha), "200 г", "vision-1")
    /**
     * A reply matching the request in id, hash and model, with a USER portion basis and calories
     * from 200 to 300.
     */
    private val reply = """{"requestId":"r1","photoSha256":"$sha","description":"Гречка","foods":["гречка"],
        "clarifications":[],"nutrition":{"caloriesKcalMin":200.0,"caloriesKcalMax":300.0,"carbsGramsMin":40.0,
        "carbsGramsMax":50.0,"approximate":true,"proteinGramsMin":5.0,"proteinGramsMax":8.0,"fatGramsMin":1.0,
        "fatGramsMax":2.0,"portionBasis":"USER","estimatedPortionText":null},"model":"vision-1","analyzedAt":"2025-03-01T12:00:00Z"}"""
    private val status = """{"deviceId":"d1","status":"active","source":"promo","expiresAt":null,"modelId":"vision-1",
        "dailyLimit":5,"remainingToday":5,"subscriptionAvailable":false}"""

    private fun client(reply: String) = AiClient(object : JsonTransport {
        override suspend fun post(endpoint: String, body: String, deviceToken: String?) = HttpReply(200, reply)
        override suspend fun get(url: String, token: String?) = HttpReply(200, reply)
    })

    @Test fun analysisReplyMustMatchItsRequest() {
        // A matching reply with portion text yields an estimate whose minimum is 200.
        assertEquals(200.0, AnalysisResponse.parse(reply, request).estimate("200 г")!!.caloriesKcalMin)
        // Without portion text an estimate based on the user's portion is dropped.
        assertNull(AnalysisResponse.parse(reply, request.copy(portionText = "")).nutrition)
        // Each variant breaks one rule and must be refused with the same message: another request
        // id, another model, a time with an offset instead of Z, a missing fat minimum, a calorie
        // minimum of 400 above the maximum of 300, and a photo-based portion estimate although the
        // user gave a portion.
        listOf(
            reply.replace("\"r1\"", "\"r2\""),
            reply.replace("\"vision-1\"", "\"vision-2\""),
            reply.replace("12:00:00Z", "12:00:00+03:00"),
            reply.replace("\"fatGramsMin\":1.0,", ""),
            reply.replace("\"caloriesKcalMin\":200.0", "\"caloriesKcalMin\":400.0"),
            reply.replace("\"USER\",\"estimatedPortionText\":null", "\"PHOTO_ESTIMATE\",\"estimatedPortionText\":\"300 г\""),
        ).forEach { body ->
            val error = runCatching { AnalysisResponse.parse(body, request) }.exceptionOrNull()
            assertEquals(body, "Ответ ИИ не прошёл проверку. Попробуйте ещё раз.", error?.message)
        }
    }

    @Test fun accessReplyAndServerAreChecked() = runBlocking {
        val device = DeviceConnection(MANAGED_AI_SERVER, "t".repeat(43))
        assertEquals("active", client(status).access(device).status)
        // Refused access replies: a subscription offered, no model, and 6 remaining above the
        // daily limit of 5.
        listOf(
            status.replace("\"subscriptionAvailable\":false", "\"subscriptionAvailable\":true"),
            status.replace("\"modelId\":\"vision-1\"", "\"modelId\":null"),
            status.replace("\"remainingToday\":5", "\"remainingToday\":6"),
        ).forEach { body ->
            val error = runCatching { client(body).access(device) }.exceptionOrNull()
            assertEquals(body, "Ответ о доступе к ИИ не прошёл проверку. Обновите статус позже.", error?.message)
        }
        // The device token goes to the managed server only.
        val elsewhere = runCatching { client(status).access(device.copy(serverUrl = "https://other.example/ai")) }
        // The client throws IllegalArgumentException itself, since the fake transport would have
        // answered 200.
        assertTrue(elsewhere.exceptionOrNull() is IllegalArgumentException)
    }

    @Test fun errorCodeWinsOverStatus() {
        fun failure(status: Int, body: String) = runCatching { checkAiStatus(HttpReply(status, body)) }.exceptionOrNull()
        // A success status passes even with an error code in the body.
        assertNull(failure(204, """{"code":"DAILY_LIMIT"}"""))
        assertTrue(failure(400, """{"code":"DEVICE_UNAUTHORIZED"}""") is AiDeviceUnauthorizedException)
        // On 400 and 500 the code in the body picks the exception type.
        assertTrue(failure(500, """{"code":"ACCESS_REQUIRED"}""") is AiAccessRequiredException)
        // A non-JSON body on 413 falls back to the message for that status.
        assertEquals("Фото слишком большое. Выберите другой снимок.", failure(413, "<html>")?.message)
    }

    @Test fun requestTextLimitsComeBeforeAccess() = runBlocking {
        val noAccess = AiAccess(AiMode.SHARED, null)
        // An emoji is one character of the 1000 allowed in the context text.
        val fits = runCatching { client(reply).analyze(noAccess, request.copy(contextText = "🍲".repeat(1000))) }
        // Fitting text passes the length check and stops at the missing access.
        assertTrue(fits.exceptionOrNull() is AiAccessRequiredException)
        val tooLong = runCatching { client(reply).analyze(noAccess, request.copy(contextText = "🍲".repeat(1001))) }
        // 1001 emojis fail on length before access is looked at.
        assertEquals("Пояснение к фото должно быть не длиннее 1000 символов", tooLong.exceptionOrNull()?.message)
    }
}
