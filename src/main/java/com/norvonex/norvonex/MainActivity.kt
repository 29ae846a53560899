/*
 * Hosts the Flutter UI and answers the platform-channel requests that need an Activity. Each
 * pending* field holds a Flutter reply while a system screen or permission dialog is open. When
 * the matching request code comes back, onActivityResult or onRequestPermissionsResult answers
 * that reply and clears the field. Slow work, such as reading a picked file, saving text or
 * shrinking a receipt photo, runs on the io pool. Its answer is posted back through main, because
 * channel replies go out on the main thread. Helper methods report a hashed device key, the
 * launchable apps, the network type and carrier, and a filtered dump of this process's log.
 */
package com.norvonex.norvonex

import android.Manifest
import android.app.Activity
import android.app.DownloadManager
import android.content.ClipboardManager
import android.content.Intent
import android.content.pm.PackageManager
import android.graphics.Bitmap
import android.graphics.BitmapFactory
import android.graphics.Canvas
import android.graphics.Matrix
import android.media.ExifInterface
import android.net.ConnectivityManager
import android.net.NetworkCapabilities
import android.net.Uri
import android.net.VpnService
import android.os.Bundle
import android.os.Handler
import android.os.Looper
import android.os.ParcelFileDescriptor
import android.provider.Settings
import android.telephony.TelephonyManager
import android.util.Log

import io.flutter.embedding.android.FlutterActivity
import io.flutter.embedding.engine.FlutterEngine
import io.flutter.plugin.common.MethodChannel

import java.io.ByteArrayOutputStream
import java.io.File
import java.io.IOException
import java.security.MessageDigest
import java.util.concurrent.Executors

import kotlin.math.max

import org.json.JSONArray

class MainActivity : FlutterActivity() {

    /**
     * Cached pool for the blocking file and image work below; idle threads are reused, and the
     * thread count has no upper bound.
     */
    val io = Executors.newCachedThreadPool()

    /**
     * Handler on the main looper; background results in this file and in the reply tasks are
     * posted through it before a Flutter reply is answered.
     */
    val main = Handler(Looper.getMainLooper())

    /**
     * Answered with true only when the REQ_PREPARE screen ends in RESULT_OK, then cleared.
     */
    var pendingPrepare: MethodChannel.Result? = null

    var pendingNotify: MethodChannel.Result? = null

    var pendingPlace: MethodChannel.Result? = null

    var pendingPick: MethodChannel.Result? = null

    var pendingSave: MethodChannel.Result? = null

    /**
     * Text to write once the user picks a destination for REQ_SAVE; onActivityResult reads it and
     * resets it to empty before the write starts, even when no destination was chosen.
     */
    var saveText = ""

    var pendingReceipt: MethodChannel.Result? = null

    val clipConfigs = Regex(
        "^(?:(?:vless|vmess|trojan|ss|ssr|hysteria2|hy2|hysteria|tuic|wireguard|wg|socks|anytls)://\\S+\\s*)+$",
        RegexOption.IGNORE_CASE,
    )

    /**
     * Matches a single http or https URL with no whitespace whose host starts with sub., or whose
     * path or query holds one of the listed markers, such as /subscribe or a token= or sub=
     * parameter.
     */
    val clipSub = Regex(
        "^https?://(?:sub\\.\\S+|\\S*(?:/sub\\b|/sub/|/s/|/subscribe|/link/|/api/v\\d/client|[?&](?:token|sub)=)\\S*)$",
        RegexOption.IGNORE_CASE,
    )

    override fun onCreate(savedInstanceState: Bundle?) {

        super.onCreate(savedInstanceState)

        // The open_ticket extra is copied to TicketWatch.openTicket and removed, so a later read
        // of the same Intent doesn't deliver it twice.
        intent?.getStringExtra("open_ticket")?.let {

            TicketWatch.openTicket = it

            intent.removeExtra("open_ticket")

        }

        take(this, intent, io)

    }

    override fun onNewIntent(intent: Intent) {

        super.onNewIntent(intent)

        // Same handling as onCreate for intents delivered while the activity already exists; the
        // new intent parameter is read, not getIntent().
        intent.getStringExtra("open_ticket")?.let {

            TicketWatch.openTicket = it

            intent.removeExtra("open_ticket")

        }

        take(this, intent, io)

    }


