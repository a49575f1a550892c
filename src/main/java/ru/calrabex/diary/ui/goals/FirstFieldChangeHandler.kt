package ru.calrabex.diary.ui.goals

import androidx.compose.runtime.MutableState
import androidx.compose.runtime.snapshots.SnapshotStateMap

/**
 * This is a named (key, value) callback that forwards to change with its captured state. It is not
 * a data class, so instances compare by identity.
 */
internal class FirstFieldChangeHandler(
    private val fields: SnapshotStateMap<String, String>,
    private val busy: MutableState<Boolean>,
    private val error: MutableState<String?>,
    private val status: MutableState<String?>,
    private val individualPlan: MutableState<Boolean>,
    private val energyAccepted: MutableState<Boolean>
) : (String, String) -> Unit {
    override fun invoke(key: String, value: String) =
        change(fields, busy, error, status, individualPlan, energyAccepted, key, value)
}
