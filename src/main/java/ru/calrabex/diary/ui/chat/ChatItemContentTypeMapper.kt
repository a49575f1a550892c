package ru.calrabex.diary.ui.chat

import ru.calrabex.diary.chat.ChatMessage

/**
 * Maps a list index to its message's content type; index must lie within items.
 */
private class ChatItemContentTypeMapper(
    private val contentType: (ChatMessage) -> Any?,
    private val items: List<ChatMessage>
) : (Int) -> Any? {
    override fun invoke(index: Int): Any? = contentType(items[index])
}
