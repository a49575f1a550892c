package ru.calrabex.diary.chat

import java.io.File
import java.security.SecureRandom
import javax.crypto.spec.SecretKeySpec

/**
 * The chat's random 256-bit AES key, kept in a file in the chat folder (no-backup storage). Without
 * the key the stored history and photos cannot be read.
 */
class ChatKeyring(private val root: File) {
    private val file = File(root, "chat.key")

    /** Reads the key; only with [create] is a missing key made. */
    @Synchronized
    fun cipher(create: Boolean): ChatCipher {
        if (!file.exists()) {
            check(create) { "Нет ключа переписки" }
            root.mkdirs()
            file.writeBytes(ByteArray(32).also { SecureRandom().nextBytes(it) })
        }
        return ChatCipher(SecretKeySpec(file.readBytes().also { require(it.size == 32) }, "AES"))
    }

    @Synchronized
    fun reset() {
        file.delete()
        check(!file.exists())
    }
}
