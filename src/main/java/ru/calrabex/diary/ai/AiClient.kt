/*
 * Talks to an AI server through a JsonTransport: pairs a device with a one-time code, sends
 * food-analysis requests, registers and checks access on the managed server, redeems promo codes
 * and lists models. Each public method validates its input first and runs the request inside
 * withinAiRequestBudget. It then passes the reply to checkStatus or checkAiStatus, which turn
 * non-2xx replies into typed exceptions, and only then decodes the body. The DeviceConnection
 * returned by pair holds the server and token that later calls need; the AiAccess overloads also
 * require shared mode and a chosen model.
 */
package ru.calrabex.diary.ai

import java.io.IOException
import java.io.InterruptedIOException
import java.net.ConnectException
import java.net.UnknownHostException
import java.time.Instant
import javax.net.ssl.SSLException
import kotlinx.coroutines.withTimeoutOrNull
import kotlinx.serialization.decodeFromString
import kotlinx.serialization.encodeToString
import kotlinx.serialization.json.Json
import kotlinx.serialization.json.buildJsonObject
import kotlinx.serialization.json.jsonObject
import kotlinx.serialization.json.jsonPrimitive
import kotlinx.serialization.json.put

class AiClient(
    private val transport: JsonTransport = HttpsJsonTransport(),
) {
    /**
     * The code must be exactly 32 characters from letters, digits, '_' and '-'. No device token is
     * sent because none exists yet. A 400 or 410 reply means a bad code (see checkStatus). Any
     * decode failure is rethrown as IllegalStateException, and the returned token must be 43
     * characters from the same alphabet.
     */
    suspend fun pair(serverUrl: String, code: String): DeviceConnection {
        val server = PairingCode.server(serverUrl)
        require(code.matches(Regex("[A-Za-z0-9_-]{32}"))) { "Неверный одноразовый код" }
        val response = withinAiRequestBudget {
            transport.post(
                endpoint = PairingCode.endpoint(server, "v1/devices/pair"),
                body = aiJson.encodeToString(PairRequest(code)),
                deviceToken = null,
            )
        }
        checkStatus(response, StatusContext.PAIR)
        val token = try {
            aiJson.decodeFromString<PairResponse>(response.body).deviceToken
        } catch (_: Exception) {
            throw IllegalStateException("Неверный ответ подключения")
        }
        require(token.matches(Regex("[A-Za-z0-9_-]{43}"))) { "Неверный ответ подключения" }
        return DeviceConnection(server, token)
    }

    suspend fun analyze(
        connection: DeviceConnection,
        request: AnalysisRequest,
    ): AnalysisResponse {
        // The token is checked before any network call, so a malformed connection fails with
        // IllegalArgumentException without reaching the server.
        require(connection.deviceToken.matches(Regex("[A-Za-z0-9_-]{43}"))) {
            "Защищённый доступ к ИИ недоступен. Обновите статус в профиле."
        }
        validateRequestText(request)
        val response = withinAiRequestBudget {
            transport.post(
                endpoint = PairingCode.endpoint(connection.serverUrl, "v1/food/analyze"),
                body = aiJson.encodeToString(request),
                deviceToken = connection.deviceToken,
            )
        }
        checkStatus(response, StatusContext.SHARED)
        // The request is passed along with the body, so AnalysisResponse.parse can check the reply
        // against what was asked.
        return AnalysisResponse.parse(response.body, request)
    }

    /**
     * The install token goes in the JSON body rather than as the device token header argument
     * (deviceToken = null). The URL is MANAGED_AI_SERVER, which requireManaged has already matched
     * to connection.serverUrl.
     */
    suspend fun register(connection: DeviceConnection): AiAccessStatus {
        requireManaged(connection)
        val body = buildJsonObject { put("installToken", connection.deviceToken) }.toString()
        val response = withinAiRequestBudget {
            transport.post(
                endpoint = PairingCode.endpoint(MANAGED_AI_SERVER, "v1/devices/register"),
                body = body,
                deviceToken = null,
            )
        }
        checkAiStatus(response)
        return parseAccess(response.body)
    }

    suspend fun access(connection: DeviceConnection): AiAccessStatus {
        requireManaged(connection)
        val response = withinAiRequestBudget {
            transport.get(
                PairingCode.endpoint(MANAGED_AI_SERVER, "v1/access"),
                connection.deviceToken,
            )
        }
        checkAiStatus(response)
        return parseAccess(response.body)
    }

    suspend fun redeem(connection: DeviceConnection, code: String): AiAccessStatus {
        requireManaged(connection)
        // The trim drops spaces and control characters at both ends, and the check then rejects
        // any inner space or non-ASCII character. For example, "  ab-12\n" becomes "ab-12", which
        // is sent as "AB-12" after uppercase().
        val normalized = code.trim { it <= ' ' }
        require(normalized.length in 1..100 && normalized.all { it.code in 0x21..0x7E }) {
            "Проверьте промокод: используйте латинские буквы и цифры."
        }
        val body = buildJsonObject { put("code", normalized.uppercase()) }.toString()
        val response = withinAiRequestBudget {
            transport.post(
                endpoint = PairingCode.endpoint(MANAGED_AI_SERVER, "v1/access/redeem"),
                body = body,
                deviceToken = connection.deviceToken,
            )
        }
        checkAiStatus(response)
        return parseAccess(response.body)
    }

    /**
     * Fails before any request unless the access is SHARED and has a connection.
     */
    suspend fun models(access: AiAccess): List<AiModel> {
        val connection = access.shared
        require(access.mode == AiMode.SHARED && connection != null) { "Откройте «ИИ и подписка» в профиле." }
        val response = withinAiRequestBudget {
            transport.get(
                PairingCode.endpoint(connection.serverUrl, "v1/models"),
                connection.deviceToken,
            )
        }
        checkAiStatus(response)
        // The require calls throw inside the try, so an empty list, more than 500 models, a bad
        // id, a name over 200 characters or a duplicate id all become the same
        // IllegalStateException as a JSON decode error.
        return try {
            aiJson.decodeFromString<ModelCatalog>(response.body).models.also { models ->
                require(models.size in 1..500)
                require(models.all { model ->
                    validModelId(model.id) && (model.name?.length ?: 0) <= 200
                })
                require(models.map { it.id }.distinct().size == models.size)
            }
        } catch (_: Exception) {
            throw IllegalStateException("Ответ сервера ИИ не прошёл проверку")
        }
    }

    /**
     * Text limits are checked before the access checks, so an over-long request reports its length
     * even without access. The chosen modelId is copied into the request, and the connection
     * overload then rechecks the token and validates the text again.
     */
    suspend fun analyze(
        access: AiAccess,
        request: AnalysisRequest,
    ): AnalysisResponse {
        validateRequestText(request)
        val connection = access.shared
        val modelId = access.modelId
        if (access.mode != AiMode.SHARED || connection == null || modelId == null) {
            throw AiAccessRequiredException()
        }
        return analyze(connection, request.copy(modelId = modelId))
    }

    private fun requireManaged(connection: DeviceConnection) {
        // Only the managed server URL with a 43-character token counts as managed.
        require(
            connection.serverUrl == MANAGED_AI_SERVER &&
                connection.deviceToken.matches(Regex("[A-Za-z0-9_-]{43}")),
        ) { "Защищённое подключение ИИ недоступно. Обновите статус в профиле." }
    }

    /**
     * Every require and the JSON decode share one catch, so any violation surfaces as one
     * IllegalStateException. A status of "active" needs a modelId, and remainingToday must stay
     * within 0..dailyLimit; with dailyLimit 0, only 0 is accepted.
     */
    private fun parseAccess(body: String): AiAccessStatus = try {
        aiJson.decodeFromString<AiAccessStatus>(body).also { status ->
            require(status.deviceId.length in 1..100)
            require(status.deviceId.all { it.code in 0x21..0x7E })
            require(status.status in setOf("inactive", "active", "expired"))
            require(status.source == null || status.source in setOf("promo", "legacy", "subscription"))
            require(status.dailyLimit >= 0 && status.remainingToday in 0..status.dailyLimit)
            require(!status.subscriptionAvailable)
            require(status.modelId == null || validModelId(status.modelId))
            require(status.status != "active" || status.modelId != null)
            // Instant.parse is called only to reject a non-ISO-8601 expiresAt; the parsed value is
            // discarded.
            status.expiresAt?.let { Instant.parse(it) }
        }
    } catch (_: Exception) {
        throw IllegalStateException("Ответ о доступе к ИИ не прошёл проверку. Обновите статус позже.")
    }

    /**
     * portionText is measured in UTF-16 chars, but contextText in code points, so an emoji written
     * as a surrogate pair counts as one of the 1000 allowed characters.
     */
    private fun validateRequestText(request: AnalysisRequest) {
        require(request.requestId.length in 1..100 && request.portionText.length <= 1000) {
            "Слишком длинное описание порции"
        }
        require(request.contextText.codePointCount(0, request.contextText.length) <= 1000) {
            "Пояснение к фото должно быть не длиннее 1000 символов"
        }
    }

    private fun checkStatus(response: HttpReply, context: StatusContext) {
        // Only pairing maps 400 and 410 to an expired-code message; in the SHARED context the same
        // statuses get checkAiStatus's generic messages.
        if (context == StatusContext.PAIR && response.status in listOf(400, 410)) {
            throw IllegalStateException("Одноразовый код недействителен или истёк. Получите новый код.")
        }
        checkAiStatus(response)
    }

    private enum class StatusContext { PAIR, SHARED }
}

