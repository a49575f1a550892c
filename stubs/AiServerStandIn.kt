// Stand-in for the managed AI server, which cannot be had here: a small JDK HttpServer on the
// loopback address that speaks the app's protocol (POST v1/devices/register, GET v1/access,
// POST v1/access/redeem, POST v1/food/analyze, POST v1/chat; errors as {"code": ...}).
// Every device starts inactive and no promo code is accepted; only a test's own activate() opens
// access. Answers are computed from each request. Point the app at it with the system property
// ru.calrabex.diary.ai.server set to [AiServerStandIn.url].
package ru.calrabex.diary.stubs

import com.sun.net.httpserver.HttpExchange
import com.sun.net.httpserver.HttpServer
import java.net.InetAddress
import java.net.InetSocketAddress
import java.security.MessageDigest
import java.time.Instant
import java.time.LocalDate
import java.time.ZoneOffset
import java.time.temporal.ChronoUnit
import java.util.Base64
import kotlinx.serialization.json.Json
import kotlinx.serialization.json.JsonObject
import kotlinx.serialization.json.JsonPrimitive
import kotlinx.serialization.json.buildJsonObject
import kotlinx.serialization.json.contentOrNull
import kotlinx.serialization.json.int
import kotlinx.serialization.json.jsonArray
import kotlinx.serialization.json.jsonObject
import kotlinx.serialization.json.jsonPrimitive
import kotlinx.serialization.json.put
import kotlinx.serialization.json.putJsonArray
import kotlinx.serialization.json.putJsonObject

class AiServerStandIn : AutoCloseable {
    private class Device(val id: String) {
        var status = "inactive"
        var modelId: String? = null
        var dailyLimit = 0
        var used = 0
        var day: LocalDate = LocalDate.now(ZoneOffset.UTC)
        var expiresAt: Instant? = null
    }

    private class Refusal(val status: Int, val code: String? = null) : Exception()

    private val devices = HashMap<String, Device>()
    private val server = HttpServer.create(InetSocketAddress(InetAddress.getLoopbackAddress(), 0), 0)
    val url = "http://localhost:${server.address.port}/ai"

    init {
        server.createContext("/ai/") { handle(it) }
        server.start()
    }

    override fun close() = server.stop(0)

    @Synchronized
    fun activate(deviceId: String, modelId: String, dailyLimit: Int) = device(deviceId).let {
        it.status = "active"
        it.modelId = modelId
        it.dailyLimit = dailyLimit
        it.expiresAt = Instant.now().plus(30, ChronoUnit.DAYS).truncatedTo(ChronoUnit.SECONDS)
    }

    @Synchronized
    fun expire(deviceId: String) {
        device(deviceId).status = "expired"
    }

    private fun device(id: String) = devices.values.single { it.id == id }

    @Synchronized
    private fun handle(exchange: HttpExchange) = exchange.use {
        val (status, body) = try {
            200 to route("${it.requestMethod} ${it.requestURI.path.removePrefix("/ai/")}",
                it.requestHeaders.getFirst("Authorization")?.removePrefix("Bearer "), it.requestBody.readBytes().decodeToString())
        } catch (refusal: Refusal) {
            refusal.status to (refusal.code?.let { code -> """{"code":"$code"}""" } ?: "{}")
        } catch (malformed: Exception) {
            400 to "{}"
        }
        val bytes = body.encodeToByteArray()
        it.responseHeaders.set("Content-Type", "application/json")
        it.sendResponseHeaders(status, bytes.size.toLong())
        it.responseBody.write(bytes)
    }

    private fun route(route: String, token: String?, body: String): String = when (route) {
        "POST v1/devices/register" -> {
            val install = Json.parseToJsonElement(body).jsonObject.text("installToken")
            require(install.matches(Regex("[A-Za-z0-9_-]{43}")))
            access(devices.getOrPut(install) { Device("device-${devices.size + 1}") })
        }
        "GET v1/access" -> access(caller(token))
        "POST v1/access/redeem" -> {
            caller(token)
            require(Json.parseToJsonElement(body).jsonObject.text("code").isNotEmpty())
            throw Refusal(400, "PROMO_INVALID")
        }
        "POST v1/food/analyze" -> analyze(granted(token), Json.parseToJsonElement(body).jsonObject)
        "POST v1/chat" -> chat(granted(token), Json.parseToJsonElement(body).jsonObject)
        else -> throw Refusal(404)
    }

    private fun caller(token: String?) = devices[token] ?: throw Refusal(401, "DEVICE_UNAUTHORIZED")

    private fun granted(token: String?) = caller(token).also {
        if (it.status != "active") throw Refusal(403, "ACCESS_REQUIRED")
        val today = LocalDate.now(ZoneOffset.UTC)
        if (it.day != today) {
            it.day = today
            it.used = 0
        }
        if (it.used >= it.dailyLimit) throw Refusal(429, "DAILY_LIMIT")
    }

    private fun access(device: Device) = buildJsonObject {
        put("deviceId", device.id)
        put("status", device.status)
        put("source", device.modelId?.let { "promo" })
        put("expiresAt", device.expiresAt?.toString())
        put("modelId", device.modelId)
        put("dailyLimit", device.dailyLimit)
        put("remainingToday", (device.dailyLimit - device.used).coerceAtLeast(0))
        put("subscriptionAvailable", false)
    }.toString()

