package ru.calrabex.diary.ai

internal interface JsonTransport {
    suspend fun post(url: String, body: String, token: String?): HttpReply

    /**
     * Default throws IllegalStateException, so only transports that support catalogs need to
     * override it.
     */
    suspend fun get(url: String, token: String?): HttpReply =
        error("Каталог недоступен")
}
