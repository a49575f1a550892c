package ru.calrabex.diary.ai

import kotlinx.coroutines.withTimeoutOrNull
import kotlinx.serialization.json.Json
import kotlinx.serialization.json.jsonObject
import kotlinx.serialization.json.jsonPrimitive
import java.io.IOException
import java.io.InterruptedIOException
import java.net.ConnectException
import java.net.UnknownHostException
import javax.net.ssl.SSLException

private const val AI_REQUEST_TIMEOUT_MESSAGE = "Сервер ИИ не успел ответить. Повторите запрос вручную."
private const val AI_REQUEST_BUDGET_MS = 45_000L

/**
 * A timeout becomes an IOException, so callers handle it like any other transport failure.
 */
internal suspend fun <T> withinAiRequestBudget(block: suspend () -> T): T =
    withTimeoutOrNull(AI_REQUEST_BUDGET_MS) { block() }
        ?: throw IOException(AI_REQUEST_TIMEOUT_MESSAGE)

/**
 * Turns low-level network errors into user-facing messages. InterruptedIOException also covers
 * socket timeouts, which share the budget-timeout text.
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
 * Returns silently for any 2xx status. Otherwise it always throws.
 */
fun checkAiStatus(reply: HttpReply) {
    if (reply.status in 200..299) return
    // A body that isn't a JSON object, or a "code" that is missing or not a string, gives null, so
    // only the HTTP status decides.
    val errorCode = try {
        Json.parseToJsonElement(reply.body).jsonObject["code"]?.jsonPrimitive?.takeIf { it.isString }?.content
    } catch (e: Exception) {
        null
    }
    when {
        // Body codes are checked before plain statuses. A 400 carrying PROMO_INVALID gets the
        // promo message, not the generic one.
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
        // Reached only when the body has no recognised code.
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
