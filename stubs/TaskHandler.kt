/*
 * Stand-in for the core SDK's background execution: a Job and the per-instance task handler that
 * runs jobs and runnables in order on one background thread. A task that throws is logged.
 */
package com.moengage.core.internal.executor

import com.moengage.core.LogLevel
import com.moengage.core.internal.logger.Logger
import java.util.concurrent.Executors

class Job(val tag: String, val isSynchronous: Boolean, val runnable: () -> Unit)

class TaskHandler {
    private val executor = Executors.newSingleThreadExecutor { Thread(it, "PushBaseTasks").apply { isDaemon = true } }

    fun submit(job: Job) {
        run(job.tag, job.runnable)
    }

    fun submitRunnable(runnable: () -> Unit) {
        run("runnable", runnable)
    }

    fun executeRunnable(runnable: () -> Unit) {
        run("runnable", runnable)
    }

    private fun run(tag: String, task: () -> Unit) {
        executor.execute {
            try {
                task()
            } catch (t: Throwable) {
                Logger.print(LogLevel.ERROR, t) { "TaskHandler run() : $tag failed" }
            }
        }
    }
}
