/*
 * Holds a token string together with a Uri, compared by value.
 */
package ru.calrabex.diary.backup

import android.net.Uri

data class ShareReport(val token: String, val uri: Uri)
