package ru.calrabex.diary.ai

/** Доступ к ИИ не получен. */
class AiAccessRequiredException : IllegalStateException(
    "Доступ к ИИ пока не активен. Откройте «ИИ и подписка» в профиле и введите промокод.",
)
