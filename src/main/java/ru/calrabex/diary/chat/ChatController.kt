/*
 * Runs a single AI chat. It loads stored messages into a StateFlow of ChatUiState, sends one
 * question at a time through the gateway, and saves every status change through the repository.
 * Every state change happens under ownership.lock. A Ticket together with ownership.generation
 * marks the one request in flight; each cancel bumps the generation, so a late reply or failure
 * from an older coroutine is dropped. freezeDepth, raised by requestClear and withRestoreBoundary,
 * refuses new sends and replies while storage is cleared or restored. A storage error leaves the
 * chat blocked with canReset set.
 */
package ru.calrabex.diary.chat

import ru.calrabex.diary.ai.AiAccess
import ru.calrabex.diary.ai.AiAccessRequiredException
import ru.calrabex.diary.ai.AiDeviceUnauthorizedException
import ru.calrabex.diary.ai.AiServiceException
import java.util.Base64
import java.util.UUID
import java.util.concurrent.CancellationException
import kotlinx.coroutines.CompletableDeferred
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.Job
import kotlinx.coroutines.NonCancellable
import kotlinx.coroutines.launch
import kotlinx.coroutines.flow.MutableStateFlow
import kotlinx.coroutines.flow.StateFlow
import kotlinx.coroutines.flow.asStateFlow

/**
 * loadAccess is called synchronously under the lock, both before sending and when a reply is
 * accepted. prepareAccess, when given, runs inside the request coroutine without the lock, and a
 * non-null result replaces the loaded access. onCompleted runs with the lock still held, after a
 * reply is saved.
 */
