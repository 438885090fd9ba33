/*
 * Keeps Compose-observable phone state for the launcher (recent calls, contacts, starred contacts,
 * permission flags and the live call state) and offers answer, hang-up, dial and mute actions. The
 * UI calls tick repeatedly: it rechecks permissions, registers a call-state listener once allowed,
 * advances the off-hook timer and queues call-log reloads on one background thread. The listener
 * feeds onState, which tracks ringing, the caller title and when the call went off-hook, and
 * resets the reload throttle when the call ends. Each reload assigns its list only when the result
 * differs from the current one, and currentPhoneModel turns the state into a card model.
 */
package com.torravel.headswap.launcher

import android.Manifest
import android.content.ContentResolver
import android.content.Context
import android.content.pm.PackageManager
import android.media.AudioManager
import android.net.Uri
import android.os.Build
import android.os.Bundle
import android.os.SystemClock
import android.provider.CallLog
import android.provider.ContactsContract
import android.telecom.TelecomManager
import android.telephony.PhoneStateListener
import android.telephony.TelephonyManager
import android.util.Log
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableIntStateOf
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.setValue
import java.util.concurrent.ExecutorService
import java.util.concurrent.Executors

/**
 * Telephony bridge for the launcher.
 *
 * Reads the call log and contacts directly (query-arg limit and sort) and keeps
 * the call state fresh via [PhoneStateListener]. Permission gated: with a
 * permission missing the lists stay empty and the call actions do nothing.
 */
object PhoneController {

    private const val TAG = "HeadSwapLauncher"
    /**
     * Caps the call log twice: once as the provider's row limit and once in the reading loop.
     */
    private const val CALLS_LIMIT = 64
    /**
     * Counts distinct contact ids in the loops, but the query limit counts phone rows, so contacts
     * with several numbers can leave fewer than 400 entries.
     */
    private const val CONTACTS_LIMIT = 400

    /**
     * Tasks queued here run one at a time in submission order, so a reload of calls or contacts
     * submitted here never overlaps another submitted here.
     */
    private val io: ExecutorService =
        Executors.newSingleThreadExecutor { r -> Thread(r, "headswap-launcher-phone").apply { isDaemon = true } }

    var calls by mutableStateOf<List<CallRecord>>(emptyList())
        private set
    var contacts by mutableStateOf<List<ContactRecord>>(emptyList())
        private set
    /** Starred contacts — one entry per starred contact. */
    var favorites by mutableStateOf<List<ContactRecord>>(emptyList())
        private set
    var logPermitted by mutableStateOf(false)
        private set
    var contactsPermitted by mutableStateOf(false)
        private set

    /**
     * Holds one of the TelephonyManager CALL_STATE values and stays idle until the listener
     * reports.
     */
    var callState by mutableIntStateOf(TelephonyManager.CALL_STATE_IDLE)
        private set
    var callTitle by mutableStateOf("")
        private set
    /**
     * Recomputed only inside tick, so it advances at the rate tick is called.
     */
    var offhookSec by mutableIntStateOf(0)
        private set

    // Ring memory: set on RINGING, cleared when the call goes back to IDLE.
    var ringed = false
        private set

    /**
     * elapsedRealtime in ms at the transition into OFFHOOK.
     */
    private var offhookAt = 0L
    /**
     * elapsedRealtime of the last queued call-log reload; 0 makes the next idle tick reload.
     */
    private var lastLoad = 0L
    /**
     * Non-null only after listen succeeded; it is the only guard against registering twice.
     */
    private var listener: PhoneStateListener? = null

    /** Runtime permissions the phone features need. */
    val PERMISSIONS = listOf(
        Manifest.permission.READ_PHONE_STATE,
        Manifest.permission.READ_CALL_LOG,
        Manifest.permission.READ_CONTACTS,
        Manifest.permission.CALL_PHONE,
        Manifest.permission.ANSWER_PHONE_CALLS,
    )

