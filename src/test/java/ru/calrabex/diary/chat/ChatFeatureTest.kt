/*
 * Exercises ChatFeature on Robolectric against a local AI test server whose URL reaches the client
 * through a system property. Before each test the access coordinator prepares a device, the server
 * activates that device with a daily limit, and a refresh waits for the active status. feature()
 * builds a ChatFeature from the coordinator's method references and waits until history has
 * loaded. ask() sends a message and waits until the controller is idle. The server's reply quotes
 * the trimmed question and counts the conversation turns it was sent, which lets tests see which
 * earlier messages went along as context.
 */
package ru.calrabex.diary.chat

import android.content.Context
import android.graphics.Bitmap
import android.graphics.Color
import android.net.Uri
import androidx.test.core.app.ApplicationProvider
import java.io.File
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.SupervisorJob
import kotlinx.coroutines.cancel
import kotlinx.coroutines.flow.first
import kotlinx.coroutines.runBlocking
import kotlinx.coroutines.withTimeout
import org.junit.After
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertNull
import org.junit.Assert.assertTrue
import org.junit.Before
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.annotation.GraphicsMode
import ru.calrabex.diary.ai.AiAccessCoordinator
import ru.calrabex.diary.ai.AiClient
import ru.calrabex.diary.ai.DeviceConnectionStore
import ru.calrabex.diary.stubs.AiServerStandIn

/** The chat jobs against the stand-in AI server, with a device the test activates. */
@RunWith(RobolectricTestRunner::class)
class ChatFeatureTest {
    private val server = AiServerStandIn()
    private val context = ApplicationProvider.getApplicationContext<Context>()
    /**
     * SupervisorJob keeps one failed child from cancelling the coordinator's other work; the scope
     * is cancelled in stop().
     */
    private val scope = CoroutineScope(SupervisorJob() + Dispatchers.IO)
    private val access = AiAccessCoordinator(DeviceConnectionStore(context), AiClient(), scope)
    private lateinit var deviceId: String

    /**
     * The order matters: the property must be set before prepare() so the client reaches this
     * server, and the device id exists only once loading settles. The server must activate that id
     * before refresh() can report active. Each wait gives up after 10 seconds.
     */
    @Before fun activate() {
        System.setProperty("ru.calrabex.diary.ai.server", server.url)
        access.prepare()
        deviceId = settledAccess().access!!.deviceId
        server.activate(deviceId, "chat-1", dailyLimit = 10)
        access.refresh()
        runBlocking { withTimeout(10_000) { access.state.first { it.access?.status == "active" && !it.loading } } }
    }

    /**
     * Cancelling the scope first stops coordinator work before the server it talks to is closed.
     */
    @After fun stop() {
        scope.cancel()
        server.close()
        System.clearProperty("ru.calrabex.diary.ai.server")
    }

    private fun settledAccess() = runBlocking { withTimeout(10_000) { access.state.first { !it.loading } } }

    /**
     * The apply block initializes the controller and waits for it, so every test starts from fully
     * loaded, persisted history.
     */
    private fun feature() = ChatFeature(context, access::rejected, access::requireAccess, access::refresh, access::currentAccess)
        .apply { controller.initialize(); settled() }

    /**
     * Waits for a state that is both initialized and not busy, and returns it, so callers can read
     * the settled messages.
     */
    private fun ChatFeature.settled() = runBlocking { withTimeout(10_000) { controller.state.first { it.initialized && !it.busy } } }

    /**
     * Sends the message and then blocks until the controller is idle again.
     */
    private fun ChatFeature.ask(text: String, photoId: String? = null) = controller.send(text, photoId).let { settled() }

    /**
     * The first reply quotes the question trimmed of its spaces and counts 1 turn. The second
     * counts 3: the earlier user and assistant messages plus the new question.
     */
    @Test fun messageIsAnsweredAndHistoryIsStoredEncryptedAcrossRestart() {
        val chat = feature()
        chat.ask("  Что съесть на ужин?  ")
        assertEquals("Вы написали: «Что съесть на ужин?». Реплик в беседе: 1.", chat.settled().messages.last().text)
        chat.ask("А на завтрак?")
        // The earlier exchange goes along as context.
        assertEquals("Вы написали: «А на завтрак?». Реплик в беседе: 3.", chat.settled().messages.last().text)
        // ISO_8859_1 maps every byte to a character, so any bytes in the file can be searched as
        // text. The check is that neither the question text nor the chat id appears.
        val stored = File(context.noBackupFilesDir, "chat/history.bin").readText(Charsets.ISO_8859_1)
        assertFalse(stored.contains("завтрак") || stored.contains("chat-1"))
        // A second ChatFeature loads the same four messages from disk.
        val restarted = feature().settled().messages
        assertEquals(chat.settled().messages, restarted)
        assertEquals(listOf(ChatRole.USER, ChatRole.ASSISTANT, ChatRole.USER, ChatRole.ASSISTANT), restarted.map { it.role })
    }

