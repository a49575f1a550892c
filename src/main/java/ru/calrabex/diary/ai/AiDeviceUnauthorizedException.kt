/*
 * Signals an illegal state with a fixed, user-facing message about restoring AI access.
 */
package ru.calrabex.diary.ai

class AiDeviceUnauthorizedException : IllegalStateException(
    "Подключение ИИ недоступно. Восстановите доступ в разделе «ИИ и подписка»."
)
