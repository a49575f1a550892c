/*
 * Moves the whole diary in and out of a zip archive that holds a manifest.json with the serialized
 * snapshot plus one photos/<id>.img entry per photo. Export reads the repository snapshot and
 * rewrites photo paths into the archive layout. It validates the result, then streams the manifest
 * and each photo while enforcing size limits and SHA-256 hashes. Preview and restore both call
 * stage, which unpacks an archive into a fresh photos/g-<uuid> directory under the files dir and
 * validates it. Preview then discards that directory, while restore keeps it as live photo storage
 * once commit has swapped in the incoming snapshot.
 */
package ru.calrabex.diary.backup

import android.content.Context
import java.io.ByteArrayOutputStream
import java.io.File
import java.io.InputStream
import java.io.OutputStream
import java.security.MessageDigest
import java.util.UUID
import java.util.concurrent.CancellationException
import java.util.zip.ZipEntry
import java.util.zip.ZipInputStream
import java.util.zip.ZipOutputStream
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.NonCancellable
import kotlinx.coroutines.currentCoroutineContext
import kotlinx.coroutines.ensureActive
import kotlinx.coroutines.withContext
import kotlinx.serialization.json.jsonObject
import ru.calrabex.diary.data.RoomDiaryRepository
import ru.calrabex.diary.domain.DiaryRepository
import ru.calrabex.diary.domain.DiarySnapshot
import ru.calrabex.diary.domain.EntryPayload
import ru.calrabex.diary.domain.PhotoRef
import ru.calrabex.diary.domain.RecordValidation
import ru.calrabex.diary.domain.diaryJson
import ru.calrabex.diary.domain.requireValidDailyChecklist
import ru.calrabex.diary.domain.requireValidSavedMeal
import ru.calrabex.diary.goals.validateNutritionGoalRevision
import ru.calrabex.diary.media.PhotoStore

/**
 * The default commit only works when the repository is a RoomDiaryRepository; otherwise its
 * require fails at restore time. Restore passes clearAiConnection as its second argument.
 */
