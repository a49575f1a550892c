/*
 * Failure type for AI operations, caught by any IllegalStateException handler.
 */
package ru.calrabex.diary.ai

class AiServiceException(message: String) : IllegalStateException(message)
