/*
 * Pairs the phone with a bonded Bluetooth device through the companion device manager and saves
 * the result in CarProfile. start shows bonded devices in a dialog, or goes straight to an
 * unfiltered request when none are bonded. associate builds the request and registers a callback
 * for the API level, and that callback opens the system chooser with REQ_CAR_PAIR. The host
 * activity must pass that result to onResult; it, or onAssociationCreated on API 33+, reaches
 * store, which saves the profile, enables the trigger and starts presence observation. pickedName
 * carries the dialog label across this asynchronous gap, and forget undoes the association, the
 * profile and the trigger.
 */
package com.torravel.headswap.link.car

import android.app.Activity
import android.app.AlertDialog
import android.bluetooth.BluetoothDevice
import android.bluetooth.BluetoothManager
import android.companion.AssociationInfo
import android.companion.AssociationRequest
import android.companion.BluetoothDeviceFilter
import android.companion.CompanionDeviceManager
import android.content.Context
import android.content.Intent
import android.content.IntentSender
import android.content.pm.PackageManager
import android.os.Build
import android.os.Handler
import android.os.Looper
import android.os.Parcelable

import androidx.annotation.RequiresApi

import com.torravel.headswap.AppLog
import com.torravel.headswap.R
import com.torravel.headswap.link.diag.WLog

import java.util.Locale

object CarPairing {

    /**
     * Request code the host activity must check before it forwards the result to onResult.
     */
    const val REQ_CAR_PAIR = 38

    /**
     * Written by each associate call, null when no device was picked in the dialog; store prefers
     * it over the name the system reports.
     */
    @Volatile private var pickedName: String? = null

    /**
     * Both start and associate depend on this: the platform must declare companion setup and the
     * service must be obtainable.
     */
    fun available(ctx: Context): Boolean =
        ctx.packageManager.hasSystemFeature(PackageManager.FEATURE_COMPANION_DEVICE_SETUP) &&
            ctx.getSystemService(CompanionDeviceManager::class.java) != null

    fun start(activity: Activity) {
        if (!available(activity)) {
            WLog.ev("trigger", "pair-fail", "err" to "unavailable")
            return
        }

        // Builds (label, address) pairs; the label falls back to the address when the name is null
        // or reading it throws SecurityException. Sorting by label keeps dialog index i aligned
        // with bonded[i]. A SecurityException from the adapter yields an empty list.
        val bonded = try {
            activity.getSystemService(BluetoothManager::class.java)?.adapter
                ?.bondedDevices.orEmpty()
                .map { d ->
                    val n = try { d.name } catch (_: SecurityException) { null }
                    (n ?: d.address) to d.address
                }.sortedBy { it.first }
        } catch (_: SecurityException) { emptyList() }

        // With nothing bonded, associate gets a null address, so the filter is empty and the
        // request is not single-device.
        if (bonded.isEmpty()) {
            WLog.ev("trigger", "pair-list", "bonded" to 0)
            associate(activity, null, null)
            return
        }

        // The title depends on the saved mode (BOX or otherwise); Cancel closes the dialog without
        // starting any association.
        AlertDialog.Builder(activity)
            .setTitle(
                if (WlModePrefs(activity).mode == WlMode.BOX) R.string.wl_box_pick
                else R.string.wl_car_pick,
            )
            .setItems(bonded.map { it.first }.toTypedArray()) { _, i ->
                associate(activity, bonded[i].second, bonded[i].first)
            }
            .setNegativeButton(android.R.string.cancel, null)
            .show()
    }

