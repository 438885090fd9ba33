package com.torravel.headswap.dex

import android.content.ContentProvider
import android.content.ContentValues
import android.net.Uri
import android.os.Binder
import android.os.Bundle

/**
 * The door the shell-side hosts (VdmHostMain, UinputHostMain) knock on: `vdm_host`, `vdm_report`
 * and `uinput_host` hand their binders and reports to [VdmHostLink] and [UinputTouch]. Only the
 * shell user is answered.
 */
class ShellHostProvider : ContentProvider() {
    override fun call(method: String, arg: String?, extras: Bundle?): Bundle? {
        if (Binder.getCallingUid() != VdmDesktop.SHELL_UID) throw SecurityException("Только для shell")
        val context = checkNotNull(context)
        return when (method) {
            VdmDesktop.METHOD -> VdmHostLink.accept(context, extras)
            VdmDesktop.METHOD_REPORT -> null.also { VdmHostLink.report(extras) }
            UinputTouch.METHOD -> UinputTouch.accept(context, extras)
            else -> null
        }
    }

    override fun onCreate() = true
    override fun query(uri: Uri, projection: Array<out String>?, selection: String?, selectionArgs: Array<out String>?, sortOrder: String?) = null
    override fun getType(uri: Uri): String? = null
    override fun insert(uri: Uri, values: ContentValues?): Uri? = null
    override fun delete(uri: Uri, selection: String?, selectionArgs: Array<out String>?) = 0
    override fun update(uri: Uri, values: ContentValues?, selection: String?, selectionArgs: Array<out String>?) = 0
}
