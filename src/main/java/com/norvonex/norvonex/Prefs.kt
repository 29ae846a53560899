/*
 * Collects the app's native helpers as top-level functions: the menu language read from the
 * Flutter preference store, notification channels and builders, the two sign-in reminder alarms,
 * system settings pages, the phone's place and its name, the downloaded update's state, hash,
 * signature and removal, shared-file intake, and saving and resuming the VPN. take sets reading
 * before the background read starts and fills opened before releasing it, so a waiter on the latch
 * finds the file. schedule clears the old nudges before saving new ones. Each asynchronous
 * location path ends in a finish guarded to answer exactly once.
 */
@file:JvmName("Prefs")

package com.norvonex.norvonex

import android.Manifest
import android.app.Activity
import android.app.AlarmManager
import android.app.DownloadManager
import android.app.Notification
import android.app.NotificationChannel
import android.app.NotificationManager
import android.app.PendingIntent
import android.content.ComponentName
import android.content.ContentResolver
import android.content.Context
import android.content.Intent
import android.content.pm.PackageManager
import android.location.Address
import android.location.Geocoder
import android.location.Location
import android.location.LocationListener
import android.location.LocationManager
import android.net.Uri
import android.os.Build
import android.os.Bundle
import android.os.CancellationSignal
import android.os.Handler
import android.os.Looper
import android.os.Parcelable
import android.provider.OpenableColumns
import android.provider.Settings
import android.util.Base64
import android.util.Log

import com.norvonex.app.R

import java.io.ByteArrayOutputStream
import java.io.File
import java.io.FileInputStream
import java.io.IOException
import java.security.KeyFactory
import java.security.MessageDigest
import java.security.NoSuchAlgorithmException
import java.security.Signature
import java.security.spec.X509EncodedKeySpec
import java.util.Locale
import java.util.concurrent.CountDownLatch
import java.util.concurrent.Executor
import java.util.concurrent.atomic.AtomicBoolean

import org.json.JSONArray
import org.json.JSONObject

/** The app's own native preferences file. */
private const val PREFS = "norvonex_native"

/** The menu language right now (Flutter keeps it under a prefixed key). */
fun english(context: Context): Boolean =
    context.getSharedPreferences("FlutterSharedPreferences", Context.MODE_PRIVATE)
        .getString("flutter.lang_now", "fa") == "en"

/** The Persian text [fa] or the English text [en], by the menu language. */
fun tr(context: Context, fa: String, en: String): String =
    if (english(context)) en else fa

/** Persian digits in place of ASCII ones. Leaves everything else as it is. */
fun faDigits(s: String): String = s.map { c ->
    if (c in '0'..'9') ('\u06F0' + (c - '0')) else c
}.joinToString("")

/** Creates the channel, or renames it when its name has changed. */
fun channel(context: Context, id: String, name: String, importance: Int) {
    // Channels exist only from API 26; below that this returns and builder maps the importance to
    // a priority instead.
    if (Build.VERSION.SDK_INT < Build.VERSION_CODES.O) return
    val manager = context.getSystemService(NotificationManager::class.java) ?: return
    // A missing channel has a null name, which never equals name, so it gets created. Re-creating
    // an existing id updates its name, so after a language switch the next call renames the
    // channel.
    if (manager.getNotificationChannel(id)?.name != name) {
        manager.createNotificationChannel(NotificationChannel(id, name, importance))
    }
}

/** A notification builder, coloured like the rest of the app on every
 * Android version. [priority] is the channel importance, mapped to a
 * pre-O priority. */
