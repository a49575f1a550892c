package ru.calrabex.diary.ai

/**
 * Base address for managed AI server requests. The system property "ru.calrabex.diary.ai.server"
 * points it at another server (tests point it at the stand-in in stubs/).
 */
val MANAGED_AI_SERVER: String get() = System.getProperty("ru.calrabex.diary.ai.server") ?: "https://ai-server.example/ai"
