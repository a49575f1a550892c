/*
 * Holds one titled report entry with name/value fields and an optional photo.
 */
package ru.calrabex.diary.export

import ru.calrabex.diary.domain.PhotoRef

data class ReportEntry(
    val title: String,
    val fields: List<Pair<String, String>>,
    val photo: PhotoRef? = null
)
