package ru.calrabex.diary.ai

/** Status code and body text of one HTTP reply. */
data class HttpReply(val status: Int, val body: String)