    /** Cheap idempotent refresh of permissions, call state and the call log. */
    fun tick(ctx: Context) {
        // Flags are reread on every tick, so a grant or revoke in settings shows up on the next
        // tick.
        logPermitted = has(ctx, Manifest.permission.READ_CALL_LOG)
        val contactsNow = has(ctx, Manifest.permission.READ_CONTACTS)
        // Contacts reload only on the false-to-true transition; later changes to the address book
        // need loadAsync.
        if (contactsNow && !contactsPermitted) io.execute { reloadContacts(ctx) }
        contactsPermitted = contactsNow
        // Below Android 12 (API 31) the code registers without checking READ_PHONE_STATE.
        val phoneOk = Build.VERSION.SDK_INT < Build.VERSION_CODES.S ||
            has(ctx, Manifest.permission.READ_PHONE_STATE)
        // A failed registration leaves listener null, so it is retried on every later tick.
        if (listener == null && phoneOk) register(ctx)
        if (callState == TelephonyManager.CALL_STATE_OFFHOOK) {
            // Example: offhookAt 10_000 and now 75_500 gives 65 seconds.
            offhookSec = ((SystemClock.elapsedRealtime() - offhookAt) / 1000).toInt()
        }
        // Reload the call log while idle, at most every 5 s.
        val now = SystemClock.elapsedRealtime()
        // Example: lastLoad 20_000, so a tick at 24_000 skips and one at 25_001 reloads; nothing
        // is reloaded while ringing or during a call.
        if (callState == TelephonyManager.CALL_STATE_IDLE && now - lastLoad > 5_000) {
            lastLoad = now
            io.execute { reloadCalls(ctx) }
        }
    }

    /** Heavy reload off the main thread (call log + contacts). */
    fun loadAsync(ctx: Context) {
        // Calls first, then contacts, which also reloads favorites, all in one background task.
        io.execute {
            reloadCalls(ctx)
            reloadContacts(ctx)
        }
    }

    private fun has(ctx: Context, perm: String) =
        ctx.checkSelfPermission(perm) == PackageManager.PERMISSION_GRANTED

    private fun register(ctx: Context) {
        // Without a TelephonyManager the listener stays null and the next tick tries again.
        val tm = ctx.getSystemService(TelephonyManager::class.java) ?: return
        val l = object : PhoneStateListener() {
            @Deprecated("Deprecated in Java")
            override fun onCallStateChanged(state: Int, phoneNumber: String?) {
                // A null number becomes empty, which titleFor maps to an empty title.
                onState(ctx, state, phoneNumber ?: "")
            }
        }
        // Any exception is logged by class name only and leaves listener null.
        runCatching {
            @Suppress("DEPRECATION")
            tm.listen(l, PhoneStateListener.LISTEN_CALL_STATE)
            listener = l
        }.onFailure { Log.w(TAG, "call state listener: ${it.javaClass.simpleName}") }
    }

    private fun onState(ctx: Context, state: Int, number: String) {
        when (state) {
            TelephonyManager.CALL_STATE_RINGING -> {
                ringed = true
                // The title comes from a synchronous contacts lookup on the callback's thread.
                callTitle = titleFor(ctx, number)
            }
            TelephonyManager.CALL_STATE_OFFHOOK -> {
                // callState still holds the previous state here, so a repeated OFFHOOK event does
                // not restart the timer.
                if (callState != TelephonyManager.CALL_STATE_OFFHOOK) {
                    offhookAt = SystemClock.elapsedRealtime()
                }
                // An event without a number keeps the title set while ringing.
                if (number.isNotEmpty()) callTitle = titleFor(ctx, number)
            }
            else -> {
                // Every other state, IDLE included, clears ring memory, title and timer.
                ringed = false
                callTitle = ""
                offhookSec = 0
            }
        }
        // Assigned after the branches so the OFFHOOK check above sees the previous state.
        callState = state
        // Idle — force the next tick to reload the log.
        if (state == TelephonyManager.CALL_STATE_IDLE) lastLoad = 0L
    }

    /** Contact name for a number, or the number itself when none is found. */
    private fun titleFor(ctx: Context, number: String): String {
        if (number.isEmpty()) return ""
        // Without contacts permission the raw number is the title.
        if (!has(ctx, Manifest.permission.READ_CONTACTS)) return number
        // A failed query, no match or a null name all fall back to the number.
        return runCatching {
            val uri = android.net.Uri.withAppendedPath(
                android.provider.ContactsContract.PhoneLookup.CONTENT_FILTER_URI,
                android.net.Uri.encode(number),
            )
            // Takes the display name of the first matching row only.
            ctx.contentResolver.query(
                uri, arrayOf(android.provider.ContactsContract.PhoneLookup.DISPLAY_NAME),
                null, null, null,
            )?.use { if (it.moveToFirst()) it.getString(0) else null }
        }.getOrNull() ?: number
    }