    private fun associate(activity: Activity, mac: String?, name: String?) {
        val cdm = activity.getSystemService(CompanionDeviceManager::class.java) ?: return
        // Set before the request so that store, reached later from a callback or onResult, can use
        // the dialog label.
        pickedName = name
        // With a null address the filter has no constraint and matches any Bluetooth device.
        val filter = BluetoothDeviceFilter.Builder().apply {
            if (mac != null) setAddress(mac)
        }.build()
        val req = AssociationRequest.Builder()
            .addDeviceFilter(filter)
            .setSingleDevice(mac != null)
            .build()

        try {
            // On API 33+ the executor callback can also report onAssociationCreated; older levels
            // use the handler form, which only reports a found device.
            if (Build.VERSION.SDK_INT >= 33) {
                cdm.associate(req, activity.mainExecutor, ModernCallback(activity))
            } else {
                @Suppress("DEPRECATION")
                cdm.associate(req, LegacyCallback(activity), Handler(Looper.getMainLooper()))
            }
            WLog.ev("trigger", "pair-start", "api" to Build.VERSION.SDK_INT)
        } catch (e: Exception) {
            AppLog.e("CDM associate", e)
            WLog.ev("trigger", "pair-fail", "err" to e.javaClass.simpleName)
        }
    }

    /**
     * A cancelled chooser or missing data only logs pair-cancel with the result code.
     */
    fun onResult(ctx: Context, resultCode: Int, data: Intent?) {
        if (resultCode != Activity.RESULT_OK || data == null) {
            WLog.ev("trigger", "pair-cancel", "code" to resultCode)
            return
        }

        // On API 33+ AssociationInfo is preferred because it carries the association id; otherwise
        // the device extra is used and stored with id -1, meaning no id.
        if (Build.VERSION.SDK_INT >= 33) {
            val info = data.getParcelableExtra(
                CompanionDeviceManager.EXTRA_ASSOCIATION, AssociationInfo::class.java,
            )
            if (info != null) { saveFromInfo(ctx, info); return }
        }

        val device = device(data)
        if (device == null) { WLog.ev("trigger", "pair-fail", "err" to "no-device"); return }
        store(
            ctx,
            device.address,
            try { device.name } catch (_: SecurityException) { null },
            -1,
        )
    }

    /**
     * Stops presence observation (API 31+), then disassociates by id on API 33+ when an id is
     * stored, otherwise by the uppercased MAC. Failures are only logged; the profile and trigger
     * are cleared either way.
     */
    fun forget(ctx: Context) {
        val profile = CarProfile(ctx)
        val mac = profile.btMac
        val id = profile.cdmAssociationId
        val cdm = ctx.getSystemService(CompanionDeviceManager::class.java)

        var err: Exception? = null
        try {
            // Errors from stopping observation are swallowed so that disassociation still runs.
            if (Build.VERSION.SDK_INT >= 31 && mac != null) try {
                cdm?.stopObservingDevicePresence(mac.uppercase(Locale.ROOT))
            } catch (_: Exception) {}
            when {
                cdm != null && Build.VERSION.SDK_INT >= 33 && id >= 0 -> cdm.disassociate(id)
                cdm != null && mac != null -> {
                    @Suppress("DEPRECATION") cdm.disassociate(mac.uppercase(Locale.ROOT))
                }
                else -> Unit
            }
        } catch (e: Exception) {
            err = e
        }

        if (err != null) WLog.ev("trigger", "forget-fail", "err" to err.javaClass.simpleName)
        profile.clear()
        CarProfile.enableTrigger(ctx, false)

        // The id and MAC were read before clear, so the log shows what was forgotten; -1 means no
        // id was stored.
        WLog.ev("trigger", "forgot", "dev" to WLog.maskMac(mac), "cdm" to id)
    }

    private fun saveFromInfo(ctx: Context, info: AssociationInfo) {
        // Without a MAC there is nothing to store, so the save is aborted with pair-fail.
        val mac = info.deviceMacAddress?.toString()
            ?: run { WLog.ev("trigger", "pair-fail", "err" to "no-mac"); return }
        store(ctx, mac, info.displayName?.toString(), info.id)
    }