    /**
     * Opens the norvonex/native channel and answers the Flutter side's methods; anything else is
     * not implemented.
     */
    override fun configureFlutterEngine(flutterEngine: FlutterEngine) {

        super.configureFlutterEngine(flutterEngine)

        val channel = MethodChannel(flutterEngine.dartExecutor.binaryMessenger, "norvonex/native")

        listener = { state -> main.post { channel.invokeMethod("state", state) } }

        channel.setMethodCallHandler { call, reply ->

            val native = getSharedPreferences("norvonex_native", MODE_PRIVATE)

            when (call.method) {

                "deviceKey" -> reply.success(deviceKey())

                "netInfo" -> reply.success(netInfo())

                "launcherApps" -> io.execute(ActivityReplyTask(this, reply, 0))

                "ownLog" -> io.execute(ActivityReplyTask(this, reply, 1))

                "openedFile" -> io.execute(ActivityReplyTask(this, reply, 2))

                "openTicket" -> { reply.success(TicketWatch.openTicket); TicketWatch.openTicket = null }

                "clipboard" -> {

                    val text = getSystemService(ClipboardManager::class.java)

                        ?.primaryClip?.takeIf { it.itemCount > 0 }?.getItemAt(0)?.coerceToText(this)?.toString()?.trim()

                    reply.success(text?.takeIf { clipConfigs.matches(it) || clipSub.matches(it) })

                }

                "prepareVpn" -> {

                    val consent = VpnService.prepare(this)

                    if (consent == null) reply.success(true) else { pendingPrepare = reply; startActivityForResult(consent, REQ_PREPARE) }

                }

                "askNotify" -> { pendingNotify = reply; requestPermissions(arrayOf(Manifest.permission.POST_NOTIFICATIONS), REQ_POST) }

                "place" -> {

                    pendingPlace = reply

                    requestPermissions(arrayOf(Manifest.permission.ACCESS_COARSE_LOCATION, Manifest.permission.ACCESS_FINE_LOCATION), REQ_PLACE)

                }

                "pickFile" -> {

                    pendingPick = reply

                    startActivityForResult(Intent(Intent.ACTION_OPEN_DOCUMENT).addCategory(Intent.CATEGORY_OPENABLE).setType("*/*"), REQ_PICK)

                }

                "saveText" -> {

                    pendingSave = reply

                    saveText = call.argument<String>("text") ?: ""

                    startActivityForResult(Intent(Intent.ACTION_CREATE_DOCUMENT).addCategory(Intent.CATEGORY_OPENABLE)

                        .setType("text/plain").putExtra(Intent.EXTRA_TITLE, call.argument<String>("name") ?: "norvonex.txt"), REQ_SAVE)

                }

                "receipt" -> {

                    pendingReceipt = reply

                    startActivityForResult(Intent(Intent.ACTION_GET_CONTENT).addCategory(Intent.CATEGORY_OPENABLE).setType("image/*"), REQ_RECEIPT)

                }

                "openSettings" -> reply.success(open(this, call.argument<String>("what") ?: ""))

                "scheduleNudges" -> { schedule(this, JSONArray(call.argument<String>("nudges") ?: "[]"), call.argument<String>("notice") ?: "gift"); reply.success(true) }

                "cancelNudges" -> { cancel(this); reply.success(true) }

                "reminders" -> {

                    val all = call.argument<String>("reminders") ?: "[]"

                    native.edit().putString("reminders", all).apply()

                    Reminders.schedule(this, JSONArray(all))

                    reply.success(true)

                }

                "watchTicket", "watchPay" -> {

                    val name = if (call.method == "watchTicket") "ticket" else "pay"

                    val edit = native.edit().putBoolean("${name}_on", call.argument<Boolean>("on") == true)

                        .putString("${name}_url", call.argument<String>("url") ?: "")

                    if (name == "ticket") edit.putString("ticket_id", call.argument<String>("id") ?: "")

                    edit.apply()

                    if (name == "ticket") TicketWatch.schedule(this) else PayWatch.schedule(this)

                    reply.success(true)

                }

                "startVpn" -> {

                    write(File(filesDir, "last_vpn.json"), call.argument<String>("config") ?: "", call.argument<String>("name") ?: "",

                        call.argument<List<String>>("bypass") ?: emptyList(), call.argument<String>("sub"), call.argument<String>("service"))

                    startSaved(this)

                    reply.success(true)

                }

                "stopVpn" -> { startService(Intent(this, AliVpnService::class.java).setAction("com.norvonex.vpn.STOP")); reply.success(true) }

                "vpnState" -> reply.success(last)

                "downloadUpdate" -> {

                    val request = DownloadManager.Request(Uri.parse(call.argument<String>("url")))

                        .setDestinationInExternalFilesDir(this, null, "NorvoNex-update.apk")

                    reply.success(getSystemService(DownloadManager::class.java)!!.enqueue(request))

                }

                "updateStatus" -> reply.success(status(this, call.argument<Number>("id")?.toLong() ?: -1L))

                "updateHash" -> io.execute(CallReplyTask(this, call, reply))

                "verifyUpdate" -> reply.success(verify(call.argument<ByteArray>("data") ?: ByteArray(0), call.argument<String>("signature") ?: ""))

                "installUpdate" -> io.execute {

                    // The downloaded apk is copied to Prefs.file, which the update provider serves.
                    val copied = try {

                        val id = call.argument<Number>("id")?.toLong() ?: -1L

                        file(this).parentFile?.mkdirs()

                        ParcelFileDescriptor.AutoCloseInputStream(getSystemService(DownloadManager::class.java)!!.openDownloadedFile(id))

                            .use { input -> file(this).outputStream().use { input.copyTo(it) } }

                        true

                    } catch (t: Throwable) {

                        Log.w("AliVpn", "update: copy failed (${t.javaClass.simpleName})")

                        false

                    }

                    main.post { OpenUpdateTask(reply, copied, this).run() }

                }

                "removeUpdate" -> { remove(this, call.argument<Number>("id")?.toLong() ?: -1L); reply.success(true) }

                "awgPing" -> io.execute(CallReplyTask(call, this, reply, 1))

                "awgProbe" -> io.execute(CallReplyTask(call, this, reply, 2))

                else -> reply.notImplemented()

            }

        }

    }

