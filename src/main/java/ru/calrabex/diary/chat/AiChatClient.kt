/*
 * Sends a chat request to the shared AI server and returns the reply only after checking it
 * against the request. Access settings and the device token are checked before any network call.
 * The reply is then inspected as a raw JSON tree, decoded and compared field by field, and each
 * failure is turned into one of a few exception kinds.
 */
package ru.calrabex.diary.chat

import java.time.Instant
import java.util.concurrent.CancellationException

import kotlinx.coroutines.TimeoutCancellationException
import kotlinx.coroutines.withTimeout
import kotlinx.serialization.json.jsonObject

import ru.calrabex.diary.ai.AiAccess
import ru.calrabex.diary.ai.AiAccessRequiredException
import ru.calrabex.diary.ai.AiDeviceUnauthorizedException
import ru.calrabex.diary.ai.AiMode
import ru.calrabex.diary.ai.AiServiceException
import ru.calrabex.diary.ai.HttpsJsonTransport
import ru.calrabex.diary.ai.JsonTransport
import ru.calrabex.diary.ai.PairingCode
import ru.calrabex.diary.ai.checkAiStatus

/** Клиент `POST /v1/chat`. Принимает ответ только при совпадении requestId, model и photoSha256 с запросом. */
class AiChatClient(
    private val transport: JsonTransport = HttpsJsonTransport(),
    private val prompt: String,
    private val budgetMillis: Long = 45_000L,
    private val onAccessRejected: (Exception) -> Unit = {},
) : ChatGateway {

    override suspend fun chat(access: AiAccess, request: ChatRequest): ChatResponse = try {
        // The timeout covers validation, the network call and all checks. Its
        // TimeoutCancellationException is a CancellationException, so the handler below rethrows
        // it and the outer catch turns it into the timeout message.
        withTimeout(budgetMillis) {
            runCatching {
                validateChatRequest(request)
                val modelId = access.modelId ?: error("connection")
                require(modelId == request.modelId && prompt.isNotBlank())
                val shared = access.shared
                if (access.mode != AiMode.SHARED || shared == null) throw AiAccessRequiredException()
                // The token must be exactly 43 characters of letters, digits, underscore or
                // hyphen; anything else counts as an unauthorized device.
                val token = shared.deviceToken.takeIf { it.matches(Regex("[A-Za-z0-9_-]{43}")) }
                    ?: throw AiDeviceUnauthorizedException()
                val endpoint = PairingCode.endpoint(shared.serverUrl, "v1/chat")
                val body = chatJson.encodeToString(request)
                val reply = transport.post(endpoint, body, token)
                checkAiStatus(reply)
                val payload = chatJson.parseToJsonElement(reply.body)
                // Checked on the raw tree before decoding, so any string or key that echoes the
                // device token rejects the reply.
                require(!payload.reflectsSecret(token))
                val responseKeys = payload.jsonObject.keys
                // The key set must match exactly, so a missing or extra field fails here.
                require(responseKeys == setOf("requestId", "text", "model", "respondedAt", "photoSha256"))
                val response = chatJson.decodeFromString<ChatResponse>(reply.body)
                require(response.requestId == request.requestId)
                require(response.model == modelId)
                // A request without a photo needs a null photoSha256 in the reply.
                require(response.photoSha256 == request.photo?.sha256)
                require(response.text.isNotBlank() && response.text.length <= 8_000)
                require(response.respondedAt.matches(Regex("\\d{4}-\\d{2}-\\d{2}T\\d{2}:\\d{2}:\\d{2}(\\.\\d+)?Z")))
                // Parsing rejects values the regex lets through, such as month 13.
                Instant.parse(response.respondedAt)
                response
            }.getOrElse { cause ->
                if (cause !is Exception || cause is CancellationException || cause is AiServiceException) throw cause
                if (cause is AiAccessRequiredException || cause is AiDeviceUnauthorizedException) {
                    onAccessRejected(cause)
                    throw cause
                }
                // Everything else, including failed require checks and transport errors, becomes
                // one generic retry message.
                throw IllegalArgumentException(
                    "Не удалось получить проверенный ответ ИИ. Проверьте подключение и повторите вручную.",
                )
            }
        }
    } catch (e: TimeoutCancellationException) {
        throw IllegalArgumentException("ИИ не успел ответить. Повторите запрос вручную.")
    }
}
