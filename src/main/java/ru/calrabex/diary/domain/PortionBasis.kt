/*
 * Serializable two-value enum; kotlinx.serialization encodes each constant by its name by default.
 */
package ru.calrabex.diary.domain

import kotlinx.serialization.Serializable

@Serializable
enum class PortionBasis {
    USER,
    PHOTO_ESTIMATE,
}
