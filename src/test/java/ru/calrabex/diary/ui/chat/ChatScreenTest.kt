package ru.calrabex.diary.ui.chat

import android.content.Context
import androidx.compose.ui.test.hasSetTextAction
import androidx.compose.ui.test.junit4.createComposeRule
import androidx.compose.ui.test.onNodeWithContentDescription
import androidx.compose.ui.test.performClick
import androidx.compose.ui.test.performTextInput
import androidx.compose.ui.test.onAllNodesWithText
import androidx.test.core.app.ApplicationProvider
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.SupervisorJob
import kotlinx.coroutines.cancel
import kotlinx.coroutines.flow.first
import kotlinx.coroutines.runBlocking
import kotlinx.coroutines.withTimeout
import org.junit.After
import org.junit.Rule
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import ru.calrabex.diary.ai.AiAccessCoordinator
import ru.calrabex.diary.ai.AiClient
import ru.calrabex.diary.ai.DeviceConnectionStore
import ru.calrabex.diary.chat.ChatFeature
import ru.calrabex.diary.stubs.AiServerStandIn

@RunWith(RobolectricTestRunner::class)
class ChatScreenTest {
    @get:Rule val compose = createComposeRule()
    private val server = AiServerStandIn()
    private val scope = CoroutineScope(SupervisorJob() + Dispatchers.IO)

    @After fun stop() {
        scope.cancel()
        server.close()
        System.clearProperty("ru.calrabex.diary.ai.server")
    }

    @Test fun sentMessageShowsTheReply() {
        System.setProperty("ru.calrabex.diary.ai.server", server.url)
        val context = ApplicationProvider.getApplicationContext<Context>()
        val access = AiAccessCoordinator(DeviceConnectionStore(context), AiClient(), scope).apply { prepare() }
        runBlocking {
            server.activate(withTimeout(10_000) { access.state.first { it.access != null } }.access!!.deviceId, "chat-1", 5)
            access.refresh()
            withTimeout(10_000) { access.state.first { it.access?.status == "active" && !it.loading } }
        }
        val chat = ChatFeature(context, access::rejected, access::requireAccess, access::refresh, access::currentAccess)
        compose.setContent { ChatScreen(chat, ChatAttachmentGate(), null) {} }
        compose.onNode(hasSetTextAction()).performTextInput("Сколько пить воды?")
        compose.onNodeWithContentDescription("Отправить").performClick()
        compose.waitUntil(10_000) {
            compose.onAllNodesWithText("Вы написали: «Сколько пить воды?». Реплик в беседе: 1.").fetchSemanticsNodes().isNotEmpty()
        }
    }
}