    private fun analyze(device: Device, request: JsonObject): String {
        require(request.keys == setOf("requestId", "photo", "portionText", "modelId", "nutritionVersion",
            "allowPhotoPortionEstimate", "contextText"))
        val requestId = request.text("requestId")
        val portion = request.text("portionText")
        val context = request.text("contextText")
        val version = request.getValue("nutritionVersion").jsonPrimitive.int
        val allowEstimate = request.getValue("allowPhotoPortionEstimate").jsonPrimitive.content.toBooleanStrict()
        require(requestId.length in 1..100 && portion.length <= 1000 && context.codePointCount(0, context.length) <= 1000)
        require(version in 1..2 && request.getValue("modelId").jsonPrimitive.contentOrNull in setOf(null, device.modelId))
        val (photo, sha) = photo(request.getValue("photo").jsonObject, "mimeType")
        // Grams are the numbers in the portion text; without any, a blank portion may be guessed from the photo.
        val stated = Regex("\\d+(?:[.,]\\d+)?").findAll(portion).sumOf { it.value.replace(',', '.').toDouble() }
        val guessed = portion.isBlank() && allowEstimate && version == 2
        val grams = if (stated > 0) stated else if (guessed) 100.0 + photo.size % 300 else 0.0
        val foods = Regex("\\p{L}{3,}").findAll(portion).map { it.value }.distinct().take(20).toList()
        device.used++
        return buildJsonObject {
            put("requestId", requestId)
            put("photoSha256", sha)
            put("description", ("Блюдо на фото ${photo.size} байт" + (if (portion.isBlank()) "" else ", порция «$portion»") +
                (if (context.isBlank()) "" else ", пояснение «$context»")).take(2000))
            putJsonArray("foods") { (foods.ifEmpty { listOf("блюдо") }).forEach { add(JsonPrimitive(it)) } }
            putJsonArray("clarifications") { if (grams == 0.0) add(JsonPrimitive("Укажите вес порции в граммах")) }
            if (grams == 0.0) put("nutrition", null as String?) else putJsonObject("nutrition") {
                fun range(name: String, low: Double, high: Double) {
                    put("${name}Min", Math.round(grams * low * 10) / 10.0)
                    put("${name}Max", Math.round(grams * high * 10) / 10.0)
                }
                range("caloriesKcal", 1.2, 1.6)
                range("carbsGrams", 0.15, 0.25)
                put("approximate", true)
                if (version == 2) {
                    range("proteinGrams", 0.05, 0.1)
                    range("fatGrams", 0.03, 0.08)
                    put("portionBasis", if (stated > 0) "USER" else "PHOTO_ESTIMATE")
                    put("estimatedPortionText", if (stated > 0) null else "около ${grams.toInt()} г")
                }
            }
            put("model", device.modelId)
            put("analyzedAt", Instant.now().truncatedTo(ChronoUnit.SECONDS).toString())
        }.toString()
    }

    private fun chat(device: Device, request: JsonObject): String {
        require(request.keys == setOf("requestId", "modelId", "messages", "photo"))
        val requestId = request.text("requestId")
        require(requestId.length in 1..100 && request.text("modelId") == device.modelId)
        val messages = request.getValue("messages").jsonArray.map { it.jsonObject }
        require(messages.size in 1..20 && messages.size % 2 == 1 && messages.sumOf { it.text("text").length } <= 40_000)
        messages.forEachIndexed { index, turn ->
            require(turn.keys == setOf("role", "text") && turn.text("role") == if (index % 2 == 0) "user" else "assistant")
            require(turn.text("text").isNotBlank() && turn.text("text").length <= if (index % 2 == 0) 4_000 else 8_000)
        }
        val photo = (request["photo"] as? JsonObject)?.let { photo(it, "mediaType") }
        device.used++
        return buildJsonObject {
            put("requestId", requestId)
            put("text", "Вы написали: «${messages.last().text("text").take(1000)}». " +
                (photo?.let { "Фото получено, ${it.first.size} байт. " } ?: "") + "Реплик в беседе: ${messages.size}.")
            put("model", device.modelId)
            put("respondedAt", Instant.now().truncatedTo(ChronoUnit.SECONDS).toString())
            put("photoSha256", photo?.second)
        }.toString()
    }

    /** A canonical Base64 JPEG of at most 5 MiB whose sha256 matches; returns its bytes and hash. */
    private fun photo(photo: JsonObject, typeKey: String): Pair<ByteArray, String> {
        require(photo.keys == setOf(typeKey, "base64", "sha256") && photo.text(typeKey) == "image/jpeg")
        val bytes = Base64.getDecoder().decode(photo.text("base64"))
        if (bytes.size > 5_242_880) throw Refusal(413)
        require(bytes.size >= 4 && Base64.getEncoder().encodeToString(bytes) == photo.text("base64"))
        require(bytes[0] == 0xFF.toByte() && bytes[1] == 0xD8.toByte() && bytes[bytes.size - 2] == 0xFF.toByte() && bytes.last() == 0xD9.toByte())
        val sha = MessageDigest.getInstance("SHA-256").digest(bytes).joinToString("") { "%02x".format(it) }
        require(photo.text("sha256") == sha)
        return bytes to sha
    }

    private fun JsonObject.text(key: String) = getValue(key).jsonPrimitive.also { require(it.isString) }.content
}
