/*
 * Serializable backup manifest: a diary snapshot plus its schema version, default 4.
 */
package ru.calrabex.diary.backup

import kotlinx.serialization.Serializable
import ru.calrabex.diary.domain.DiarySnapshot

@Serializable
data class BackupManifest(
    val schemaVersion: Int = 4,
    val snapshot: DiarySnapshot,
)
