/*
 * Holds one day's report data: date, entries, note and stool status.
 */
package ru.calrabex.diary.export

data class ReportDay(
    val date: String,
    val entries: List<ReportEntry>,
    val note: String,
    val stoolStatus: String
)
