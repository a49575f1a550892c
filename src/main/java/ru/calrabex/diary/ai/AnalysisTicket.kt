package ru.calrabex.diary.ai

/** One analysis started by AiDraftSession for a photo at a form revision. */
data class AnalysisTicket(val photoSha256: String, val formRevision: Long)