    /**
     * Returns the lowercase hex SHA-256 of "norvonex-free|" plus ANDROID_ID, which is 64
     * characters; if ANDROID_ID is missing or anything throws, it returns an empty string instead.
     */
    fun deviceKey(): String {

        try {

            val androidId = Settings.Secure.getString(contentResolver, Settings.Secure.ANDROID_ID) ?: ""

            if (androidId.isNotEmpty()) {

                val digest = MessageDigest.getInstance("SHA-256")
                    .digest("norvonex-free|$androidId".toByteArray(Charsets.UTF_8))

                // %02x keeps leading zeros, so the byte 0x0a becomes "0a", not "a".
                return digest.joinToString("") { "%02x".format(it) }

            }

        } catch (t: Throwable) {

        }

        return ""

    }

    /**
     * Lists each other package that has a launcher activity as a map of pkg, name and a PNG icon,
     * sorted by label with case ignored.
     */
    fun launcherApps(): List<Map<String, Any>> {

        val pm = packageManager

        val launcher = Intent(Intent.ACTION_MAIN).addCategory(Intent.CATEGORY_LAUNCHER)

        val seen = HashSet<String>()

        val apps = ArrayList<Map<String, Any>>()

        for (info in pm.queryIntentActivities(launcher, 0)) {

            val pkg = info.activityInfo.packageName

            // Skips this app itself; seen.add returns false for a package already listed, so an
            // app with several launcher activities appears once, under the first one returned.
            if (pkg == packageName || !seen.add(pkg)) continue

            val name = info.loadLabel(pm).toString()

            // The icon is drawn onto a fixed 96x96 ARGB canvas, so any drawable type works; if
            // drawing or encoding throws, an empty byte array is sent instead.
            val icon = try {

                val drawable = info.loadIcon(pm)

                val bitmap = Bitmap.createBitmap(96, 96, Bitmap.Config.ARGB_8888)

                drawable.setBounds(0, 0, 96, 96)

                drawable.draw(Canvas(bitmap))

                val out = ByteArrayOutputStream()

                bitmap.compress(Bitmap.CompressFormat.PNG, 100, out)

                out.toByteArray()

            } catch (t: Throwable) {

                ByteArray(0)

            }

            apps.add(mapOf("pkg" to pkg, "name" to name, "icon" to icon))

        }

        return apps.sortedBy { (it["name"] as String).lowercase() }

    }