fun builder(priority: Int, context: Context, channel: String): Notification.Builder {
    // Example: on a pre-O phone, priority 3 gets PRIORITY_DEFAULT, 4 and up get HIGH, and 2 and
    // below get LOW. From O on, the channel carries the importance and priority is not used.
    val b = when {
        Build.VERSION.SDK_INT >= Build.VERSION_CODES.O ->
            Notification.Builder(context, channel)
        else -> @Suppress("DEPRECATION") Notification.Builder(context)
            .setPriority(
                when {
                    priority >= NotificationManager.IMPORTANCE_HIGH -> Notification.PRIORITY_HIGH
                    priority <= NotificationManager.IMPORTANCE_LOW -> Notification.PRIORITY_LOW
                    else -> Notification.PRIORITY_DEFAULT
                }
            )
    }
    // The hex literal is beyond Int's range, so Kotlin types it as Long; toInt keeps its low 32
    // bits, the ARGB int that setColor takes.
    return b.setColor(0xFF2F6BFF.toInt())
}

/** Request codes of the two sign-in alarms. */
val codes = intArrayOf(9101, 9102)

/** Put the two alerts on the clock, skipping moments less than a minute away. */
fun arm(context: Context, nudges: JSONArray, notice: String) {
    val alarms = context.getSystemService(AlarmManager::class.java) ?: return
    val now = System.currentTimeMillis()
    // Capped at two because codes has two request codes and i indexes it; any further entries are
    // ignored.
    val count = minOf(nudges.length(), 2)
    for (i in 0 until count) {
        // A non-object entry is skipped but still uses up its index, so entry 1 always goes with
        // codes[1] and key "signin:2".
        val nudge = nudges.optJSONObject(i) ?: continue
        // optLong gives 0 for a missing "at", which is in the past, so the next check skips that
        // entry.
        val due = nudge.optLong("at")
        // Example: with now at 1,000,000 ms, a due time of 1,050,000 is inside the 60,000 ms
        // margin and is skipped, while 1,070,000 is armed.
        if (due <= now + 60_000L) continue
        // FLAG_UPDATE_CURRENT overwrites the extras of an existing pending intent with the same
        // code, so re-arming replaces the old title and text.
        alarms.set(
            AlarmManager.RTC_WAKEUP,
            due,
            PendingIntent.getBroadcast(
                context, codes[i],
                Intent(context, ReminderReceiver::class.java)
                    .putExtra("key", "signin:${i + 1}")
                    .putExtra("title", nudge.optString("title"))
                    .putExtra("text", nudge.optString("text"))
                    .putExtra("channel", "gift")
                    .putExtra("channel_name", notice),
                PendingIntent.FLAG_UPDATE_CURRENT or PendingIntent.FLAG_IMMUTABLE,
            ),
        )
    }
}

/** Save the sign-in nudges and put them on the clock. */
fun schedule(context: Context, nudges: JSONArray, notice: String) {
    // cancel also deletes the saved keys, so it must run before the new values are written; in the
    // other order the fresh nudges would be erased.
    cancel(context)
    context.getSharedPreferences(PREFS, Context.MODE_PRIVATE).edit()
        .putString("signin_nudge", nudges.toString())
        .putString("signin_nudge_ch", notice)
        .apply()
    // The stored copy is the whole array, including entries that arm skips as too near or already
    // past.
    arm(context, nudges, notice)
}

/** Lift the clock and forget the saved nudges. */
fun cancel(context: Context) {
    // Nullable: the saved nudges are still forgotten below even when there is no AlarmManager.
    val alarms = context.getSystemService(AlarmManager::class.java)
    for (code in codes) {
        // Intent matching ignores extras, so this bare intent with the same receiver and request
        // code finds the one arm made. FLAG_NO_CREATE returns null, and nothing is created, when
        // no such intent exists.
        val intent = PendingIntent.getBroadcast(
            context, code,
            Intent(context, ReminderReceiver::class.java),
            PendingIntent.FLAG_NO_CREATE or PendingIntent.FLAG_IMMUTABLE,
        ) ?: continue
        alarms?.cancel(intent)
        // Cancelling the PendingIntent as well makes later FLAG_NO_CREATE lookups return null.
        intent.cancel()
    }
    context.getSharedPreferences(PREFS, Context.MODE_PRIVATE).edit()
        .remove("signin_nudge").remove("signin_nudge_ch").apply()
}

/**
 * Volatile, so a write on one thread is seen by reads on other threads; it starts as "off".
 */