    fun reloadCalls(ctx: Context) {
        // A revoked permission clears the list instead of keeping stale rows.
        if (!has(ctx, Manifest.permission.READ_CALL_LOG)) {
            calls = emptyList()
            return
        }
        val loaded = runCatching {
            // Provider query arguments ask for at most 64 rows sorted by DATE descending, so the
            // newest calls come first.
            val args = Bundle().apply {
                putInt("android:query-arg-limit", CALLS_LIMIT)
                putStringArray(
                    "android:query-arg-sort-columns",
                    arrayOf(CallLog.Calls.DATE),
                )
                putInt(
                    "android:query-arg-sort-direction",
                    ContentResolver.QUERY_SORT_DIRECTION_DESCENDING,
                )
            }
            val cursor = ctx.contentResolver.query(
                CallLog.Calls.CONTENT_URI,
                arrayOf(
                    CallLog.Calls.NUMBER,
                    CallLog.Calls.CACHED_NAME,
                    CallLog.Calls.TYPE,
                    CallLog.Calls.DATE,
                ),
                args, null,
            )
            cursor?.use { c ->
                val out = mutableListOf<CallRecord>()
                // The loop enforces the cap too, in case the provider ignores the limit argument.
                while (out.size < CALLS_LIMIT && c.moveToNext()) {
                    // A null number is stored as empty; a missing cached name stays null.
                    out.add(
                        CallRecord(
                            number = c.getString(0) ?: "",
                            name = c.getString(1),
                            type = CallType.fromLog(c.getInt(2)),
                            timeMs = c.getLong(3),
                        )
                    )
                }
                out
            } ?: emptyList()
        }.onFailure { Log.w(TAG, "call log: ${it.javaClass.simpleName}") }
            .getOrDefault(emptyList())
        // Report only on an actual change.
        if (loaded != calls) calls = loaded
    }

    fun reloadContacts(ctx: Context) {
        // Missing permission clears favorites as well as contacts.
        if (!has(ctx, Manifest.permission.READ_CONTACTS)) {
            contacts = emptyList()
            favorites = emptyList()
            return
        }
        val loaded = runCatching {
            val args = Bundle().apply {
                // Rows are phone numbers sorted by display name ascending, so a contact appears
                // once per number.
                putInt("android:query-arg-limit", CONTACTS_LIMIT)
                putStringArray(
                    "android:query-arg-sort-columns",
                    arrayOf(ContactsContract.CommonDataKinds.Phone.DISPLAY_NAME),
                )
                putInt(
                    "android:query-arg-sort-direction",
                    ContentResolver.QUERY_SORT_DIRECTION_ASCENDING,
                )
            }
            val cursor = ctx.contentResolver.query(
                ContactsContract.CommonDataKinds.Phone.CONTENT_URI,
                arrayOf(
                    ContactsContract.CommonDataKinds.Phone.CONTACT_ID,
                    ContactsContract.CommonDataKinds.Phone.DISPLAY_NAME,
                    ContactsContract.CommonDataKinds.Phone.NUMBER,
                ),
                args, null,
            )
            cursor?.use { c ->
                val seen = HashSet<Long>()
                val out = mutableListOf<ContactRecord>()
                // The first row of each contact id wins, so with several numbers the kept one is
                // whichever the provider returns first.
                while (seen.size < CONTACTS_LIMIT && c.moveToNext()) {
                    val id = c.getLong(0)
                    if (seen.add(id)) {  // one entry per contact
                        out.add(ContactRecord(id, c.getString(1) ?: "", c.getString(2) ?: ""))
                    }
                }
                out
            } ?: emptyList()
        }.onFailure { Log.w(TAG, "contacts: ${it.javaClass.simpleName}") }
            .getOrDefault(emptyList())
        // Assigned only when the new list is unequal under ContactRecord's equals.
        if (loaded != contacts) contacts = loaded
        // Favorites are refreshed on every contacts reload, even when contacts did not change.
        reloadFavorites(ctx)
    }