private const val AI_REQUEST_TIMEOUT_MESSAGE = "Сервер ИИ не успел ответить. Повторите запрос вручную."
private const val AI_REQUEST_BUDGET_MS = 45_000L

/**
 * On timeout, withTimeoutOrNull cancels the block and returns null, and the elvis operator turns
 * that into an IOException. After 45 seconds the caller sees an IOException, not a cancellation.
 */
internal suspend fun <T> withinAiRequestBudget(block: suspend () -> T): T =
    withTimeoutOrNull(AI_REQUEST_BUDGET_MS) { block() }
        ?: throw IOException(AI_REQUEST_TIMEOUT_MESSAGE)

/**
 * Only the exception's type chooses the new message; the original message and cause are not
 * carried into the returned IOException. InterruptedIOException is checked first, so its
 * subclasses also get the timeout text.
 */
internal fun safeTransportFailure(
    error: IOException,
    fallback: String = "Нет ответа сервера. Проверьте интернет и повторите запрос."
): IOException = IOException(
    when (error) {
        is InterruptedIOException -> AI_REQUEST_TIMEOUT_MESSAGE
        is UnknownHostException -> "Не удалось найти сервер ИИ. Проверьте интернет или VPN."
        is SSLException -> "Не удалось установить защищённое соединение с сервером ИИ. Проверьте интернет или VPN."
        is ConnectException -> "Не удалось подключиться к серверу ИИ. Проверьте интернет или VPN."
        else -> fallback
    }
)