@Volatile
@JvmField
var last: String = "off"

var listener: ((String) -> Unit)? = null

/** The shared or opened file [take] last read, as its name and text. */
@Volatile
var opened: Map<String, Any>? = null

/** Released once [opened] holds the file [take] handed over. */
@Volatile
var reading: CountDownLatch? = null

/** Open the phone's settings page for [what] ("location" / "battery" /
 * "vpn" / "autostart" / "hotspot"); other values fall back to the
 * app's own details page. Each candidate that fails to open is
 * skipped for the next one. Returns whether one opened. */
fun open(activity: Activity, what: String): Boolean {
    val pkg = activity.packageName
    // The app's own details page closes most of the lists, so a working fallback usually exists.
    val details = Intent(Settings.ACTION_APPLICATION_DETAILS_SETTINGS, Uri.parse("package:$pkg"))
    val candidates = when (what) {
        "location" -> listOf(Intent(Settings.ACTION_LOCATION_SOURCE_SETTINGS), details)
        "battery" -> listOf(
            // Xiaomi's battery saver page for this app
            Intent().setComponent(ComponentName(
                "com.miui.powerkeeper",
                "com.miui.powerkeeper.ui.HiddenAppsConfigActivity"))
                .putExtra("package_name", pkg)
                .putExtra("package_label", "NorvoNex"),
            details,
        )
        "vpn" -> listOf(Intent(Settings.ACTION_VPN_SETTINGS), Intent(Settings.ACTION_WIRELESS_SETTINGS))
        "autostart" -> listOf(
            Intent().setComponent(ComponentName(
                "com.miui.securitycenter",
                "com.miui.permcenter.autostart.AutoStartManagementActivity")),
            Intent("miui.intent.action.OP_AUTO_START").addCategory(Intent.CATEGORY_DEFAULT),
            details,
        )
        "hotspot" -> listOf(
            Intent("android.settings.TETHER_SETTINGS"),
            Intent().setComponent(ComponentName(
                "com.android.settings", "com.android.settings.TetherSettings")),
            Intent(Settings.ACTION_WIRELESS_SETTINGS),
        )
        else -> listOf(details)
    }
    // Candidates are tried in order and the first startActivity that does not throw wins, so a
    // vendor-specific page listed first is preferred where the phone has it.
    for (intent in candidates) {
        try {
            activity.startActivity(intent)
            return true
        } catch (other: Throwable) {
            // Catching Throwable covers a missing activity as well as a refused component, so a
            // bad candidate only logs and the loop moves on.
            Log.w("AliVpn", "settings $what: ${other.javaClass.simpleName}")
        }
    }
    // Reached only when every candidate threw, for example "hotspot" on a phone where none of its
    // three pages resolves.
    return false
}

/** The phone's place: a last-known fix under half an hour old, or else
 * one fresh fix, named when the geocoder can. */