class ChatController(
    private val repository: ChatRepository,
    private val gateway: ChatGateway,
    private val loadAccess: () -> AiAccess?,
    private val scope: CoroutineScope,
    private val ownership: ChatOwnership = ChatOwnership(),
    private val prepareAccess: (suspend () -> AiAccess?)? = null,
    private val onCompleted: () -> Unit = {},
) {
    // id is sent as requestId and must come back in the response. userId is the pending user
    // message. generation is ownership.generation at start. access is replaced by the prepared
    // access, so accepts compares against what was actually sent.
    private class Ticket(
        val id: String,
        val userId: String,
        val generation: Long,
        var access: AiAccess,
        val photoId: String?,
    )

    private val mutableState = MutableStateFlow(ChatUiState())
    val state: StateFlow<ChatUiState> = mutableState.asStateFlow()
    // Stops a second initialize call from queuing another load before the first coroutine has
    // finished.
    private var initializing = false
    // Non-null while a requestClear reset is queued. clear awaits it, and requestClear refuses to
    // queue a second one.
    private var clearCompletion: CompletableDeferred<Unit>? = null
    // ticket and job are always nulled together, and before a job is cancelled, so a handler can
    // compare its own Ticket with this field to tell whether it is stale.
    private var ticket: Ticket? = null
    private var job: Job? = null

    // Returns at once if a load is running or done. The load itself runs on scope and takes the
    // lock again, so state stays uninitialized until that coroutine runs.
    fun initialize(): Unit = synchronized(ownership.lock) {
        if (initializing || state.value.initialized) return
        initializing = true
        scope.launch {
            synchronized(ownership.lock) {
                try {
                    if (!state.value.initialized) {
                        val stored = repository.load()
                        // After a reload, a message still PENDING has no live request. It becomes
                        // INTERRUPTED, which makes it retryable.
                        val loaded = stored.map {
                            if (it.status == ChatStatus.PENDING) it.copy(status = ChatStatus.INTERRUPTED) else it
                        }
                        val saved = if (loaded == stored) stored else repository.save(loaded)
                        mutableState.value = ChatUiState(
                            saved,
                            loading = false,
                            blocked = ownership.freezeDepth > 0,
                            initialized = true,
                            accessPreparing = state.value.accessPreparing,
                        )
                    }
                } catch (_: Exception) {
                    // Any load or save failure leaves an empty, blocked chat that only offers a
                    // reset. accessPreparing is carried over so that a flag set while loading is
                    // not lost.
                    mutableState.value = ChatUiState(
                        loading = false,
                        blocked = true,
                        error = "Защищённая переписка недоступна. Можно явно очистить чат.",
                        initialized = true,
                        canReset = true,
                        accessPreparing = state.value.accessPreparing,
                    )
                } finally {
                    initializing = false
                }
            }
        }
    }

    // While this flag is true, start refuses to send. Initialize, reset and load errors keep its
    // value.
    fun setAccessPreparing(value: Boolean) = synchronized(ownership.lock) {
        mutableState.value = state.value.copy(accessPreparing = value)
    }

    fun send(text: String, photoId: String?) = synchronized(ownership.lock) {
        // "   " with photoId "p1" becomes the default photo question. "   " with a null photoId
        // becomes empty, and nothing happens.
        val content = text.trim().ifEmpty { if (photoId == null) "" else "Что на этом фото?" }
        if (content.isNotEmpty()) {
            // Length is checked after trimming: 4000 characters pass, while 4001 set an error and
            // send nothing.
            if (content.length > 4000) {
                mutableState.value = state.value.copy(error = "Вопрос слишком длинный: максимум 4000 символов.")
                return
            }
            start(content, photoId, null)
        }
    }

    fun retry(userMessageId: String) = synchronized(ownership.lock) {
        // Only the last message can be retried, and only if it is this user message in FAILED or
        // INTERRUPTED state.
        val latest = state.value.messages.lastOrNull()
            ?.takeIf { it.id == userMessageId && it.role == ChatRole.USER && it.status in setOf(ChatStatus.FAILED, ChatStatus.INTERRUPTED) }
            ?: return
        start(latest.text, latest.photoId, latest)
    }

    private fun start(text: String, photoId: String?, retry: ChatMessage?) {
        // Each guard drops the request silently. busy keeps at most one request in flight, and a
        // freeze refuses sends during a clear or restore.
        if (!state.value.initialized || state.value.loading || state.value.accessPreparing ||
            state.value.busy || state.value.blocked || ownership.freezeDepth > 0
        ) return
        // An exception from loadAccess counts as missing access. Null access and access without a
        // modelId both ask the user to connect.
        val access = runCatching(loadAccess).getOrNull()
        val model = access?.modelId
        if (access == null || model == null) {
            mutableState.value = state.value.copy(
                error = "Доступ к ИИ пока не активен. Откройте «ИИ и подписка» в профиле.",
                needsConnection = true,
            ); return
        }
        runCatching {
            // A failing save here goes to onFailure below, before ticket, job or busy are set.
            val user = retry ?: ChatMessage(
                id = UUID.randomUUID().toString(), role = ChatRole.USER, text = text,
                atMillis = System.currentTimeMillis(), photoId = photoId,
            )
            val pendingUser = user.copy(status = ChatStatus.PENDING)
            // A new message is appended as PENDING. A retry replaces the existing message by id,
            // so the list length stays the same.
            val pending = if (retry == null) state.value.messages + pendingUser
            else state.value.messages.map { if (it.id == pendingUser.id) pendingUser else it }
            val savedPending = repository.save(pending)
            val active = Ticket(UUID.randomUUID().toString(), pendingUser.id, ownership.generation, access, photoId)
            ticket = active
            mutableState.value = state.value.copy(messages = savedPending, busy = true, error = null, needsConnection = false)
            // Preparing access, reading the photo and calling the gateway all run without the
            // lock. The lock is taken again only to check staleness and to write results.
            job = scope.launch {
                try {
                    val freshAccess = prepareAccess?.invoke() ?: access
                    synchronized(ownership.lock) {
                        // prepareAccess may suspend, so a cancel, a newer request or a freeze in
                        // the meantime ends this coroutine without touching state.
                        if (ticket != active || active.generation != ownership.generation || ownership.freezeDepth > 0) return@launch
                        active.access = freshAccess
                    }
                    val freshModel = freshAccess.modelId ?: throw AiAccessRequiredException()
                    val photo = photoId?.let {
                        val bytes = repository.photoBytes(it)
                        // The photo is sent as base64 with a chatSha256 digest of its bytes, and
                        // response.photoSha256 must equal that digest.
                        ChatPhoto("image/jpeg", Base64.getEncoder().encodeToString(bytes), chatSha256(bytes))
                    }
                    // The pending message is left out of the history and its text is passed
                    // separately, so a retried question does not appear twice.
                    val request = ChatRequest(
                        requestId = active.id,
                        modelId = freshModel,
                        messages = chatContext(savedPending.filterNot { it.id == pendingUser.id }, text),
                        photo = photo,
                    )
                    val response = gateway.chat(freshAccess, request)
                    synchronized(ownership.lock) {
                        // A stale reply is dropped. If this ticket is still current but the reply
                        // is refused by accepts, cancelLocked turns the message INTERRUPTED
                        // instead of leaving it PENDING.
                        if (!accepts(active)) {
                            if (ticket == active) cancelLocked()
                            return@launch
                        }
                        // A mismatched echo, blank text or text over 8000 characters throws
                        // IllegalArgumentException. The generic handler below marks that as
                        // FAILED.
                        require(
                            response.requestId == active.id && response.model == freshModel &&
                                response.photoSha256 == request.photo?.sha256 &&
                                response.text.isNotBlank() && response.text.length <= 8000,
                        )
                        // Built from the current messages rather than savedPending. The assistant
                        // reply is appended after the completed question.
                        val completed = state.value.messages.map {
                            if (it.id == pendingUser.id) it.copy(status = ChatStatus.COMPLETE) else it
                        } + ChatMessage(
                            UUID.randomUUID().toString(), ChatRole.ASSISTANT, response.text,
                            System.currentTimeMillis(), model = response.model,
                        )
                        val savedCompleted = repository.save(completed)
                        ticket = null; job = null
                        mutableState.value = state.value.copy(messages = savedCompleted, busy = false, error = null)
                        onCompleted()
                    }
                } catch (_: CancellationException) {
                    // When cancelLocked cancelled this job, ticket is already null and nothing
                    // happens here. Any other cancellation, such as cancelling scope, marks the
                    // message INTERRUPTED.
                    synchronized(ownership.lock) {
                        if (ticket == active) cancelLocked()
                    }
                } catch (e: Exception) {
                    synchronized(ownership.lock) {
                        // A failure from a stale request is ignored. Entering a freeze always
                        // calls cancelLocked, which already made this generation stale.
                        if (ticket != active || active.generation != ownership.generation) return@launch
                        val failed = state.value.messages.map {
                            if (it.id == pendingUser.id) it.copy(status = ChatStatus.FAILED) else it
                        }
                        try {
                            // Messages from the known AI exceptions are shown as they are. Any
                            // other error, including a failed require, gets a generic note that a
                            // manual retry spends the daily limit. Only access and device errors
                            // set needsConnection.
                            mutableState.value = state.value.copy(
                                messages = repository.save(failed), busy = false,
                                error = if (e is AiAccessRequiredException || e is AiDeviceUnauthorizedException || e is AiServiceException) e.message else "Не удалось получить ответ. Повторите вручную; запрос расходует дневной лимит.",
                                needsConnection = e is AiAccessRequiredException || e is AiDeviceUnauthorizedException,
                            )
                        } catch (_: Exception) {
                            storageFailure()
                        }
                        ticket = null; job = null
                    }
                }
            }
        }.onFailure {
            storageFailure()
        }
    }

    // Before the access check, the ticket and generation must be current, there must be no freeze
    // or block, and the pending message must still exist with the same photo.
    private fun accepts(active: Ticket): Boolean {
        if (ticket != active || ownership.generation != active.generation ||
            ownership.freezeDepth != 0 || state.value.blocked
        ) return false
        // The current access must still be the one the request was sent with.
        return state.value.messages.any {
            it.id == active.userId && it.photoId == active.photoId &&
                it.status == ChatStatus.PENDING
        } && try {
            loadAccess() == active.access
        } catch (_: Exception) {
            false
        }
    }

    fun cancel() = synchronized(ownership.lock) { cancelLocked() }

    // Must be called under the lock. Even with nothing in flight, it bumps the generation and
    // turns every PENDING message into INTERRUPTED.
    private fun cancelLocked() {
        ownership.generation++
        val current = job
        // Cleared before cancel, so the coroutine's CancellationException handler sees a different
        // ticket and does not call cancelLocked again.
        job = null
        ticket = null
        current?.cancel()
        // The save happens only if some message was PENDING. If that save fails, storageFailure
        // blocks the chat and still clears busy.
        val recovered = state.value.messages.map { if (it.status == ChatStatus.PENDING) it.copy(status = ChatStatus.INTERRUPTED) else it }
        try {
            mutableState.value = state.value.copy(
                messages = if (recovered == state.value.messages) recovered else repository.save(recovered),
                busy = false,
            )
        } catch (_: Exception) {
            storageFailure()
        }
    }

    // Returns false if a clear is already queued, otherwise true. The reset runs later on scope,
    // and clear() can await it.
    fun requestClear(): Boolean =
        synchronized(ownership.lock) {
            if (clearCompletion != null) return false
            return CompletableDeferred<Unit>().also { completion ->
                clearCompletion = completion
                // The freeze is raised before cancelling, so nothing can start or be accepted
                // until the reset has run.
                ownership.freezeDepth++
                cancelLocked()
                mutableState.value = state.value.copy(blocked = true)
                // NonCancellable detaches this job from the cancellation of scope, so the reset,
                // the freeze decrement and the completion still run.
                scope.launch(NonCancellable) {
                    synchronized(ownership.lock) {
                        try {
                            resetLocked()
                        } finally {
                            ownership.freezeDepth--
                            mutableState.value = state.value.copy(
                                blocked = ownership.freezeDepth > 0 || state.value.canReset,
                            )
                            clearCompletion = null
                            completion.complete(Unit)
                        }
                    }
                }
            }.let { true }
        }

    suspend fun clear() {
        // Waits for a queued clear, or clears right away when none is queued.
        val pending = synchronized(ownership.lock) {
            // With no clear queued, cancel and reset run right away under the lock, and no freeze
            // is raised.
            clearCompletion ?: run {
                cancelLocked()
                resetLocked()
                null
            }
        }
        pending?.await()
    }

    // Must be called under the lock. It replaces the whole state with an empty chat, keeping only
    // accessPreparing. blocked stays true while a freeze is active.
    private fun resetLocked() =
        try {
            repository.reset()
            mutableState.value = ChatUiState(
                loading = false,
                blocked = ownership.freezeDepth > 0,
                initialized = true,
                accessPreparing = state.value.accessPreparing,
            )
        } catch (_: Exception) {
            storageFailure()
        }

    // block runs without the lock while freezeDepth is raised. Nested calls add up, so the chat
    // unblocks only when the last one exits, and it stays blocked if canReset was set in the
    // meantime.
    suspend fun withRestoreBoundary(block: suspend () -> Unit) {
        synchronized(ownership.lock) {
            ownership.freezeDepth++
            cancelLocked()
            mutableState.value = state.value.copy(blocked = true)
        }
        try {
            block()
        } finally {
            synchronized(ownership.lock) {
                ownership.freezeDepth--
                mutableState.value = state.value.copy(
                    blocked = ownership.freezeDepth > 0 || state.value.canReset,
                )
            }
        }
    }

    // Keeps the messages already in state, but blocks the chat, offers a reset and clears busy.
    private fun storageFailure() {
        mutableState.value = state.value.copy(
            busy = false,
            blocked = true,
            error = "Не удалось сохранить защищённую переписку. Можно явно очистить чат.",
            canReset = true,
        )
    }
}