    /**
     * Reports the underlying connection type, ignoring the VPN itself, and the carrier name; each
     * part stays an empty string if its lookup throws or finds nothing.
     */
    fun netInfo(): Map<String, String> {

        var net = ""

        try {

            val cm = getSystemService(ConnectivityManager::class.java)!!

            // Skips VPN transports; stops at the first Wi-Fi network with internet.
            for (network in cm.allNetworks) {

                val caps = cm.getNetworkCapabilities(network) ?: continue

                if (caps.hasTransport(NetworkCapabilities.TRANSPORT_VPN) ||
                    !caps.hasCapability(NetworkCapabilities.NET_CAPABILITY_INTERNET)
                ) continue

                net = when {

                    caps.hasTransport(NetworkCapabilities.TRANSPORT_WIFI) -> "wifi"

                    caps.hasTransport(NetworkCapabilities.TRANSPORT_CELLULAR) -> "mobile"

                    else -> "other"

                }

                // Until Wi-Fi is found, each qualifying network overwrites net, so the last
                // non-Wi-Fi one wins; for example, cellular followed by Ethernet gives "other".
                if (net == "wifi") break

            }

        } catch (t: Throwable) {

        }

        var carrier = ""

        try {

            val operator = getSystemService(TelephonyManager::class.java)?.networkOperatorName ?: ""

            // The operator name is cut to at most 40 characters.
            carrier = operator.take(40)

        } catch (t: Throwable) {

        }

        return mapOf("net" to net, "carrier" to carrier)

    }

    /**
     * Routes each result by request code; each branch clears its stored reply, so a repeated
     * result with the same code finds null and does nothing.
     */
    override fun onActivityResult(requestCode: Int, resultCode: Int, data: Intent?) {

        super.onActivityResult(requestCode, resultCode, data)

        if (requestCode == REQ_PREPARE) {

            pendingPrepare?.success(resultCode == Activity.RESULT_OK)

            pendingPrepare = null

        }

        if (requestCode == REQ_PICK) {

            val reply = pendingPick ?: return

            pendingPick = null

            val uri = data?.data

            // A cancel or an empty result answers null; a read that yields nothing answers a map
            // with empty name and text, so Flutter can tell the two apart.
            if (resultCode != Activity.RESULT_OK || uri == null) {

                reply.success(null)

                return

            }

            io.execute {

                val opened = read(this, uri) ?: mapOf("name" to "", "text" to "")

                main.post { reply.success(opened) }

            }

        }

        if (requestCode == REQ_SAVE) {

            val reply = pendingSave ?: return

            pendingSave = null

            val dest = data?.data

            val text = saveText

            saveText = ""

            if (resultCode != Activity.RESULT_OK || dest == null) {

                reply.success(false)

                return

            }

            io.execute {

                val saved = write(this, dest, text)

                main.post { reply.success(saved) }

            }

        }

        if (requestCode == REQ_RECEIPT) {

            val reply = pendingReceipt ?: return

            pendingReceipt = null

            val uri = data?.data

            if (resultCode != Activity.RESULT_OK || uri == null) {

                reply.success(null)

                return

            }

            // Turns the chosen image into JPEG bytes, at most 1600 pixels on the long side and
            // turned upright from EXIF, or into null if it can't be read; any exception also gives
            // null.
            io.execute {

                val bytes = try {

                    val resolver = contentResolver

                    // The first pass decodes only the size, without pixels, to choose a sample
                    // factor; each pass opens a new stream because decoding consumes it.
                    val bounds = BitmapFactory.Options().apply { inJustDecodeBounds = true }

                    resolver.openInputStream(uri)?.use { BitmapFactory.decodeStream(it, null, bounds) }

                    val w0 = bounds.outWidth

                    val h0 = bounds.outHeight

                    if (w0 <= 0 || h0 <= 0) {

                        null

                    } else {

                        var sample = 1

                        // Doubles the power-of-two sample while the halved size still reaches
                        // 1600: for 4000x3000, 4000/2=2000 gives sample 2, then 4000/4=1000 stops
                        // the loop, so the decode is about 2000x1500.
                        while (max(w0, h0) / (sample * 2) >= 1600) sample *= 2

                        val sampled = BitmapFactory.Options().apply { inSampleSize = sample }

                        val small = resolver.openInputStream(uri)?.use { BitmapFactory.decodeStream(it, null, sampled) }

                        if (small == null) {

                            null

                        } else {

                            // Orientation is read from a third stream; only the three rotation
                            // values turn the image, and any other value, a missing stream or an
                            // error counts as 0.
                            val turn = try {

                                resolver.openInputStream(uri)?.use {

                                    when (ExifInterface(it).getAttributeInt(

                                        ExifInterface.TAG_ORIENTATION,

                                        ExifInterface.ORIENTATION_NORMAL,

                                    )) {

                                        ExifInterface.ORIENTATION_ROTATE_90 -> 90f

                                        ExifInterface.ORIENTATION_ROTATE_180 -> 180f

                                        ExifInterface.ORIENTATION_ROTATE_270 -> 270f

                                        else -> 0f

                                    }

                                } ?: 0f

                            } catch (t: Throwable) {

                                0f

                            }

                            var bmp = small

                            // Continuing the example, f=1600/2000=0.8 scales 2000x1500 to
                            // 1600x1200; an image already within 1600 gets f>=1 and is never
                            // enlarged.
                            val f = 1600f / maxOf(bmp.width, bmp.height)

                            if (f < 1f || turn != 0f) {

                                val mtx = Matrix()

                                if (f < 1f) mtx.postScale(f, f)

                                if (turn != 0f) mtx.postRotate(turn)

                                // Scale is applied before rotation in one filtered copy;
                                // createBitmap can return the same object for an identity matrix,
                                // so the source is recycled only when a new bitmap came back.
                                val turned = Bitmap.createBitmap(bmp, 0, 0, bmp.width, bmp.height, mtx, true)

                                if (turned !== bmp) bmp.recycle()

                                bmp = turned

                            }

                            var quality = 85

                            var data = ByteArrayOutputStream().also { bmp.compress(Bitmap.CompressFormat.JPEG, quality, it) }.toByteArray()

                            // Quality steps through 85, 75, 65, 55 and 45 while the JPEG is over
                            // 700 KiB, so there are at most four re-encodes; the last result is
                            // kept even if it is still larger.
                            while (data.size > 700 * 1024 && quality > 45) {

                                quality -= 10

                                data = ByteArrayOutputStream().also { bmp.compress(Bitmap.CompressFormat.JPEG, quality, it) }.toByteArray()

                            }

                            bmp.recycle()

                            Log.i("AliReceipt", "receipt ready (${data.size / 1024} KB)")

                            data

                        }

                    }

                } catch (t: Throwable) {

                    // Logs only the exception class name, not the URI or any image data.
                    Log.w("AliReceipt", "receipt not read: ${t.javaClass.simpleName}")

                    null

                }

                main.post { reply.success(bytes) }

            }

        }

    }

