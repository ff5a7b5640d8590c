/*
 * Shadows the platform JobScheduler implementation, so the intent of each enqueued work item is
 * kept in one shared list. DartApp.runQueuedWork drains that list, and DartApp's constructor
 * clears it.
 */
package com.brinevex.time.widgets.services

import android.app.job.JobInfo
import android.app.job.JobWorkItem
import android.content.Intent
import org.robolectric.annotation.Implementation
import org.robolectric.annotation.Implements
import org.robolectric.shadows.ShadowJobScheduler

/** Robolectric drops enqueued work; this keeps it, for DartApp.runQueuedWork to run. */
@Implements(className = "android.app.JobSchedulerImpl", isInAndroidSdk = false)
class WorkRecordingJobScheduler : ShadowJobScheduler.ShadowJobSchedulerImpl() {
    @Implementation
    override fun enqueue(job: JobInfo, work: JobWorkItem): Int {
        // The intent is recorded before delegating, so the parent shadow still does its own
        // bookkeeping and gives its own return value.
        queuedWork.add(work.intent)
        return super.enqueue(job, work)
    }

    companion object {
        /**
         * The list lives in the companion object, so every shadow instance and every test share it
         * until it is cleared.
         */
        val queuedWork = mutableListOf<Intent>()
    }
}
