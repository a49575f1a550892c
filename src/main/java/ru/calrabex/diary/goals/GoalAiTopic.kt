package ru.calrabex.diary.goals

enum class GoalAiTopic { NORMAL, EXPLAIN, DINNER, DAY_REVIEW, CATALOG }
