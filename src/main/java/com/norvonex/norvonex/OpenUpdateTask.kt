/*
 * Opens the next step of an update and answers Flutter with what was opened. With installable set,
 * it starts the package installer on Prefs.uri if Prefs.mayInstall allows it, and otherwise
 * answers "failed". Without installable, it opens the system downloads screen.
 */
package com.norvonex.norvonex

import android.content.Intent
import android.util.Log

import io.flutter.plugin.common.MethodChannel

internal class OpenUpdateTask : Runnable {
    constructor(reply: MethodChannel.Result, installable: Boolean, activity: MainActivity) {
        this.reply = reply
        this.installable = installable
        this.activity = activity
    }
    override fun run() {
        val outcome = if (installable) {
            if (mayInstall(activity)) {
                try {
                    // The read-URI grant lets the installer app open the file behind the content
                    // URI; NEW_TASK starts it in a task of its own.
                    activity.startActivity(
                        Intent(Intent.ACTION_VIEW)
                            .setDataAndType(uri(activity), "application/vnd.android.package-archive")
                            .addFlags(
                                Intent.FLAG_ACTIVITY_NEW_TASK
                                    or Intent.FLAG_GRANT_READ_URI_PERMISSION
                            )
                    )
                    "started"
                } catch (t: Throwable) {
                    Log.w("AliVpn", "update: installer not opened (${t.javaClass.simpleName})")
                    // If the installer can't be started, the reply value comes from Prefs.fallback
                    // instead.
                    fallback(activity)
                }
            } else {
                "failed"
            }
        } else {
            try {
                activity.startActivity(
                    Intent("android.intent.action.VIEW_DOWNLOADS")
                        .addFlags(Intent.FLAG_ACTIVITY_NEW_TASK)
                )
                "downloads"
            } catch (t: Throwable) {
                // Only the exception class name is logged; the reply is then "failed".
                Log.w("AliVpn", "update: downloads not opened (${t.javaClass.simpleName})")
                "failed"
            }
        }
        // Unlike the other reply tasks, this one calls success directly rather than posting
        // through main.
        reply.success(outcome)
    }
    internal val reply: MethodChannel.Result
    internal val installable: Boolean
    internal val activity: MainActivity
}
