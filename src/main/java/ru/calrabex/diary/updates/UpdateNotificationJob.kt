/*
 * Runs a background check for a newer app version as a JobService. onStartJob declines when
 * notifications are off or would be invisible; otherwise it fetches the latest manifest in a
 * coroutine and passes it to UpdateNotifications.consider. Each start is tracked as a Run that
 * holds its params, its coroutine and an unsubscribe callback for the disabled listener. Only the
 * Run stored in active may deliver a result or call finish, so a replaced or stopped run exits
 * silently. stop, onStopJob, the disabled listener and onDestroy all tear a run down through the
 * same stop path.
 */
package ru.calrabex.diary.updates

import android.app.job.JobParameters
import android.app.job.JobService
import java.util.concurrent.CancellationException
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.CoroutineStart
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.Job
import kotlinx.coroutines.SupervisorJob
import kotlinx.coroutines.cancel
import kotlinx.coroutines.ensureActive
import kotlinx.coroutines.launch
import ru.calrabex.diary.DiaryApplication

open class UpdateNotificationJob : JobService() {
    /**
     * Main.immediate keeps the reads and writes of active on the main thread, where the JobService
     * callbacks also run. SupervisorJob keeps one failed launch from cancelling the scope.
     */
    private val scope = CoroutineScope(SupervisorJob() + Dispatchers.Main.immediate)
    private var active: Run? = null

    private class Run(val params: JobParameters) {
        var work: Job? = null
        var unsubscribe: (() -> Unit)? = null
    }

    protected open fun notifications(): UpdateNotifications =
        (application as? DiaryApplication)?.updateNotifications ?: UpdateNotifications(this)

    protected open fun finish(params: JobParameters) {
        // needsReschedule is false because the periodic schedule already brings the next run.
        jobFinished(params, false)
    }

    override fun onStartJob(params: JobParameters): Boolean {
        val notifications = notifications()
        if (!notifications.isEnabled() || !notifications.canNotify()) return false

        active?.let(::stop)
        val run = Run(params)
        active = run
        // If notifications are disabled elsewhere, this run is stopped, but only while it is still
        // the current one.
        run.unsubscribe = notifications.observeDisabled { if (active === run) stop(run) }
        // LAZY start lets run.work be assigned before the body can run, so a stop fired during the
        // body always finds the job to cancel.
        val job = scope.launch(start = CoroutineStart.LAZY) {
            try {
                val manifest = fetchLatest()
                // Drops the fetched manifest if the run was cancelled during the fetch.
                ensureActive()
                if (active === run) notifications.consider(manifest)
            } catch (error: Exception) {
                // Failures from fetching or considering are swallowed so the run still finishes;
                // cancellation is rethrown so coroutine cancellation keeps working.
                if (error is CancellationException) throw error
            } finally {
                // Unsubscribe and finish the job whatever the outcome.
                run.unsubscribe?.invoke()
                run.unsubscribe = null
                // stop clears active first, so a stopped or replaced run skips jobFinished here.
                if (active === run) {
                    active = null
                    finish(params)
                }
            }
        }
        run.work = job
        job.start()
        return true
    }

    override fun onStopJob(params: JobParameters): Boolean {
        // A run is cancelled only when its job id matches the stopped job.
        active?.takeIf { it.params.jobId == params.jobId }?.let(::stop)
        return false // Do not ask the scheduler to retry.
    }

    private fun stop(run: Run) {
        // Clearing active before cancelling makes the coroutine's finally block skip finish for
        // this run.
        if (active === run) active = null
        run.unsubscribe?.invoke()
        run.unsubscribe = null
        run.work?.cancel()
    }

    override fun onDestroy() {
        active?.let(::stop)
        scope.cancel() // Service-scoped: dies with the service.
        super.onDestroy()
    }

    protected open suspend fun fetchLatest(): UpdateManifest = PublicUpdateMetadataClient().latest()
}
