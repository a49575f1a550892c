package ru.calrabex.diary.ai

import android.content.Context
import java.io.File
import java.security.SecureRandom
import javax.crypto.Cipher
import javax.crypto.spec.GCMParameterSpec
import javax.crypto.spec.SecretKeySpec

/**
 * One device connection in an AES-GCM encrypted file in the app's no-backup folder. The random key
 * is kept in a file beside it; purpose is bound in as associated data. Layout: 12-byte IV, then the
 * ciphertext with its 16-byte tag. An unreadable file makes load throw.
 */
class DeviceConnectionStore(context: Context, fileName: String, private val purpose: String) : ManagedCredentialStore {
    constructor(context: Context) : this(context, "ai-connection.bin", "calrabex-device-connection-v1")

    private val file = File(context.noBackupFilesDir, fileName)
    private val keyFile = File(context.noBackupFilesDir, "$fileName.key")

    @Synchronized
    override fun load(): DeviceConnection? {
        if (!file.exists()) return null
        val bytes = file.readBytes()
        val plain = cipher(Cipher.DECRYPT_MODE, GCMParameterSpec(128, bytes, 0, 12)).doFinal(bytes, 12, bytes.size - 12)
        return aiJson.decodeFromString<DeviceConnection>(plain.decodeToString())
    }

    @Synchronized
    override fun save(connection: DeviceConnection) {
        val cipher = cipher(Cipher.ENCRYPT_MODE, null)
        file.writeBytes(cipher.iv + cipher.doFinal(aiJson.encodeToString(connection).encodeToByteArray()))
    }

    @Synchronized
    override fun clear() {
        file.delete()
        keyFile.delete()
    }

    private fun cipher(mode: Int, spec: GCMParameterSpec?): Cipher = Cipher.getInstance("AES/GCM/NoPadding").apply {
        if (!keyFile.exists()) keyFile.writeBytes(ByteArray(32).also { SecureRandom().nextBytes(it) })
        init(mode, SecretKeySpec(keyFile.readBytes(), "AES"), spec)
        updateAAD(purpose.encodeToByteArray())
    }
}