    override fun onRequestPermissionsResult(requestCode: Int, permissions: Array<out String>, grantResults: IntArray) {

        super.onRequestPermissionsResult(requestCode, permissions, grantResults)

        if (requestCode == REQ_POST) {

            // An empty grantResults, as when the dialog is cancelled, counts as not granted.
            pendingNotify?.success(grantResults.isNotEmpty() && grantResults[0] == PackageManager.PERMISSION_GRANTED)

            pendingNotify = null

            return

        }

        if (requestCode == REQ_PLACE) {

            val reply = pendingPlace ?: return

            pendingPlace = null

            // Checks the live permission state instead of grantResults, so either coarse or fine
            // location counts, including a permission granted earlier.
            val granted = checkSelfPermission(Manifest.permission.ACCESS_COARSE_LOCATION) == PackageManager.PERMISSION_GRANTED ||

                checkSelfPermission(Manifest.permission.ACCESS_FINE_LOCATION) == PackageManager.PERMISSION_GRANTED

            if (!granted) {

                // A rationale flag of true means asking again is still possible ("denied"); false
                // after a denial means the user chose not to be asked again ("blocked").
                reply.success(mapOf("state" to if (shouldShowRequestPermissionRationale(Manifest.permission.ACCESS_COARSE_LOCATION)) "denied" else "blocked"))

                return

            }

            // The reply is passed on, so Prefs.read must answer it.
            read(this) { reply.success(it) }

        }

    }

    /**
     * Each request code is distinct, so the callbacks above route by code alone.
     */
    companion object {

        private const val REQ_PREPARE = 4021

        private const val REQ_POST = 4022

        private const val REQ_PLACE = 4023

        private const val REQ_PICK = 4024

        private const val REQ_RECEIPT = 4025

        private const val REQ_SAVE = 4026

        @JvmStatic
        @Throws(IOException::class)
        fun ownLog(): String {

            // Dumps (-d) up to the last 800 lines of this process's own log, with timestamps; if
            // exec fails, the IOException reaches the caller.
            val proc = Runtime.getRuntime().exec(

                arrayOf("logcat", "-d", "-v", "time", "-t", "800", "--pid=${android.os.Process.myPid()}"),

            )

            // Drops any line that contains ://, @, " tcp:", " udp:" or "accepted ", ignoring case,
            // so links and addresses are left out of the returned text.
            val sensitive = Regex("://|@| tcp:| udp:|accepted ", RegexOption.IGNORE_CASE)

            return proc.inputStream.bufferedReader().useLines { lines ->

                lines.filter { !sensitive.containsMatchIn(it) }.joinToString("\n")

            }

        }

    }

}