    /**
     * Starred contacts. IS_SUPER_PRIMARY puts the primary line of a starred
     * contact first, so the one-per-contact dedupe below keeps that line.
     */
    fun reloadFavorites(ctx: Context) {
        if (!has(ctx, Manifest.permission.READ_CONTACTS)) {
            favorites = emptyList()
            return
        }
        val loaded = runCatching {
            // Uses a selection and SQL sort string instead of query arguments, with no row limit;
            // only the loop stops at 400 distinct ids.
            val cursor = ctx.contentResolver.query(
                ContactsContract.CommonDataKinds.Phone.CONTENT_URI,
                arrayOf(
                    ContactsContract.CommonDataKinds.Phone.CONTACT_ID,
                    ContactsContract.CommonDataKinds.Phone.DISPLAY_NAME,
                    ContactsContract.CommonDataKinds.Phone.NUMBER,
                ),
                "${ContactsContract.Contacts.STARRED} = 1",
                null,
                "${ContactsContract.CommonDataKinds.Phone.DISPLAY_NAME} COLLATE LOCALIZED ASC, " +
                    "${ContactsContract.CommonDataKinds.Phone.IS_SUPER_PRIMARY} DESC, " +
                    "${ContactsContract.CommonDataKinds.Phone.IS_PRIMARY} DESC",
            )
            cursor?.use { c ->
                val seen = HashSet<Long>()
                val out = mutableListOf<ContactRecord>()
                // With the sort above, a contact's super-primary or primary row is read before its
                // other numbers, so that number is kept.
                while (seen.size < CONTACTS_LIMIT && c.moveToNext()) {
                    val id = c.getLong(0)
                    if (seen.add(id)) {
                        out.add(ContactRecord(id, c.getString(1) ?: "", c.getString(2) ?: ""))
                    }
                }
                out
            } ?: emptyList()
        }.onFailure { Log.w(TAG, "favorites: ${it.javaClass.simpleName}") }
            .getOrDefault(emptyList())
        if (loaded != favorites) favorites = loaded
    }

    // The TelecomManager paths are quiet no-ops without the permission grant.
    fun accept(ctx: Context) {
        // Without ANSWER_PHONE_CALLS the call is ignored silently.
        if (!has(ctx, Manifest.permission.ANSWER_PHONE_CALLS)) return
        // Exceptions are swallowed without logging, unlike in dial.
        runCatching { ctx.getSystemService(TelecomManager::class.java)?.acceptRingingCall() }
    }

    fun end(ctx: Context) {
        if (!has(ctx, Manifest.permission.ANSWER_PHONE_CALLS)) return
        runCatching { ctx.getSystemService(TelecomManager::class.java)?.endCall() }
    }

    fun dial(ctx: Context, number: String) {
        // A blank number or a missing CALL_PHONE grant does nothing.
        if (number.isBlank() || !has(ctx, Manifest.permission.CALL_PHONE)) return
        runCatching {
            // fromParts builds a tel URI with the number as the scheme-specific part.
            ctx.getSystemService(TelecomManager::class.java)
                ?.placeCall(Uri.fromParts("tel", number, null), Bundle())
        }.onFailure { Log.w(TAG, "placeCall: ${it.javaClass.simpleName}") }
    }

    fun toggleMute(ctx: Context) {
        runCatching {
            // Without an AudioManager the block leaves and mute stays unchanged.
            val am = ctx.getSystemService(AudioManager::class.java) ?: return@runCatching
            // Flips the current microphone mute state, so two calls cancel out.
            am.isMicrophoneMute = !am.isMicrophoneMute
        }
    }
}

/** The phone card's model from the controller's state and the missed-calls watermark. */
fun currentPhoneModel(): PhoneCardModel = PhoneController.run {
    // run makes the controller the receiver, so these are its current field values, passed with
    // the stored missed-calls watermark to PhoneLogic.model.
    PhoneLogic.model(
        logPermitted, callState, callTitle, ringed, offhookSec, calls,
        LauncherPrefs(LauncherModel.context).missedSeenMs,
    )
}
