package ru.calrabex.diary.ui.chat

import ru.calrabex.diary.chat.ChatMessage

/**
 * Maps a list index to its message's key; index must lie within items.
 */
private class ChatItemKeyMapper(
    private val key: (ChatMessage) -> Any?,
    private val items: List<ChatMessage>
) : (Int) -> Any? {
    override fun invoke(index: Int): Any? = key(items[index])
}
