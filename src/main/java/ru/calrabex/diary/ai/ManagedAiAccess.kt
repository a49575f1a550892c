package ru.calrabex.diary.ai

/**
 * Base address for managed AI server requests.
 */
const val MANAGED_AI_SERVER = "https://ai-server.example/ai"