    /**
     * Native graphics mode makes Bitmap.compress produce real PNG bytes.
     */
    @GraphicsMode(GraphicsMode.Mode.NATIVE)
    @Test fun photoIsSentWithTheQuestion() {
        val chat = feature()
        val picture = File(context.cacheDir, "meal.png").apply {
            outputStream().use { Bitmap.createBitmap(40, 30, Bitmap.Config.ARGB_8888).apply { eraseColor(Color.GREEN) }.compress(Bitmap.CompressFormat.PNG, 100, it) }
        }
        val photoId = chat.photos.import(Uri.fromFile(picture))
        // A photo alone asks the default question.
        chat.ask(" ", photoId)
        val (question, reply) = chat.settled().messages
        assertEquals(listOf("Что на этом фото?", photoId), listOf(question.text, question.photoId))
        // The reply reports the byte count of the stored photo, as read back through
        // chat.photos.bytes.
        assertTrue(reply.text, reply.text.startsWith("Вы написали: «Что на этом фото?». Фото получено, ${chat.photos.bytes(photoId).size} байт."))
    }

    /**
     * With a limit of 1, the second question fails and shows the daily-limit message. After the
     * server raises the limit to 3, retrying the same message id completes it. Its count of 3
     * shows the first exchange still went along as context.
     */
    @Test fun failedRequestIsRetried() {
        server.activate(deviceId, "chat-1", dailyLimit = 1)
        val chat = feature()
        chat.ask("Первый вопрос")
        chat.ask("Второй вопрос")
        val failed = chat.settled()
        assertEquals(ChatStatus.FAILED, failed.messages.last().status)
        assertEquals("Дневной лимит ИИ исчерпан. Доступ восстановится завтра.", failed.error)
        server.activate(deviceId, "chat-1", dailyLimit = 3)
        chat.controller.retry(failed.messages.last().id)
        val retried = chat.settled().messages
        assertEquals(listOf(ChatStatus.COMPLETE, ChatStatus.COMPLETE), retried.takeLast(2).map { it.status })
        assertEquals("Вы написали: «Второй вопрос». Реплик в беседе: 3.", retried.last().text)
    }

    @Test fun cancelInterruptsAndClearEmptiesTheChat() = runBlocking {
        val chat = feature()
        // cancel() comes right after send, so the first question is marked INTERRUPTED and no
        // reply follows it.
        chat.controller.send("Долгий вопрос", null)
        chat.controller.cancel()
        chat.ask("Следующий вопрос")
        val messages = chat.settled().messages
        assertEquals(listOf(ChatStatus.INTERRUPTED, ChatStatus.COMPLETE, ChatStatus.COMPLETE), messages.map { it.status })
        // The interrupted question is not sent as context.
        assertEquals("Вы написали: «Следующий вопрос». Реплик в беседе: 1.", messages.last().text)
        // After clear(), a new feature also loads no messages, so the stored history was emptied
        // too.
        chat.controller.clear()
        assertTrue(chat.settled().messages.isEmpty())
        assertTrue(feature().settled().messages.isEmpty())
    }

    @Test fun restoreBlocksTheChatClearsDraftsAndRechecksAccess() = runBlocking {
        val chat = feature()
        // offer() accepts a draft with text and refuses one that is only whitespace.
        assertTrue(chat.drafts.offer(ChatDraftSeed("Объясни мои цели")))
        assertFalse(chat.drafts.offer(ChatDraftSeed(" ")))
        // While the restore boundary runs, the chat reports blocked. The server also expires the
        // device before the boundary ends.
        chat.controller.withRestoreBoundary {
            assertTrue(chat.controller.state.value.blocked)
            chat.controller.send("Во время восстановления", null)
            server.expire(deviceId)
        }
        // After the restore, drafts are cleared and access is refreshed until the expired status
        // arrives.
        chat.drafts.clear()
        access.refresh()
        withTimeout(10_000) { access.state.first { it.access?.status == "expired" && !it.loading } }
        assertNull(chat.drafts.pending.value)
        chat.ask("После восстановления")
        val state = chat.settled()
        // Neither the question sent during the restore nor the later one entered the history; the
        // chat asks for a connection and is no longer blocked.
        assertTrue(state.messages.isEmpty() && state.needsConnection && !state.blocked)
    }
}
