package ru.calrabex.diary.ui.chat

import androidx.compose.foundation.lazy.LazyItemScope
import androidx.compose.runtime.Composable
import ru.calrabex.diary.chat.ChatMessage
import ru.calrabex.diary.chat.ChatUiState

private class ChatItemContent(
    private val items: List<ChatMessage>,
    private val state: ChatUiState,
    private val enabled: Boolean,
    private val actions: ChatActions,
    private val preview: @Composable (String) -> Unit
) : @Composable LazyItemScope.(Int) -> Unit {
    @Composable
    override fun invoke(scope: LazyItemScope, index: Int) {
        val message = items[index]
        // Compared against state.messages, not items, so retry follows the newest message in
        // state; an empty list gives null and disables retry.
        val lastMessage = state.messages.lastOrNull()
        // Only the most recent message can be retried.
        val canRetry = lastMessage?.id == message.id && enabled
        ChatBubble(
            message,
            canRetry,
            actions.onRetry,
            preview
        )
    }
}
