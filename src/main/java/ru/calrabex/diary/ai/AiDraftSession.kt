/*
 * Issues analysis tickets stamped with a form revision; any edit or cancel bumps the revision and
 * clears the active ticket, invalidating outstanding ones.
 */
package ru.calrabex.diary.ai

class AiDraftSession {
    private var revision = 0L
    private var active: AnalysisTicket? = null

    fun begin(photoSha256: String): AnalysisTicket {
        revision += 1
        return AnalysisTicket(photoSha256, revision).also { active = it }
    }

    fun edited() {
        revision += 1
        active = null
    }

    fun cancel() = edited()

    fun accept(ticket: AnalysisTicket): Boolean {
        // Accepting clears the active ticket, so accepting the same ticket again returns false.
        if (active != ticket || ticket.formRevision != revision) return false
        active = null
        return true
    }
}