fun read(context: Context, answer: (Map<String, Any?>) -> Unit) {
    val manager = context.getSystemService(LocationManager::class.java)
    if (manager == null) {
        // With no LocationManager the answer is given synchronously, before any lookup.
        answer(mapOf("state" to "none")); return
    }
    // isLocationEnabled needs API 28; older phones are taken as on and left to the providers
    // below.
    val on = Build.VERSION.SDK_INT < Build.VERSION_CODES.P ||
        manager.isLocationEnabled
    if (!on) {
        answer(mapOf("state" to "off")); return
    }
    // Passive applies too -- a ping from another app also leaves a fix behind.
    val providers = buildList {
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.S &&
            manager.isProviderEnabled(LocationManager.FUSED_PROVIDER))
            add(LocationManager.FUSED_PROVIDER)
        if (manager.isProviderEnabled(LocationManager.NETWORK_PROVIDER))
            add(LocationManager.NETWORK_PROVIDER)
        add(LocationManager.PASSIVE_PROVIDER)
    }
    // Each provider's last fix is read, and the newest by time is kept, whichever provider gave
    // it.
    val best = providers.mapNotNull { provider ->
        try {
            manager.getLastKnownLocation(provider)
        } catch (denied: SecurityException) {
            // One refused provider must not throw the whole reading away.
            null
        }
    }
        .maxByOrNull { it.time }
    // Example: a fix 25 minutes old (1,500,000 ms) is under the 1,800,000 ms limit and is named at
    // once; one 40 minutes old falls through to a fresh request.
    if (best != null && System.currentTimeMillis() - best.time < 30 * 60_000L) {
        named(context, best, answer); return
    }
    // Nothing recent enough -- ask the first provider once; the older
    // fix, if any, is the fallback.
    val once = AtomicBoolean(false)

    /** Answer once, with a fresh fix, the older one, or none. */
    fun finish(fresh: Location?) {
        // compareAndSet lets only one of the fix callback, the timeout and the error path answer;
        // every later call returns at once.
        if (!once.compareAndSet(false, true)) return
        // A null fresh fix (timeout, error or null callback) falls back to the stale best, which
        // may itself be null.
        val fix = fresh ?: best
        Log.i("AliVpn", "phone place: ${if (fresh != null) "fresh" else if (best != null) "older" else "none"}")
        if (fix == null) answer(mapOf("state" to "none")) else named(context, fix, answer)
    }

    val ring = Handler(Looper.getMainLooper())
    val provider = providers.first()
    // When only passive is available no fresh fix is requested, and the older fix, or none, is
    // answered at once.
    if (provider == LocationManager.PASSIVE_PROVIDER) {
        finish(null); return
    }
    try {
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.R) {
            // One-shot request, answered straight to the caller.
            val signal = CancellationSignal()
            // The callback runs on the main executor and may pass null, which finish treats as no
            // fresh fix.
            manager.getCurrentLocation(provider, signal, context.mainExecutor) { got ->
                finish(got)
            }
            // Give up after 20 s and answer with what we have.
            ring.postDelayed({ signal.cancel(); finish(null) }, 20000L)
        } else {
            @Suppress("DEPRECATION")
            val one = object : LocationListener {
                override fun onLocationChanged(location: Location) {
                    // Removing the listener on the first fix stops the request, so the timeout's
                    // removeUpdates later has nothing left to remove.
                    manager.removeUpdates(this)
                    finish(location)
                }
                override fun onProviderEnabled(provider: String) {}
                override fun onProviderDisabled(provider: String) {}
                @Deprecated("needed before API 30")
                override fun onStatusChanged(p0: String?, p1: Int, p2: Bundle?) {}
            }
            @Suppress("DEPRECATION")
            manager.requestSingleUpdate(provider, one, Looper.getMainLooper())
            // This timeout fires even after a fix has arrived; the guard in finish turns its
            // answer into a no-op.
            ring.postDelayed({
                manager.removeUpdates(one)
                finish(null)
            }, 20000L)
        }
    } catch (gone: Throwable) {
        Log.w("AliVpn", "phone place: ${gone.javaClass.simpleName}")
        finish(null)
    }
}

/** Name a fix with the phone's geocoder, in the menu language. The
 * coordinates always ride along; without a name they answer alone. */
