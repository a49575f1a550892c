/*
 * Snapshot of update-check state: installed app, fetched manifest, decision, download progress and
 * error.
 */
package ru.calrabex.diary.updates

data class UpdateUiState(
    val installed: InstalledApp,
    val enabled: Boolean,
    val manifest: UpdateManifest? = null,
    val decision: UpdateDecision = UpdateDecision.CURRENT,
    val checked: Boolean = false,
    val checking: Boolean = false,
    val downloading: Boolean = false,
    val downloadedBytes: Long = 0L,
    val ready: Boolean = false,
    val dismissed: Boolean = false,
    val error: String? = null,
) {
    /**
     * True only if enabled, decision is AVAILABLE and not dismissed; a dismissed AVAILABLE state
     * stays hidden.
     */
    val noticeVisible: Boolean
        get() = enabled && decision == UpdateDecision.AVAILABLE && !dismissed
}
