/*
 * Sends JSON bodies; get throws IllegalStateException unless an implementation overrides it.
 */
package ru.calrabex.diary.ai

interface JsonTransport {
    suspend fun post(endpoint: String, body: String, deviceToken: String?): HttpReply

    suspend fun get(url: String, token: String?): HttpReply =
        error("Каталог недоступен")
}
