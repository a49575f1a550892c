package ru.calrabex.diary.ui.chat

/** Revision counter authorizing attachment delivery across an Activity boundary. */
class ChatAttachmentGate {
    private val lock = Any()
    private var revision = 0L
    private var external: Long? = null
    private var expectedPickerStop = false

    fun ticket(): Long = synchronized(lock) { revision }

    fun accepts(ticket: Long): Boolean = synchronized(lock) { ticket == revision }

    /** Advances the revision and drops any pending external request. */
    fun invalidate() = synchronized(lock) { invalidateLocked() }

    private fun invalidateLocked() {
        revision += 1
        external = null
        expectedPickerStop = false
    }

    fun beginExternal(): Long = synchronized(lock) {
        // Advancing first makes tickets issued before this request fail accepts.
        invalidateLocked()
        external = revision
        expectedPickerStop = true
        revision
    }

    /**
     * Lets the next onStop keep the pending external request when its ticket is still current.
     * That onStop consumes the expectation, so any later onStop invalidates.
     */
    fun retainExternalForRecreation(ticket: Long?): Boolean = synchronized(lock) {
        // Matches only while no invalidate has happened since beginExternal returned this ticket.
        if (ticket != null && ticket == external && ticket == revision) {
            expectedPickerStop = true
            true
        } else false
    }

    fun completeExternal(ticket: Long?): Long? = synchronized(lock) {
        if (ticket != null && ticket == external && ticket == revision) {
            external = null
            expectedPickerStop = false
            revision
        } else null
    }

    fun onStop() = synchronized(lock) {
        // The first stop after beginExternal keeps the pending request because the picker covering
        // the screen causes it. Any other stop advances the revision, so tickets taken earlier are
        // rejected.
        if (external != null && expectedPickerStop) expectedPickerStop = false else invalidateLocked()
    }
}
