/*
 * Serves the downloaded update apk (Prefs.file) to the package installer at Prefs.uri, under the
 * authority <package>.update; read only.
 */
package com.norvonex.norvonex;

import android.content.ContentProvider;
import android.content.ContentValues;
import android.database.Cursor;
import android.net.Uri;
import android.os.ParcelFileDescriptor;

import java.io.FileNotFoundException;

public final class UpdateProvider extends ContentProvider {

    @Override
    public boolean onCreate() {
        return true;
    }

    @Override
    public ParcelFileDescriptor openFile(Uri uri, String mode) throws FileNotFoundException {
        // Every uri and mode open the same file read only, so a write mode still gets a read-only
        // descriptor; a missing file makes open throw FileNotFoundException to the caller.
        return ParcelFileDescriptor.open(Prefs.file(getContext()), ParcelFileDescriptor.MODE_READ_ONLY);
    }

    @Override
    public String getType(Uri uri) {
        // The apk type is given for every uri, whatever its path.
        return "application/vnd.android.package-archive";
    }

    /**
     * Only the file is served, so query, insert, delete and update change nothing and report null
     * or zero rows.
     */
    @Override
    public Cursor query(Uri uri, String[] projection, String selection, String[] args, String sortOrder) {
        return null;
    }

    @Override
    public Uri insert(Uri uri, ContentValues values) {
        return null;
    }

    @Override
    public int delete(Uri uri, String selection, String[] args) {
        return 0;
    }

    @Override
    public int update(Uri uri, ContentValues values, String selection, String[] args) {
        return 0;
    }
}