fun named(context: Context, where: Location, answer: (Map<String, Any?>) -> Unit) {
    val at = mapOf("state" to "ok", "lat" to where.latitude, "lon" to where.longitude)
    // With no geocoder backend the bare coordinates are answered synchronously.
    if (!Geocoder.isPresent()) { answer(at); return }
    // One answer -- the platform calls and the timeout below race.
    val once = AtomicBoolean(false)

    fun finish(address: Address?) {
        if (!once.compareAndSet(false, true)) return
        Log.i("AliVpn", "phone place: ${if (address != null) "named" else "not named"}")
        // Only non-null address fields are added. Example: an address with just locality and
        // countryCode answers the coordinates plus "city" and "cc".
        if (address == null) answer(at) else answer(at + listOfNotNull(
            address.locality?.let { "city" to it },
            address.subAdminArea?.let { "county" to it },
            address.adminArea?.let { "region" to it },
            address.countryCode?.let { "cc" to it },
        ).toMap())
    }

    try {
        // Names come back in the menu language, and Persian for Iran otherwise.
        val lang = if (english(context)) Locale.ENGLISH
            else Locale("fa", "IR")
        val geocoder = Geocoder(context, lang)
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.TIRAMISU)
            // The listener may report an empty list; firstOrNull turns that into null, and the
            // answer has no name.
            geocoder.getFromLocation(where.latitude, where.longitude, 1, object : Geocoder.GeocodeListener {
                override fun onGeocode(addresses: MutableList<Address>) {
                    finish(addresses.firstOrNull())
                }
                override fun onError(errorMessage: String?) {
                    finish(null)
                }
            })
        else // no callback before API 33 -- the blocking call goes off the main thread
            Thread { finish(try {
                @Suppress("DEPRECATION")
                geocoder.getFromLocation(where.latitude, where.longitude, 1)?.firstOrNull()
            } catch (_: Throwable) { null }) }.start()
        // Answer without a name if the geocoder stays silent.
        Handler(Looper.getMainLooper()).postDelayed({ finish(null) }, 10_000L)
    } catch (gone: Throwable) {
        // A throw while starting the lookup answers with the coordinates alone.
        Log.w("AliVpn", "phone place name: ${gone.javaClass.simpleName}")
        finish(null)
    }
}

/** Where the downloaded update apk is kept. */
fun file(context: Context): File {
    // The update directory is not created here, so whoever writes the apk must create it first.
    val dir = File(context.cacheDir, "update")
    return File(dir, "NorvoNex-update.apk")
}

/** The update provider's content uri for the apk. */
fun uri(context: Context): Uri {
    return Uri.Builder()
        .scheme("content")
        .authority("${context.packageName}.update")
        .path("NorvoNex-update.apk")
        .build()
}

/** Whether the app declares the permission to install packages. */
fun mayInstall(context: Context): Boolean {
    // A failed package lookup counts as no declared permissions.
    val requested = try {
        context.packageManager.getPackageInfo(context.packageName, PackageManager.GET_PERMISSIONS)
            .requestedPermissions
    } catch (_: Throwable) { null }
    // requestedPermissions is null when the app requests none; == true makes that false.
    return requested?.contains(Manifest.permission.REQUEST_INSTALL_PACKAGES) == true
}

/** Open the system's downloads list; returns "downloads", or "failed". */
fun fallback(activity: Activity): String = try {
    activity.startActivity(
        Intent(DownloadManager.ACTION_VIEW_DOWNLOADS).addFlags(Intent.FLAG_ACTIVITY_NEW_TASK)
    )
    "downloads"
} catch (other: Throwable) {
    Log.w("AliVpn", "update: downloads not opened (${other.javaClass.simpleName})")
    "failed"
}

/** The downloader's progress for [id]: its state, bytes so far and total. */
fun status(context: Context, id: Long): Map<String, Any> {
    // Any failure, including the lack of a DownloadManager, reports "gone", the same as an id with
    // no entry.
    try {
        val manager = context.getSystemService(DownloadManager::class.java)
        val cursor = manager!!.query(DownloadManager.Query().setFilterById(id))
            ?: return mapOf("state" to "gone")
        cursor.use {
            // An id the downloader no longer knows has no row and gets "gone".
            if (!it.moveToFirst()) return mapOf("state" to "gone")
            // STATUS_RUNNING and any code not listed fall through to "running".
            val state = when (it.getInt(it.getColumnIndexOrThrow(DownloadManager.COLUMN_STATUS))) {
                DownloadManager.STATUS_PENDING -> "pending"
                DownloadManager.STATUS_PAUSED -> "paused"
                DownloadManager.STATUS_SUCCESSFUL -> "done"
                DownloadManager.STATUS_FAILED -> "failed"
                else -> "running"
            }
            val got = it.getLong(it.getColumnIndexOrThrow(DownloadManager.COLUMN_BYTES_DOWNLOADED_SO_FAR))
            // The total can be -1 while the size is still unknown, so it must be checked before
            // dividing.
            val total = it.getLong(it.getColumnIndexOrThrow(DownloadManager.COLUMN_TOTAL_SIZE_BYTES))
            return mapOf("state" to state, "got" to got, "total" to total)
        }
    } catch (other: Throwable) {
        Log.w("AliVpn", "update: download state unknown (${other.javaClass.simpleName})")
        return mapOf("state" to "gone")
    }
}