    private fun store(ctx: Context, mac: String, name: String?, id: Int) {
        val profile = CarProfile(ctx)
        val same = CarMac.same(profile.btMac, mac)

        // Repeat results for the same device are skipped. With AA:BB stored under id 5, a result
        // for AA:BB with id -1 or id 5 returns here, but id 7 continues.
        if (same && (id == -1 || id == profile.cdmAssociationId)) return

        val newId = if (same && id == -1) profile.cdmAssociationId else id
        val oldId = profile.cdmAssociationId
        // On API 33+, an earlier association with a different id is disassociated so that only the
        // new one remains. For example, old 5 and new 7 leads to disassociate(5). A failure is
        // only logged.
        if (Build.VERSION.SDK_INT >= 33 && oldId >= 0 && oldId != newId) {
            try {
                ctx.getSystemService(CompanionDeviceManager::class.java)?.disassociate(oldId)
            } catch (e: Exception) {
                WLog.ev("trigger", "forget-fail", "err" to e.javaClass.simpleName)
            }
        }

        // Name priority: dialog label, then the system name, then the stored name when the MAC is
        // unchanged.
        profile.save(mac, pickedName ?: name ?: if (same) profile.btName else null, newId)
        // Called after save so that isSet is already true and the receiver is really enabled.
        CarProfile.enableTrigger(ctx, true)

        WLog.ev("trigger", "paired", "dev" to WLog.maskMac(mac), "cdm" to id)
        observe(ctx, mac)
    }

    /**
     * Works only on API 31+; the MAC is uppercased here, as it is in forget.
     */
    private fun observe(ctx: Context, mac: String) {
        if (Build.VERSION.SDK_INT < 31) return
        val cdm = ctx.getSystemService(CompanionDeviceManager::class.java) ?: return
        try {
            cdm.startObservingDevicePresence(mac.uppercase(Locale.ROOT))
            WLog.ev("trigger", "presence", "ok" to true)
        } catch (e: Exception) {
            WLog.ev("trigger", "presence", "ok" to false, "err" to e.javaClass.simpleName)
        }
    }

    /**
     * Typed read on API 33+; older levels use a safe cast, which gives null for a
     * non-BluetoothDevice extra.
     */
    private fun device(data: Intent): BluetoothDevice? =
        if (Build.VERSION.SDK_INT >= 33) {
            data.getParcelableExtra(
                CompanionDeviceManager.EXTRA_DEVICE, BluetoothDevice::class.java,
            )
        } else {
            @Suppress("DEPRECATION")
            data.getParcelableExtra<Parcelable>(CompanionDeviceManager.EXTRA_DEVICE)
                as? BluetoothDevice
        }

    /**
     * Opens the chooser; its result comes back through the host activity tagged REQ_CAR_PAIR. A
     * send failure is only logged.
     */
    private fun launch(activity: Activity, sender: IntentSender) {
        try {
            @Suppress("DEPRECATION")
            activity.startIntentSenderForResult(sender, REQ_CAR_PAIR, null, 0, 0, 0)
        } catch (e: IntentSender.SendIntentException) {
            WLog.ev("trigger", "pair-fail", "err" to e.javaClass.simpleName)
        }
    }

    /**
     * On API 33+ a device can reach store twice, once from onAssociationCreated and once from
     * onResult; store's early return makes the second call do nothing when the id matches.
     */
    private class ModernCallback(private val activity: Activity) :
        CompanionDeviceManager.Callback() {
        @RequiresApi(33)
        override fun onAssociationPending(intentSender: IntentSender) = launch(activity, intentSender)

        @RequiresApi(33)
        override fun onAssociationCreated(associationInfo: AssociationInfo) = saveFromInfo(activity, associationInfo)

        /**
         * The error text is not logged, only the fixed tag "callback".
         */
        override fun onFailure(error: CharSequence?) {
            WLog.ev("trigger", "pair-fail", "err" to "callback")
        }
    }

    /**
     * Only launches the chooser; saving relies entirely on onResult.
     */
    private class LegacyCallback(private val activity: Activity) :
        CompanionDeviceManager.Callback() {
        @Deprecated("Deprecated in Java")
        override fun onDeviceFound(chooserLauncher: IntentSender) = launch(activity, chooserLauncher)

        override fun onFailure(error: CharSequence?) {
            WLog.ev("trigger", "pair-fail", "err" to "callback")
        }
    }
}
