/*
 * Answers one Flutter method call off the main thread, with classId choosing the job. Job 0 hashes
 * an id through Prefs.sha256, job 1 asks LibXray.awgPing for a round-trip time, and any other
 * value passes config text to LibXray.awgProbe. Each job posts its result through the activity's
 * main handler.
 */
package com.norvonex.norvonex

import libXray.LibXray

internal class CallReplyTask : java.lang.Runnable{
    /**
     * This constructor always selects job 0.
     */
    public constructor(activity: MainActivity, call: io.flutter.plugin.`common`.MethodCall, reply: io.flutter.plugin.`common`.MethodChannel.Result) {
        this.`classId` = 0
        this.`activity` = activity
        this.`call` = call
        this.`reply` = reply
    }
    public constructor(call: io.flutter.plugin.`common`.MethodCall, activity: MainActivity, reply: io.flutter.plugin.`common`.MethodChannel.Result, classId: kotlin.Int) {
        this.`classId` = classId
        this.`call` = call
        this.`activity` = activity
        this.`reply` = reply
    }
    public override fun run() {
        when(this.`classId`) {
            0 -> {
                val hash = try {
                    // A missing id becomes -1, and an error sends an empty string.
                    sha256(`activity`, `call`.argument<Number>("id")?.toLong() ?: -1L)
                } catch (t: Throwable) {
                    ""
                }
                `activity`.main.post { `reply`.success(hash) }
            }
            1 -> {
                val timeout = `call`.argument<kotlin.Int>("timeout") ?: 2000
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
                `activity`.main.post { `reply`.success(rtt) }
            }
            else -> {
                val uapi = `call`.argument<String>("uapi") ?: ""
                val timeout = `call`.argument<kotlin.Int>("timeout") ?: 3000
                var probe = -1
                try {
                    // Each line of uapi is trimmed and rejoined with \n, which also removes \r
                    // from CRLF input; a failed probe leaves -1, and the timeout defaults to 3000.
                    probe = LibXray.awgProbe(uapi.lines().joinToString("\n") { it.trim() }, timeout)
                } catch (t: Throwable) {
                }
                `activity`.main.post { `reply`.success(probe) }
            }
        }
    }
    internal val `classId`: kotlin.Int
    internal val `activity`: MainActivity
    internal val `call`: io.flutter.plugin.`common`.MethodCall
    internal val `reply`: io.flutter.plugin.`common`.MethodChannel.Result
}
