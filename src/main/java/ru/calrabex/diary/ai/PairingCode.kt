package ru.calrabex.diary.ai

/** Server addresses used for pairing and requests. */
object PairingCode {
    /** A typed server address: trimmed, https only, without the trailing slash. */
    fun server(url: String): String = url.trim().trimEnd('/').also {
        require(Regex("https://[A-Za-z0-9.-]+(:\\d+)?(/[A-Za-z0-9._~/-]*)?").matches(it)) { "Неверный адрес сервера" }
    }

    fun endpoint(base: String, path: String): String = base.trimEnd('/') + "/" + path
}