/** The downloaded file's sha-256, as lowercase hex. */
@Throws(IOException::class, NoSuchAlgorithmException::class)
fun sha256(context: Context, id: Long): String {
    val digest = MessageDigest.getInstance("SHA-256")
    val manager = context.getSystemService(DownloadManager::class.java)
    // A missing or unfinished download makes openDownloadedFile throw an IOException to the
    // caller; use closes the descriptor and the stream even then.
    manager!!.openDownloadedFile(id).use { descriptor ->
        FileInputStream(descriptor.fileDescriptor).use { stream ->
            val buf = ByteArray(65536)
            while (true) {
                // Reading 64 KiB at a time keeps memory flat for a large apk; read returns -1 at
                // the end.
                val n = stream.read(buf)
                if (n < 0) break
                digest.update(buf, 0, n)
            }
        }
        // Every byte becomes two hex digits, negative ones too: -1 gives "ff" and 10 gives "0a",
        // so the 32-byte digest yields 64 characters.
        return digest.digest().joinToString("") { "%02x".format(it) }
    }
}

/**
 * Take a shared or opened file when the app was woken for one: read it
 * on [work] into [opened], releasing [reading] once it is in, and clear
 * the intent so it is not taken twice.
 */
fun take(activity: MainActivity, intent: Intent?, work: Executor) {
    val arrived = intent ?: return
    // SEND carries the file in EXTRA_STREAM and VIEW carries it as data; any other action gives
    // null and returns without touching opened or reading.
    val uri = when (arrived.action) {
        Intent.ACTION_SEND ->
            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.TIRAMISU)
                // API 33+ has the typed getter. Earlier, the untyped extra is cast, and a non-Uri
                // extra becomes null.
                arrived.getParcelableExtra(Intent.EXTRA_STREAM, Uri::class.java)
            else
                @Suppress("DEPRECATION")
                arrived.getParcelableExtra<Parcelable>(Intent.EXTRA_STREAM) as? Uri
        Intent.ACTION_VIEW -> arrived.data
        else -> null
    } ?: return
    val context = activity.applicationContext
    // reading is set before the work starts, so anyone who picks up the new latch waits for this
    // read and not an older one.
    val waiting = CountDownLatch(1)
    reading = waiting
    work.execute {
        // This is the (Context, Uri) reader at the end of the file, not the location reader. It
        // never throws, so the latch below is always released, and opened is null for a file that
        // is too large or unreadable.
        val got = read(context, uri)
        opened = got
        waiting.countDown()
    }
    // Example: "android.intent.action.SEND" is logged as SEND.
    val shape = arrived.action?.substringAfterLast('.')
    Log.i("AliGameFile", "file received ($shape)")
    // Rewriting the intent in place leaves ACTION_MAIN with no uri, so a later pass over the same
    // intent takes nothing and the file is not read twice.
    arrived.action = Intent.ACTION_MAIN
    arrived.data = null
    arrived.removeExtra(Intent.EXTRA_STREAM)
}

/** Start the VPN service again when a saved config exists. */
fun startSaved(context: Context) {
    // With no saved config there is nothing to resume, and no service starts.
    if (!File(context.filesDir, "last_vpn.json").exists()) return
    val intent = Intent(context, AliVpnService::class.java)
    // From API 26 a background start must be a foreground-service start, and the service must then
    // call startForeground.
    if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
        context.startForegroundService(intent)
    } else {
        context.startService(intent)
    }
}

