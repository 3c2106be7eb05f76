package com.sellatra.app

import android.content.ContentProvider
import android.content.ContentValues
import android.database.Cursor
import android.database.MatrixCursor
import android.net.Uri
import android.provider.ContactsContract.PhoneLookup

/**
 * The phone's contacts for the tests: answers PhoneLookup with one row for a number in [starred]
 * (value 1 for a favourite, 0 for a plain contact) and none for any other number.
 */
class ContactsStub : ContentProvider() {
    companion object {
        /**
         * This map is shared by every instance and every test, and CallScreeningTest empties it in
         * setUp.
         */
        val starred = mutableMapOf<String, Int>()
    }

    override fun query(uri: Uri, projection: Array<String>?, selection: String?, args: Array<String>?, order: String?): Cursor {
        val cursor = MatrixCursor(projection)
        // The looked-up number is the last path segment of the URI. A null projection with a known
        // number fails here. Every column except STARRED is given 1.
        starred[uri.lastPathSegment.orEmpty()]?.let { value ->
            cursor.addRow(projection!!.map { if (it == PhoneLookup.STARRED) value else 1 })
        }
        return cursor
    }

    /**
     * Returning true marks the provider as loaded, so queries reach it.
     */
    override fun onCreate() = true
    override fun getType(uri: Uri): String? = null
    override fun insert(uri: Uri, values: ContentValues?): Uri? = null
    override fun delete(uri: Uri, selection: String?, args: Array<String>?) = 0
    override fun update(uri: Uri, values: ContentValues?, selection: String?, args: Array<String>?) = 0
}
