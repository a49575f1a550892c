/*
 * Plain exception carrying a message and optional cause, with no added behavior.
 */
package ru.calrabex.diary.backup

class InvalidBackupException(message: String, cause: Throwable? = null) : Exception(message, cause)
