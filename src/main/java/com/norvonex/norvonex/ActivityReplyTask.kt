/*
 * Runs one of three activity-side jobs on a worker thread and posts the result to the activity's
 * main handler to answer the Flutter reply.
 */
package com.norvonex.norvonex

import io.flutter.plugin.common.MethodChannel

import java.util.concurrent.TimeUnit

internal class ActivityReplyTask : Runnable {
    constructor(activity: MainActivity, reply: MethodChannel.Result, job: Int) {
        this.reply = reply
        this.job = job
        this.activity = activity
    }
    override fun run() {
        // Job 0 lists launcher apps (empty on error), 1 returns the filtered own log (empty
        // string on error), and any other value returns Prefs.opened.
        when (job) {
            0 -> {
                val apps = try {
                    activity.launcherApps()
                } catch (t: Throwable) {
                    emptyList()
                }
                activity.main.post { reply.success(apps) }
            }
            1 -> {
                val log = try { MainActivity.ownLog() } catch (t: Throwable) { "" }
                activity.main.post { reply.success(log) }
            }
            else -> {
                try {

                    // Waits at most 10 seconds on Prefs.reading when it is set; after a timeout or
                    // an interrupt it still reads Prefs.opened, which may then be null.
                    reading?.await(10, TimeUnit.SECONDS)

                } catch (e: InterruptedException) {

                }

                val file = opened

                // Cleared after reading, so the same value is handed out only once.
                opened = null

                activity.main.post { reply.success(file) }
            }
        }
    }
    internal val reply: MethodChannel.Result
    internal val job: Int
    internal val activity: MainActivity
}
