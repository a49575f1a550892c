/*
 * Four topic kinds as plain constants that carry no titles or data.
 */
package ru.calrabex.diary.goals

enum class GoalAiTopic { EXPLAIN, DINNER, DAY_REVIEW, CATALOG }
