package ru.calrabex.diary.ui.chat

import ru.calrabex.diary.chat.ChatMessage

// Default content type for chat list items: no type.
object ChatItemKeyNull : (ChatMessage) -> Any? {
    /**
     * Every message maps to null, so all items share one content type.
     */
    override fun invoke(message: ChatMessage): Any? = null
}
