package ru.calrabex.diary.ui.goals

import androidx.compose.runtime.MutableState
import androidx.compose.runtime.snapshots.SnapshotStateMap

/**
 * This forwards exactly as FirstFieldChangeHandler does, with the same arguments to change.
 * Instances compare by identity, not by their fields.
 */
internal class SecondFieldChangeHandler(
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
