/*
 * Lists the states that sensor collection can be in.
 */
package ru.calrabex.diary.steps

enum class SensorCollectionStatus { STOPPED, STARTING, RUNNING, RESTRICTED, ERROR }
