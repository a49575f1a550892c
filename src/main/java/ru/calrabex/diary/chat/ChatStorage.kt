/*
 * Keeps the chat history and its attached photos as encrypted files in the app's no-backup
 * directory, and caches the history in memory after the first load or save. Every public method
 * runs under ownership.lock, so storages that share one ChatOwnership are serialized; the lock is
 * reentrant, which lets putPhoto, save and discardPhoto call load while holding it. A photo is
 * stored first through putPhoto and then referenced by a message's photoId in save, which refuses
 * ids whose file is missing; load and save both delete photo files the history no longer
 * references.
 */
package ru.calrabex.diary.chat

import android.content.Context
import android.util.AtomicFile
import java.io.File
import java.util.UUID
import kotlinx.serialization.decodeFromString
import kotlinx.serialization.encodeToString
import ru.calrabex.diary.ai.validModelId

class ChatStorage(
    context: Context,
    private val suppliedCipher: (() -> ChatCipher?)? = null,
    private val ownership: ChatOwnership = ChatOwnership(),
) : ChatRepository {
    private val root = File(context.noBackupFilesDir, "chat")
    private val history = AtomicFile(File(root, "history.bin"))
    private val keyring = ChatKeyring(root)
    /**
     * Null until the first successful load or save; reset sets it to an empty list, not null.
     */
    private var cached: List<ChatMessage>? = null

    /**
     * A supplied cipher takes precedence; if its lambda returns null, the keyring is used, with
     * create true only on write paths.
     */
    private fun cipher(create: Boolean) = suppliedCipher?.invoke() ?: keyring.cipher(create)

    override fun load(): List<ChatMessage> = synchronized(ownership.lock) {
        cached?.let { return it }
        return try {
            val loaded = if (history.atomicExists()) {
                val raw = String(cipher(false).decrypt("history", history.read(MAX_HISTORY_BYTES)))
                chatJson.decodeFromString<List<ChatMessage>>(raw).also(::validate)
            } else emptyList()
            val referenced = loaded.mapNotNull { it.photoId }.toSet()
            // Decrypting each referenced photo checks that it is present and within size bounds;
            // any failure ends in CHAT_BROKEN.
            referenced.forEach(::photoBytes)
            // Photo files that no message refers to are removed, including leftovers from
            // interrupted writes.
            photoFiles().filterNot { it.nameWithoutExtension in referenced }.forEach { AtomicFile(it).delete() }
            loaded.also { cached = it }
        } catch (e: Exception) {
            throw IllegalStateException(CHAT_BROKEN)
        }
    }

    override fun save(value: List<ChatMessage>): List<ChatMessage> = synchronized(ownership.lock) {
        // Loading first makes a broken store throw before anything is overwritten, and supplies
        // the old photo set for cleanup afterwards.
        val previous = cached ?: load()
        val next = value.takeLast(MAX_MESSAGES).toMutableList()
        // The kept history must start with a user message: with 205 messages the last 200 are
        // kept, and if the first of those is an assistant reply it is dropped as well.
        while (next.firstOrNull()?.role == ChatRole.ASSISTANT) next.removeAt(0)
        // Oldest messages are dropped, each time realigning to a user message, until at most
        // MAX_PHOTOS distinct photos remain.
        while (next.mapNotNull { it.photoId }.distinct().size > MAX_PHOTOS) {
            next.removeAt(0)
            while (next.firstOrNull()?.role == ChatRole.ASSISTANT) next.removeAt(0)
        }
        validate(next)
        val nextPhotos = next.mapNotNull { it.photoId }.toSet()
        // Each photo must already have been stored through putPhoto.
        nextPhotos.forEach { require(photoFile(it).exists()) }
        root.mkdirs()
        history.write(cipher(true).encrypt("history", chatJson.encodeToString(next.toList()).toByteArray()))
        cached = next.toList()
        // Old photos are deleted only after the new history is written, so a failed write leaves
        // the previous history's photos in place.
        previous.mapNotNull { it.photoId }.toSet().minus(nextPhotos).forEach { AtomicFile(photoFile(it)).delete() }
        cached!!
    }

    override fun reset() = synchronized(ownership.lock) {
        history.delete()
        // atomicExists also sees a .bak copy, so this check fails if any copy of the history
        // survives.
        check(!history.atomicExists())
        cached = emptyList()
        photoFiles().forEach { AtomicFile(it).delete() }
        check(photoFiles().isEmpty())
        // The keyring is cleared only when this storage is using it rather than a supplied cipher.
        if (suppliedCipher == null) keyring.reset()
    }

    override fun photoBytes(id: String): ByteArray = synchronized(ownership.lock) {
        val photo = photoFile(id)
        cipher(false).decrypt("photo:$id", AtomicFile(photo).read(PHOTO_CIPHERTEXT_BYTES)).also {
            // Because until excludes PHOTO_MAX_BYTES itself, the largest accepted photo is one
            // byte smaller than that constant.
            require(it.size in PHOTO_MIN_BYTES until PHOTO_MAX_BYTES)
        }
    }

    fun putPhoto(bytes: ByteArray): String = synchronized(ownership.lock) {
        // Loading first makes a broken chat throw before a new photo is added.
        load()
        require(bytes.size in PHOTO_MIN_BYTES until PHOTO_MAX_BYTES)
        val current = photoFiles()
        // The count and the size cover every photo file on disk, whether referenced or not,
        // together with its .new and .bak copies.
        require(
            current.size < MAX_PHOTOS && current.sumOf { atomicBytesOnDisk(it) } + bytes.size + PHOTO_OVERHEAD <=
                MAX_PHOTO_STORAGE_BYTES,
        ) { "В чате слишком много снимков. Очистите чат или удалите черновик." }
        val id = UUID.randomUUID().toString()
        root.mkdirs()
        AtomicFile(photoFile(id)).write(cipher(true).encrypt("photo:$id", bytes))
        id
    }

    fun discardPhoto(id: String) = synchronized(ownership.lock) {
        val photo = photoFile(id)
        // A photo that saved history still references is kept.
        if (load().none { it.photoId == id }) AtomicFile(photo).delete()
    }

    private fun validate(messages: List<ChatMessage>) {
        require(messages.size <= MAX_MESSAGES && messages.map { it.id }.distinct().size == messages.size)
        require(messages.mapNotNull { it.photoId }.distinct().size <= MAX_PHOTOS)
        messages.forEach {
            require(it.id.length in 1..100 && it.text.isNotBlank() &&
                it.text.length <= if (it.role == ChatRole.USER) USER_TEXT_LIMIT else ASSISTANT_TEXT_LIMIT)
            // Only user messages may carry a photo, and messages of any other role must also be
            // COMPLETE.
            require(it.role == ChatRole.USER || it.photoId == null && it.status == ChatStatus.COMPLETE)
            require(it.model == null || validModelId(it.model))
            // Calling photoFile rejects any photoId that is not in lowercase UUID form.
            it.photoId?.let(::photoFile)
        }
    }

    private fun photoFile(id: String): File {
        // The id must have the lowercase UUID form that putPhoto generates, so it cannot add path
        // separators to the file name.
        require(id.matches(Regex("[a-f0-9]{8}-[a-f0-9]{4}-[a-f0-9]{4}-[a-f0-9]{4}-[a-f0-9]{12}")))
        return File(root, "$id.bin")
    }

    // Maps every photo file, including AtomicFile's .new/.bak leftovers, to its base file.
    private fun photoFiles(): List<File> =
        (root.listFiles().orEmpty()).mapNotNull {
            Regex("([a-f0-9]{8}-[a-f0-9]{4}-[a-f0-9]{4}-[a-f0-9]{4}-[a-f0-9]{12})\\.bin(?:\\.(?:new|bak))?").matchEntire(it.name)
                ?.groupValues?.get(1)?.let { id -> File(root, "$id.bin") }
        }.distinctBy { it.name }

    private fun atomicBytesOnDisk(base: File): Long =
        listOf(base, File(base.path + ".new"), File(base.path + ".bak")).sumOf { it.length() }

    private fun AtomicFile.read(max: Int): ByteArray = openRead().use { stream ->
        require(stream.channel.size() <= max)
        stream.readBytes()
    }

    // An interrupted write may leave only the backup copy behind.
    private fun AtomicFile.atomicExists(): Boolean =
        baseFile.exists() || File(baseFile.path + ".bak").exists()

    private fun AtomicFile.write(bytes: ByteArray) {
        val stream = startWrite()
        try {
            stream.write(bytes)
            finishWrite(stream)
        } catch (e: Exception) {
            // failWrite discards the partial write, so the previous file stays current.
            failWrite(stream)
            throw e
        }
    }

    private companion object {
        const val MAX_MESSAGES = 200
        const val MAX_PHOTOS = 40
        const val MAX_HISTORY_BYTES = 8388608
        const val PHOTO_MIN_BYTES = 4
        const val PHOTO_MAX_BYTES = 5242881
        const val PHOTO_CIPHERTEXT_BYTES = 5242909
        // Extra bytes the cipher adds to each encrypted photo.
        const val PHOTO_OVERHEAD = 29
        const val MAX_PHOTO_STORAGE_BYTES = 209716360L
        const val USER_TEXT_LIMIT = 4000
        const val ASSISTANT_TEXT_LIMIT = 8000
        const val CHAT_BROKEN = "Защищённая переписка недоступна. Требуется явная очистка чата."
    }
}
