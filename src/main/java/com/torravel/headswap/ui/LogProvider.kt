/*
 * Serves log files read-only to other apps through the ContentProvider interface. A URI's last
 * path segment is taken as a bare file name and looked up in the directories from LogShare.dirs.
 * The match is then either described by query or opened by openFile. Writes are not supported:
 * insert returns null, and delete and update report zero rows.
 */
package com.torravel.headswap.ui

import android.content.ContentProvider
import android.content.ContentValues
import android.database.Cursor
import android.database.MatrixCursor
import android.net.Uri
import android.os.ParcelFileDescriptor
import android.provider.OpenableColumns

import java.io.File
import java.io.FileNotFoundException

class LogProvider : ContentProvider() {

    /** Resolve a single file name strictly inside the log dirs. */
    private fun resolve(uri: Uri): File? {
        val name = uri.lastPathSegment ?: return null
        // Rejects names that could reach outside the log directories, such as "../x" or "a/b".
        if (name.contains('/') || name.contains('\\') || name.contains("..")) return null
        val ctx = context ?: return null
        // The first directory holding a regular file of that name wins; null when none does.
        return LogShare.dirs(ctx).map { File(it, name) }.firstOrNull { it.isFile }
    }

    override fun query(
        uri: Uri, projection: Array<out String>?, selection: String?,
        selectionArgs: Array<out String>?, sortOrder: String?,
    ): Cursor? {
        val file = resolve(uri) ?: return null
        // Without a projection, the two openable columns are reported.
        val cols = projection ?: arrayOf(OpenableColumns.DISPLAY_NAME, OpenableColumns.SIZE)
        // Unknown columns get null, so the row still has one value per column.
        val values = cols.map {
            when (it) {
                OpenableColumns.DISPLAY_NAME -> file.name
                OpenableColumns.SIZE -> file.length()
                else -> null
            }
        }
        return MatrixCursor(cols).apply { addRow(values) }
    }

    override fun getType(uri: Uri): String =
        if (uri.lastPathSegment?.endsWith(".zip") == true) "application/zip" else "text/plain"

    override fun openFile(uri: Uri, mode: String): ParcelFileDescriptor {
        val file = resolve(uri) ?: throw FileNotFoundException(uri.toString())
        // The requested mode is ignored; the file is opened read-only in every case.
        return ParcelFileDescriptor.open(file, ParcelFileDescriptor.MODE_READ_ONLY)
    }

    override fun onCreate() = true
    override fun insert(uri: Uri, values: ContentValues?): Uri? = null
    override fun delete(uri: Uri, selection: String?, selectionArgs: Array<out String>?) = 0
    override fun update(
        uri: Uri, values: ContentValues?, selection: String?, selectionArgs: Array<out String>?,
    ) = 0
}