/** Tell the user the VPN dropped, with a Connect action that resumes it. */
fun noticeDropped(context: Context) {
    try {
        val manager = context.getSystemService(NotificationManager::class.java) ?: return
        // On API 33+ with notifications turned off, nothing is posted and no channel is created.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.TIRAMISU && !manager.areNotificationsEnabled()) return
        // builder maps IMPORTANCE_DEFAULT to PRIORITY_DEFAULT below O.
        channel(
            context, "vpn_drop",
            if (english(context)) "Connection dropped"
            else "\u0642\u0637\u0639 \u0634\u062f\u0646 \u0627\u062a\u0635\u0627\u0644",
            NotificationManager.IMPORTANCE_DEFAULT,
        )
        // Tapping the body opens MainActivity. Request code 0 keeps this intent apart from the
        // resume intent's code 3.
        val launch = PendingIntent.getActivity(
            context, 0,
            Intent(context, MainActivity::class.java),
            PendingIntent.FLAG_UPDATE_CURRENT or PendingIntent.FLAG_IMMUTABLE,
        )
        // The RESUME action sets this start apart from startSaved's start, which has no action.
        val intent = Intent(context, AliVpnService::class.java).setAction("com.norvonex.vpn.RESUME")
        // Mirrors startSaved: a foreground-service PendingIntent from API 26, a plain service one
        // before it.
        val resume = if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O)
            PendingIntent.getForegroundService(
                context, 3, intent,
                PendingIntent.FLAG_UPDATE_CURRENT or PendingIntent.FLAG_IMMUTABLE,
            )
        else
            PendingIntent.getService(
                context, 3, intent,
                PendingIntent.FLAG_UPDATE_CURRENT or PendingIntent.FLAG_IMMUTABLE,
            )
        val text = if (english(context))
            "The server stopped answering, so the VPN was turned off. Tap Connect, or open the app, to connect again."
        else
            "\u0633\u0631\u0648\u0631 \u062c\u0648\u0627\u0628 \u0646\u062f\u0627\u062f \u0648 VPN \u062e\u0627\u0645\u0648\u0634 \u0634\u062f. \u0628\u0631\u0627\u06cc \u0648\u0635\u0644 \u0634\u062f\u0646 \u062f\u0648\u0628\u0627\u0631\u0647 \u00ab\u0648\u0635\u0644 \u0634\u0648\u00bb \u0631\u0627 \u0628\u0632\u0646 \u06cc\u0627 \u0627\u067e \u0631\u0627 \u0628\u0627\u0632 \u06a9\u0646."
        val notification = builder(NotificationManager.IMPORTANCE_DEFAULT, context, "vpn_drop")
            .setSmallIcon(R.drawable.ic_vpn)
            .setContentTitle(
                if (english(context)) "NorvoNex disconnected"
                else "\u0627\u062a\u0635\u0627\u0644 NorvoNex \u0642\u0637\u0639 \u0634\u062f"
            )
            .setContentText(text)
            .setStyle(Notification.BigTextStyle().bigText(text))
            .setAutoCancel(true)
            .setContentIntent(launch)
            .addAction(
                Notification.Action.Builder(
                    null,
                    if (english(context)) "Connect" else "\u0648\u0635\u0644 \u0634\u0648",
                    resume,
                ).build()
            )
            .setGroup("vpn_drop")
            .build()
        // The fixed id means a later drop replaces this notice instead of adding a second one.
        manager.notify(8, notification)
    } catch (failed: Throwable) {
        // Every failure is logged and swallowed, so a notice problem never reaches the caller.
        Log.w("AliVpn", "drop notice", failed)
    }
}

/**
 * Check the base64 [signature] over [data] against the update public
 * key. Anything but a clean yes counts as no.
 */
