/*
 * Encrypts and decrypts chat data with AES-GCM and binds each message to a purpose string through
 * the associated data, so decrypting with another purpose fails the tag check. The output is a
 * version byte 1, then the IV, then the ciphertext with its 128-bit tag; decrypt reads the IV as
 * bytes 1 to 12.
 */
package ru.calrabex.diary.chat

import javax.crypto.Cipher
import javax.crypto.SecretKey
import javax.crypto.spec.GCMParameterSpec

class ChatCipher(private val key: SecretKey) {
    fun encrypt(purpose: String, bytes: ByteArray): ByteArray {
        val cipher = Cipher.getInstance("AES/GCM/NoPadding")
        cipher.init(Cipher.ENCRYPT_MODE, key)
        cipher.updateAAD(aad(purpose))
        return byteArrayOf(1) + cipher.iv + cipher.doFinal(bytes)
    }

    fun decrypt(purpose: String, bytes: ByteArray): ByteArray {
        // 29 is 1 version byte, 12 IV bytes and a 16-byte tag.
        require(bytes.size >= 29 && bytes[0] == 1.toByte())
        val cipher = Cipher.getInstance("AES/GCM/NoPadding")
        cipher.init(Cipher.DECRYPT_MODE, key, GCMParameterSpec(128, bytes.copyOfRange(1, 13)))
        cipher.updateAAD(aad(purpose))
        return cipher.doFinal(bytes.copyOfRange(13, bytes.size))
    }

    private fun aad(purpose: String) = "calrabex-chat-v1:$purpose".toByteArray(Charsets.UTF_8)
}
