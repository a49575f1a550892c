/*
 * Stores the counter state as JSON in a private preferences file, along with a separate flag for
 * pending reconciliation. Each write uses commit and checks its result, so a failed write throws
 * IllegalStateException.
 */
package ru.calrabex.diary.steps

import android.content.Context
import android.content.SharedPreferences
import ru.calrabex.diary.domain.diaryJson

class PreferenceStepStore(context: Context) : StepStore {
    private val prefs = context.getSharedPreferences("step-counter", Context.MODE_PRIVATE)
    fun reconciliationPending() = prefs.getBoolean(KEY_RECONCILE_PENDING, false)
    fun setReconciliationPending(value: Boolean) { check(prefs.edit().putBoolean(KEY_RECONCILE_PENDING, value).commit()) { "Не удалось сохранить состояние счётчика" } }
    /**
     * If nothing has been stored yet, load returns a default CounterState.
     */
    override fun load() = prefs.getString(KEY_STATE, null)?.let { diaryJson.decodeFromString<CounterState>(it) } ?: CounterState()
    override fun save(state: CounterState) = check(prefs.edit().putString(KEY_STATE, diaryJson.encodeToString(state)).commit()) { "Не удалось сохранить шаги" }
    private companion object { const val KEY_STATE = "state"; const val KEY_RECONCILE_PENDING = "reconcile-pending" }
}
