/*
 * Builds and checks the turn lists used for chat replies. chatContext trims stored history to
 * limits that validateChatRequest later enforces, and chatSha256 gives the lowercase hex digest
 * that a photo's declared hash must match.
 */
package ru.calrabex.diary.chat

import java.security.MessageDigest
import java.util.Base64
import kotlinx.serialization.json.Json
import ru.calrabex.diary.ai.validModelId

val chatJson = Json { encodeDefaults = true; explicitNulls = true; ignoreUnknownKeys = false }

fun chatContext(messages: List<ChatMessage>, text: String): List<ChatTurn> {
    require(text.isNotBlank() && text.length <= 4_000)
    // Only adjacent USER-then-ASSISTANT pairs with both COMPLETE count, so an unanswered or
    // unfinished message drops out with its partner.
    val exchanges = messages.zipWithNext()
        .filter { (u, a) -> u.role == ChatRole.USER && a.role == ChatRole.ASSISTANT && u.status == ChatStatus.COMPLETE && a.status == ChatStatus.COMPLETE }
        .map { (u, a) -> listOf(ChatTurn("user", u.text), ChatTurn("assistant", a.text)) }
    var chars = text.length
    val kept = ArrayList<List<ChatTurn>>()
    // Keep the newest complete exchanges that fit the turn and character limits
    for (exchange in exchanges.asReversed()) {
        val add = exchange.sumOf { it.text.length }
        // With 9 exchanges kept, 9*2+3=21 exceeds 20 and stops the loop, so at most 18 history
        // turns plus the new text give 19, an odd count within validation's 1..20.
        if ((kept.size * 2 + 3) > 20 || chars + add > 40_000) break
        chars += add
        kept.add(0, exchange)
    }
    return kept.flatten() + ChatTurn("user", text)
}

fun validateChatRequest(request: ChatRequest) {
    require(request.requestId.length in 1..100 && validModelId(request.modelId))
    // An odd count follows from alternating turns that begin and end with the user.
    require(request.messages.size in 1..20 && request.messages.size % 2 == 1 && request.messages.sumOf { it.text.length } <= 40_000)
    request.messages.forEachIndexed { index, turn ->
        require(turn.role == if (index % 2 == 0) "user" else "assistant")
        require(turn.text.isNotBlank() && turn.text.length <= if (turn.role == "user") 4_000 else 8_000)
    }
    request.photo?.let { photo ->
        require(photo.mediaType == "image/jpeg" && photo.sha256.matches(Regex("[a-f0-9]{64}")) && photo.base64.length <= 6_990_508)
        val bytes = Base64.getDecoder().decode(photo.base64)
        // Re-encoding must reproduce the input exactly, rejecting any other spelling of the same
        // bytes; the upper bound is 5 MiB.
        require(bytes.size in 4..5_242_880 && Base64.getEncoder().encodeToString(bytes) == photo.base64)
        // JPEG start-of-image and end-of-image markers
        require(bytes[0] == 0xFF.toByte() && bytes[1] == 0xD8.toByte() && bytes[bytes.lastIndex - 1] == 0xFF.toByte() && bytes.last() == 0xD9.toByte())
        require(chatSha256(bytes) == photo.sha256)
    }
}

fun chatSha256(bytes: ByteArray): String =
    MessageDigest.getInstance("SHA-256").digest(bytes).joinToString("") { "%02x".format(it) }
