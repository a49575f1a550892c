/*
 * Value type that pairs a photo Uri with a captured flag and a numeric ticket.
 */
package ru.calrabex.diary.ui.forms

import android.net.Uri

internal data class PendingMealPhoto(val uri: Uri, val captured: Boolean, val ticket: Long)