/**
 * The error code is read only from a string "code" field of a JSON object body; an unparsable or
 * differently shaped body gives null, and the decision then falls back to the HTTP status. The
 * branches are tried in order. Status 429 with code "DAILY_LIMIT" gets the daily-limit message,
 * not the generic 429 one. Status 403 with code "PROMO_INVALID" throws AiAccessRequiredException,
 * because the 403 check comes before the promo code checks.
 */
fun checkAiStatus(reply: HttpReply) {
    if (reply.status in 200..299) return
    val errorCode = try {
        Json.parseToJsonElement(reply.body).jsonObject["code"]?.jsonPrimitive?.takeIf { it.isString }?.content
    } catch (e: Exception) {
        null
    }
    when {
        errorCode == "DEVICE_UNAUTHORIZED" || reply.status == 401 -> throw AiDeviceUnauthorizedException()
        errorCode == "ACCESS_REQUIRED" || reply.status == 403 -> throw AiAccessRequiredException()
        errorCode == "SERVER_CAPACITY" -> throw AiServiceException("Сервер ИИ сейчас занят. Попробуйте позже.")
        errorCode == "REGISTER_RATE_LIMIT" ->
            throw AiServiceException("Подключение ИИ временно ограничено. Попробуйте позже.")
        errorCode == "DAILY_LIMIT" -> throw AiServiceException("Дневной лимит ИИ исчерпан. Доступ восстановится завтра.")
        errorCode == "GLOBAL_DAILY_LIMIT" -> throw AiServiceException("Дневной лимит ИИ исчерпан. Доступ восстановится завтра.")
        errorCode == "CONCURRENT_LIMIT" -> throw AiServiceException("Дождитесь завершения текущего запроса и повторите.")
        errorCode == "PROMO_RATE_LIMIT" ->
            throw AiServiceException("Слишком много попыток ввода промокода. Попробуйте позже.")
        errorCode == "PROMO_INVALID" ->
            throw AiServiceException("Промокод недействителен или больше не доступен. Проверьте его или попросите новый.")
        reply.status == 400 ->
            throw AiServiceException("Сервер не принял запрос. Проверьте фото и пояснение или обновите приложение.")
        reply.status == 404 -> throw AiServiceException("Сервис ИИ временно недоступен. Повторите позже.")
        reply.status == 410 -> throw AiServiceException("Сервис ИИ временно недоступен. Повторите позже.")
        reply.status == 413 -> throw AiServiceException("Фото слишком большое. Выберите другой снимок.")
        reply.status == 422 ->
            throw AiServiceException("Сервер не принял запрос. Проверьте фото и пояснение или обновите приложение.")
        reply.status == 408 ->
            throw AiServiceException("Сервер ИИ не успел ответить. Повторите запрос вручную.")
        reply.status == 429 -> throw AiServiceException("Запросы временно ограничены. Попробуйте позже.")
        reply.status == 504 ->
            throw AiServiceException("Сервер ИИ не успел ответить. Повторите запрос вручную.")
        else -> throw AiServiceException("Сервер ИИ временно недоступен. Повторите позже.")
    }
}
