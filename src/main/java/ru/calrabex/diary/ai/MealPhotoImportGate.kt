package ru.calrabex.diary.ai

/** Owns photo import execution state and survives Activity recreation during the picker. */
class MealPhotoImportGate {
    /**
     * Tickets are generations; each invalidate advances it, so every earlier ticket stops being
     * accepted.
     */
    private var generation = 0L
    private var external: Long? = null
    private var expectedPickerStop = false

    fun pendingTicket(): Long? = external

    /**
     * Layout must match restore: [recordId, generation, pending ticket or -1]. Generations start
     * at 0, so -1 never clashes with a ticket.
     */
    fun snapshot(recordId: String): List<Any> = listOf(recordId, generation, external ?: -1L)

    fun accepts(ticket: Long): Boolean = ticket == generation

    fun invalidate() {
        generation++
        external = null
        expectedPickerStop = false
    }

    fun beginExternal(): Long {
        invalidate()
        return generation.also {
            external = it
            expectedPickerStop = true
        }
    }

    fun completeExternal(ticket: Long?): Boolean {
        // Only the current pending ticket completes once; a repeated or stale completion returns
        // false.
        if (ticket == null || external != ticket || !accepts(ticket)) return false
        external = null
        expectedPickerStop = false
        return true
    }

    fun onStop() {
        if (external != null && expectedPickerStop) {
            // The system picker covers this Activity by design.  Selection,
            // not Stop, is the point where the import lifecycle can end.
            expectedPickerStop = false
            return
        }
        // Other Stop transitions are genuine background entries; any active
        // import is cancelled authoritatively by advancing the generation.
        invalidate()
    }

    companion object {
        fun restore(state: List<Any>, recordId: String): MealPhotoImportGate {
            val gate = MealPhotoImportGate()
            // A different recordId or shape gives a fresh gate at generation 0.
            if (state.size == 3 &&
                state[0] == recordId
            ) {
                gate.generation = state[1] as Long
                val restored = state[2] as Long
                gate.external = when {
                    restored < 0L -> null
                    // Restoring a pending ticket re-arms the expected picker Stop.
                    restored == gate.generation -> restored
                    else -> null
                }
                gate.expectedPickerStop = gate.external != null
            }
            return gate
        }
    }
}
