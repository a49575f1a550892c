package ru.calrabex.diary.ui.chat

/** Callbacks of the chat screen, bundled into a single value. */
data class ChatActions(
    val onDraft: (String) -> Unit = {},
    val onSend: () -> Unit = {},
    val onRetry: (String) -> Unit = {},
    val onCancel: () -> Unit = {},
    val onClear: () -> Unit = {},
    val onSettings: () -> Unit = {},
    val onRemove: () -> Unit = {},
    val onCamera: () -> Unit = {},
    val onGallery: () -> Unit = {},
)