fun verify(data: ByteArray, signature: String): Boolean = try {
    // The public key is rebuilt on every call from the embedded X.509-encoded EC key.
    val key = KeyFactory.getInstance("EC").generatePublic(
        X509EncodedKeySpec(
            Base64.decode(
                "MFkwEwYHKoZIzj0CAQYIKoZIzj0DAQcDQgAE8pRsovJfJVAobIZTwVLbGnG5NSgZbwaRANxOXIFgCOSqvo8oWvs1qHdd7o5mMLkTS5ZsFCA1UeujVAQXKV05aw==",
                Base64.DEFAULT,
            )
        )
    )
    val check = Signature.getInstance("SHA256withECDSA")
    check.initVerify(key)
    check.update(data)
    // trim removes surrounding whitespace, such as a trailing newline, before decoding. A mismatch
    // returns false, and a malformed signature throws into the catch, which also returns false.
    check.verify(Base64.decode(signature.trim(), Base64.DEFAULT))
} catch (failed: Throwable) {
    Log.w("AliVpn", "update: signature check failed (${failed.javaClass.simpleName})")
    false
}

/**
 * Saves the VPN state as one JSON object: config, name, the order list under "bypass", and sub and
 * service, each stored as an empty string when null. Failures are logged, not thrown, so the
 * caller cannot tell whether the file was written.
 */
fun write(
    path: File,
    config: String,
    name: String,
    order: List<String>,
    sub: String?,
    service: String?,
) {
    try {
        val saved = JSONObject()
            .put("config", config)
            .put("name", name)
            .put("bypass", JSONArray(order))
            .put("sub", sub ?: "")
            .put("service", service ?: "")
        // writeText replaces the file's whole contents.
        path.writeText(saved.toString())
    } catch (failed: Throwable) {
        Log.w("AliVpn", "save", failed)
    }
}

/** Read one shared or opened file the way the app's import wants it:
 *  its name and text, or null when it is over 64 KiB or unreadable. */
fun read(context: Context, uri: Uri): Map<String, Any>? {
    try {
        // The display name when the provider has one, else the path's last segment.
        var name = uri.lastPathSegment?.substringAfterLast('/') ?: ""
        if (uri.scheme == ContentResolver.SCHEME_CONTENT) {
            context.contentResolver
                .query(uri, arrayOf(OpenableColumns.DISPLAY_NAME), null, null, null)
                ?.use { if (it.moveToFirst() && !it.isNull(0)) name = it.getString(0) }
        }
        // Some providers give a null stream; that case and any throw both end in null.
        val bytes = context.contentResolver.openInputStream(uri)?.use { stream ->
            val out = ByteArrayOutputStream()
            val buf = ByteArray(8192)
            while (true) {
                val n = stream.read(buf)
                if (n < 0) break
                // The size check comes after each write, so up to one 8 KiB buffer past the limit
                // is read before refusing. A 65,537-byte file returns null, while a 65,536-byte
                // one passes. The return null leaves read itself, and use closes the stream.
                out.write(buf, 0, n)
                // Too large to be an import -- refuse it.
                if (out.size() > 64 * 1024) return null
            }
            out.toByteArray()
        } ?: return null
        // String(bytes) decodes with the platform default charset, which is UTF-8 on Android.
        return mapOf("name" to name, "text" to String(bytes))
    } catch (failed: Throwable) {
        Log.w("AliGameFile", "read failed: ${failed.javaClass.simpleName}")
        return null
    }
}

/**
 * Drops the downloader's entry for id and the cached update apk; either one may already be gone.
 */
fun remove(context: Context, id: Long) {
    // runCatching keeps a downloader failure from skipping the delete below.
    runCatching {
        context.getSystemService(DownloadManager::class.java)!!.remove(id)
    }.onFailure { other ->
        Log.w("AliVpn", "update: remove failed (${other.javaClass.simpleName})")
    }
    // delete returns false when the file does not exist; that result is ignored.
    file(context).delete()
}

/** Write [text] to the chosen [uri]; whether it was written. */
fun write(context: Context, uri: Uri, text: String): Boolean = try {
    context.contentResolver.openOutputStream(uri, "wt")!!.use { it.write(text.toByteArray()) }
    true
} catch (failed: Throwable) {
    Log.w("AliGameFile", "write failed: ${failed.javaClass.simpleName}")
    false
}
