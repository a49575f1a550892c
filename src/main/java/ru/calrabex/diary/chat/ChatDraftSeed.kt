package ru.calrabex.diary.chat

import kotlinx.coroutines.flow.MutableStateFlow
import kotlinx.coroutines.flow.StateFlow
import kotlinx.coroutines.flow.asStateFlow

/** A question prepared elsewhere in the app (for example about the nutrition goals) for the chat. */
data class ChatDraftSeed(val text: String)

/** Holds the one offered draft until the chat screen takes it into its input field. */
class ChatDrafts {
    private val mutablePending = MutableStateFlow<ChatDraftSeed?>(null)
    val pending: StateFlow<ChatDraftSeed?> = mutablePending.asStateFlow()

    /** Keeps [seed] if its text fits one question (up to 4000 characters); a newer offer replaces an older one. */
    fun offer(seed: ChatDraftSeed): Boolean =
        (seed.text.isNotBlank() && seed.text.trim().length <= 4000).also { if (it) mutablePending.value = seed }

    fun clear() {
        mutablePending.value = null
    }
}
