/*
 * Walks a JSON tree and reports whether any string value or object key contains the secret;
 * numbers, booleans and null never match.
 */
package ru.calrabex.diary.chat

import kotlinx.serialization.json.JsonArray
import kotlinx.serialization.json.JsonElement
import kotlinx.serialization.json.JsonObject
import kotlinx.serialization.json.JsonPrimitive

internal fun JsonElement.reflectsSecret(secret: String): Boolean = when (this) {
    is JsonPrimitive -> isString && content.contains(secret)
    is JsonArray -> any { it.reflectsSecret(secret) }
    is JsonObject -> any { (key, value) ->
        key.contains(secret) || value.reflectsSecret(secret)
    }
}
