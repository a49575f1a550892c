package ru.calrabex.diary.chat

import ru.calrabex.diary.ai.AiAccess

/** Sends one chat request to the AI and returns its checked reply. */
interface ChatGateway {
    suspend fun chat(access: AiAccess, request: ChatRequest): ChatResponse
}
