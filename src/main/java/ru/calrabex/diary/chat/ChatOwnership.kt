/*
 * Mutable lock, generation counter and freeze depth, both counters starting at zero.
 */
package ru.calrabex.diary.chat

class ChatOwnership {
    val lock = Any()

    var generation: Long = 0

    var freezeDepth: Int = 0
}
