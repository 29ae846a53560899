/*
 * Answers one Flutter method call off the main thread, with job choosing the work. Job 0 hashes
 * an id through Prefs.sha256, job 1 asks LibXray.awgPing for a round-trip time, and any other
 * value passes config text to LibXray.awgProbe. Each job posts its result through the activity's
 * main handler.
 */
package com.norvonex.norvonex

import io.flutter.plugin.common.MethodCall
import io.flutter.plugin.common.MethodChannel

import libXray.LibXray

internal class CallReplyTask : Runnable {
    /**
     * This constructor always selects job 0.
     */
    constructor(activity: MainActivity, call: MethodCall, reply: MethodChannel.Result) {
        this.job = 0
        this.activity = activity
        this.call = call
        this.reply = reply
    }
    constructor(call: MethodCall, activity: MainActivity, reply: MethodChannel.Result, job: Int) {
        this.job = job
        this.call = call
        this.activity = activity
        this.reply = reply
    }
    override fun run() {
        when (job) {
            0 -> {
                val hash = try {
                    // A missing id becomes -1, and an error sends an empty string.
                    sha256(activity, call.argument<Number>("id")?.toLong() ?: -1L)
                } catch (t: Throwable) {
                    ""
                }
                activity.main.post { reply.success(hash) }
            }
            1 -> {
                val timeout = call.argument<Int>("timeout") ?: 2000
                val handle = AliVpnService.gamingHandle
                val src = AliVpnService.gamingSrc
                var rtt = -1
                // Pinging needs both AliVpnService.gamingSrc and a non-zero gamingHandle;
                // otherwise, or on error, -1 is sent, and the timeout defaults to 2000.
                if (src != null && handle != 0) {
                    try {
                        rtt = LibXray.awgPing(handle, src, "1.1.1.1", timeout)
                    } catch (t: Throwable) {
                    }
                }
                activity.main.post { reply.success(rtt) }
            }
            else -> {
                val uapi = call.argument<String>("uapi") ?: ""
                val timeout = call.argument<Int>("timeout") ?: 3000
                var probe = -1
                try {
                    // Each line of uapi is trimmed and rejoined with \n, which also removes \r
                    // from CRLF input; a failed probe leaves -1, and the timeout defaults to 3000.
                    probe = LibXray.awgProbe(uapi.lines().joinToString("\n") { it.trim() }, timeout)
                } catch (t: Throwable) {
                }
                activity.main.post { reply.success(probe) }
            }
        }
    }
    internal val job: Int
    internal val activity: MainActivity
    internal val call: MethodCall
    internal val reply: MethodChannel.Result
}