class DiaryBackup(
    private val context: Context,
    private val repository: DiaryRepository,
    private val photos: PhotoStore,
    private val clearAiConnection: () -> Unit,
    private val limits: BackupLimits = BackupLimits(),
    private val commit: suspend (DiarySnapshot, () -> Unit) -> Unit = { snapshot, preserve ->
        require(repository is RoomDiaryRepository) { "Нужно транзакционное хранилище дневника" }
        repository.replaceAndRun(snapshot, preserve)
    },
) {
    suspend fun export(output: OutputStream) = withContext(Dispatchers.IO) {
        val snapshot = repository.snapshot()
        // Live photo paths differ from the archive layout, so each is rewritten to
        // photos/<id>.img, the only form validate accepts.
        val relocated = snapshot.copy(photos = snapshot.photos.map { it.copy(relativePath = archivePath(it.id)) })
        val manifest = BackupManifest(schemaVersion = relocated.schemaVersion, snapshot = relocated)
        // Validation uses the stored schema version, so a snapshot breaking the version gates or
        // cross-reference rules is never written.
        validate(manifest)

        // The archive is always written in schema version 4
        val archiveSnapshot = relocated.copy(schemaVersion = 4)
        val archiveManifest = BackupManifest(snapshot = archiveSnapshot)
        val manifestBytes = diaryJson.encodeToString(BackupManifest.serializer(), archiveManifest).toByteArray()
        // The manifest is encoded fully in memory first, so its size is checked against both the
        // manifest cap and the overall byte cap before any zip output.
        require(manifestBytes.size <= limits.manifestBytes) { "Слишком много данных для архива" }
        var totalBytes = manifestBytes.size.toLong()
        if (totalBytes > limits.bytes) throw BackupSizeLimitException(limits.bytes)
        // The manifest counts as one file, so photos may number at most limits.files minus one.
        require(manifest.snapshot.photos.size + 1 <= limits.files) { "Слишком много фотографий" }

        // Closing the ZipOutputStream also closes the caller's output stream.
        ZipOutputStream(output).use { zip ->
            zip.putNextEntry(ZipEntry("manifest.json"))
            zip.write(manifestBytes)
            zip.closeEntry()
            // Photos come from the unrelocated snapshot so their files can be opened, but entry
            // names use archivePath to match the manifest.
            snapshot.photos.forEach { photo ->
                currentCoroutineContext().ensureActive()
                zip.putNextEntry(ZipEntry(archivePath(photo.id)))
                val digest = MessageDigest.getInstance("SHA-256")
                photos.file(photo).inputStream().use { input ->
                    val buffer = ByteArray(16384)
                    while (true) {
                        currentCoroutineContext().ensureActive()
                        val read = input.read(buffer)
                        if (read < 0) break
                        // The running total spans the manifest and every photo. For example, with
                        // a 1,000 byte manifest and a 10,000 byte limit, photo data may add at
                        // most 9,000 bytes.
                        totalBytes += read
                        if (totalBytes > limits.bytes) throw BackupSizeLimitException(limits.bytes)
                        digest.update(buffer, 0, read)
                        zip.write(buffer, 0, read)
                    }
                }
                // The hash covers the bytes just written and is compared against the lowercased
                // stored value; a mismatch aborts the export with an exception.
                require(digest.hex() == photo.sha256.lowercase()) { "Фотография повреждена. Архив не создан." }
                zip.closeEntry()
            }
        }
    }

    // Stages the archive only to read counts from its validated manifest. The date range comes
    // from sorting day dates, so both ends are null when there are no days.
    suspend fun preview(input: InputStream): BackupPreview = withContext(Dispatchers.IO) {
        val staged = stage(input)
        try {
            val days = staged.manifest.snapshot.days.map { it.localDate }.sorted()
            BackupPreview(
                staged.manifest.schemaVersion,
                days.firstOrNull(),
                days.lastOrNull(),
                staged.manifest.snapshot.records.size,
                staged.manifest.snapshot.photos.size,
                staged.manifest.snapshot.dailyItems.size,
                staged.manifest.snapshot.dailyMarks.size,
                staged.manifest.snapshot.savedMeals.size,
                staged.manifest.snapshot.nutritionGoalRevisions.size,
            )
        } finally {
            // A preview never keeps staged photos, even when building the result throws.
            staged.directory.deleteRecursively()
        }
    }

    suspend fun restore(input: InputStream): Unit = withContext(Dispatchers.IO) {
        val staged = stage(input)
        var committed = false
        try {
            // This is the last point where cancellation can stop a restore. After it, the commit
            // and the cleanup that follows run under NonCancellable, so cancellation cannot fall
            // between them.
            currentCoroutineContext().ensureActive()
            withContext(NonCancellable) {
                val incoming = staged.manifest.snapshot
                // The old snapshot is read before the commit so its photo files can be deleted
                // once the new data is in place.
                val old = repository.snapshot()
                val active = incoming.copy(photos = incoming.photos.map {
                    // Incoming paths are pointed at photos/<staging dir name>/<id>.img, matching
                    // where stage wrote the files, so the staging directory becomes the live photo
                    // directory.
                    it.copy(relativePath = "photos/${staged.directory.name}/${it.id}.img")
                })
                commit(active, clearAiConnection)
                // Once this is set, the finally block keeps the staging directory because the
                // committed snapshot now points into it.
                committed = true
                // Failures deleting old photo files are ignored, since the commit has already
                // succeeded.
                old.photos.forEach { runCatching { photos.file(it).delete() } }
                runCatching {
                    // Removes empty g- directories under photos. The freshly committed directory
                    // survives unless the restored archive had no photos.
                    File(context.filesDir, "photos")
                        .listFiles()
                        ?.filter { it.isDirectory && it.name.startsWith("g-") && it.listFiles()?.isEmpty() == true }
                        ?.forEach { it.delete() }
                }
            }
        } finally {
            if (!committed) withContext(NonCancellable) { staged.directory.deleteRecursively() }
        }
    }

    private suspend fun stage(input: InputStream): Staged {
        // Each staging run gets its own random directory. mkdirs returning false, including when
        // the directory already exists, aborts before anything is read.
        val stagingRoot = File(context.filesDir, "photos/g-${UUID.randomUUID()}")
        check(stagingRoot.mkdirs()) { "Не удалось подготовить восстановление" }
        try {
            // names keeps entry names in archive order for comparison with the manifest; hashes
            // maps each name to its lowercase SHA-256.
            val names = linkedSetOf<String>()
            val hashes = mutableMapOf<String, String>()
            var manifestBytes: ByteArray? = null
            var total = 0L
            ZipInputStream(input.buffered()).use { zip ->
                while (true) {
                    currentCoroutineContext().ensureActive()
                    val entry = zip.nextEntry ?: break
                    // names.add returns false for a repeated name, so duplicate entries are
                    // rejected. Directory entries and more than limits.files entries are rejected
                    // too.
                    require(!entry.isDirectory && names.add(entry.name) && names.size <= limits.files) {
                        "Повторяющийся файл или слишком много файлов"
                    }
                    // Only manifest.json and flat photos/<id>.img names pass, so every photo lands
                    // directly inside stagingRoot.
                    require(entry.name == "manifest.json" || entry.name.matches(Regex("photos/[A-Za-z0-9-]{1,100}\\.img"))) {
                        "Недопустимый путь в архиве"
                    }
                    val digest = MessageDigest.getInstance("SHA-256")
                    var entryTotal = 0L
                    val output = if (entry.name == "manifest.json") {
                        ByteArrayOutputStream()
                    } else {
                        File(stagingRoot, entry.name.removePrefix("photos/"))
                            .outputStream()
                    }
                    output.use { stream ->
                        val buffer = ByteArray(16384)
                        while (true) {
                            currentCoroutineContext().ensureActive()
                            val read = zip.read(buffer)
                            if (read < 0) break
                            // total counts decompressed bytes across all entries, so the limit
                            // bounds what reaches disk or memory whatever the compressed size.
                            total += read
                            entryTotal += read
                            require(total <= limits.bytes) { "Архив превышает допустимый объём" }
                            require(entry.name != "manifest.json" || entryTotal <= limits.manifestBytes) { "Слишком большой manifest" }
                            digest.update(buffer, 0, read)
                            stream.write(buffer, 0, read)
                        }
                    }
                    if (output is ByteArrayOutputStream) manifestBytes = output.toByteArray()
                    hashes[entry.name] = digest.hex()
                    zip.closeEntry()
                }
            }

            // An archive without a manifest.json entry fails here.
            val rawManifest = requireNotNull(manifestBytes)
            // BackupManifest has a default schemaVersion, as export shows, so the raw JSON is
            // checked first to reject a manifest that omits the field rather than take the
            // default.
            require(diaryJson.parseToJsonElement(rawManifest.decodeToString()).jsonObject.containsKey("schemaVersion")) {
                "В архиве отсутствует версия"
            }
            val manifest = diaryJson.decodeFromString(BackupManifest.serializer(), rawManifest.decodeToString())
            validate(manifest)
            // The entry set must equal the manifest's photo paths plus manifest.json; an
            // unreferenced extra file and a missing photo both fail.
            val expected = manifest.snapshot.photos.map { it.relativePath }.toSet() + "manifest.json"
            require(expected == names) { "Файлы не соответствуют manifest" }
            manifest.snapshot.photos.forEach {
                require(hashes[it.relativePath] == it.sha256.lowercase()) { "Контрольная сумма фото не совпадает" }
            }
            return Staged(stagingRoot, manifest)
        } catch (cause: Throwable) {
            withContext(NonCancellable) { stagingRoot.deleteRecursively() }
            if (cause is CancellationException) throw cause
            throw InvalidBackupException(
                "Архив повреждён или не поддерживается. Дневник не изменён.",
                cause,
            )
        }
    }

    private fun validate(manifest: BackupManifest) {
        val snapshot = manifest.snapshot
        require(manifest.schemaVersion in 1..4 && manifest.schemaVersion == snapshot.schemaVersion) { "Версия не поддерживается" }
        // Older versions forbid data they could not hold. For example, a version 2 snapshot may
        // have daily items and marks, but no saved meals, schedules or goal revisions.
        if (snapshot.schemaVersion == 1) {
            require(snapshot.dailyItems.isEmpty() && snapshot.dailyMarks.isEmpty()) { "Пункты дня требуют новую версию архива" }
        }
        if (snapshot.schemaVersion < 3) {
            require(snapshot.savedMeals.isEmpty() && snapshot.dailyItems.all { it.schedules.isEmpty() }) {
                "Блюда и расписания требуют новую версию архива"
            }
        }
        if (snapshot.schemaVersion < 4) {
            require(snapshot.nutritionGoalRevisions.isEmpty()) { "Цели питания требуют новую версию архива" }
        }
        snapshot.nutritionGoalRevisions.forEach {
            require(validateNutritionGoalRevision(it).isEmpty()) { "Некорректная версия целей питания" }
        }
        require(snapshot.nutritionGoalRevisions.map { it.id }.distinct().size == snapshot.nutritionGoalRevisions.size) {
            "Повторяющиеся версии целей питания"
        }
        requireValidDailyChecklist(snapshot.dailyItems, snapshot.dailyMarks)
        snapshot.savedMeals.forEach { requireValidSavedMeal(it) }
        require(snapshot.savedMeals.map { it.id }.distinct().size == snapshot.savedMeals.size) { "Повторяющиеся сохранённые блюда" }
        require(snapshot.days.map { it.localDate }.distinct().size == snapshot.days.size) { "Повторяющиеся дни" }
        require(snapshot.records.map { it.id }.distinct().size == snapshot.records.size) { "Повторяющиеся записи" }
        require(snapshot.photos.map { it.id }.distinct().size == snapshot.photos.size) { "Повторяющиеся фото" }
        snapshot.days.forEach { require(RecordValidation.isValidDate(it.localDate)) }
        val dayDates = snapshot.days.map { it.localDate }.toSet()
        // Each record must pass its own validation and belong to a day present in the snapshot.
        snapshot.records.forEach {
            require(RecordValidation.validate(it).isEmpty())
            require(dayDates.contains(it.localDate))
        }
        snapshot.dailyMarks.forEach { require(it.localDate in dayDates) { "У отметки отсутствует день" } }
        val referenced = snapshot.records.mapNotNull { (it.payload as? EntryPayload.Meal)?.photoId }.toSet()
        // Photo ids must exactly equal those referenced by meal records, so an orphan photo or a
        // meal pointing to an absent photo fails.
        require(referenced == snapshot.photos.map { it.id }.toSet()) { "Отсутствующее или лишнее фото" }
        snapshot.photos.forEach {
            // Paths must already be in archive form, which is why export relocates before
            // validating and restore rewrites paths only after staging.
            require(it.relativePath == archivePath(it.id))
            require(it.sha256.matches(Regex("[a-fA-F0-9]{64}")))
        }
        // A day confirmed as having no stool may not also hold a stool record.
        snapshot.days.filter { it.noStoolConfirmed }.forEach { day ->
            require(snapshot.records.none { it.localDate == day.localDate && it.payload is EntryPayload.Stool })
        }
    }

    private fun archivePath(id: String): String {
        // For example, id abc-1 gives photos/abc-1.img. Ids with other characters, or longer than
        // 100, are rejected.
        require(id.matches(Regex("[A-Za-z0-9-]{1,100}"))) { "Неверный ID снимка" }
        return "photos/$id.img"
    }

    // digest() also resets the digest. Each byte becomes two lowercase hex chars, for example 10
    // becomes 0a, so stored hashes are lowercased before comparing.
    private fun MessageDigest.hex() = digest().joinToString("") { "%02x".format(it) }

    // Pairs the staging directory with its validated manifest; the caller is responsible for
    // deleting the directory.
    private data class Staged(val directory: File, val manifest: BackupManifest)
}
