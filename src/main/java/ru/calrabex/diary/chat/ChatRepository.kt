/*
 * Declares the storage contract for chat history and photos: loading messages, saving a list and
 * getting a list back, reading photo bytes by id, and resetting.
 */
package ru.calrabex.diary.chat

import java.io.IOException
import java.security.InvalidKeyException
import java.security.KeyStoreException
import java.security.NoSuchAlgorithmException
import java.security.cert.CertificateException
import javax.crypto.BadPaddingException
import javax.crypto.IllegalBlockSizeException
import javax.crypto.NoSuchPaddingException

interface ChatRepository {
    fun load(): List<ChatMessage>
    /**
     * The Throws annotation exposes these I/O and cipher failures to Java callers as checked
     * exceptions.
     */
    @Throws(IOException::class, InvalidKeyException::class, NoSuchAlgorithmException::class, BadPaddingException::class, IllegalBlockSizeException::class, NoSuchPaddingException::class)
    fun save(value: List<ChatMessage>): List<ChatMessage>
    fun photoBytes(id: String): ByteArray
    /**
     * reset also declares key store and certificate failures.
     */
    @Throws(IOException::class, KeyStoreException::class, NoSuchAlgorithmException::class, CertificateException::class)
    fun reset()
}
