/*
 * Exposes cached report PDFs through content URIs for reading only. Every request resolves its URI
 * through file, which accepts only this app's reports authority with a path of exactly two
 * segments, "pdf" then a name, and no query or fragment. That name is then looked up in the cache
 * directory through PdfCache, and anything that does not resolve to an existing file is reported
 * as not found.
 */
package com.valbelix.inventoryworkspace;

import android.content.ContentProvider;
import android.content.ContentValues;
import android.database.Cursor;
import android.database.MatrixCursor;
import android.net.Uri;
import android.os.ParcelFileDescriptor;

import java.io.File;
import java.io.FileNotFoundException;
import java.io.IOException;

/** Serves cached report PDFs read-only through content URIs. */
public final class ReportProvider extends ContentProvider {
    @Override
    public boolean onCreate() {
        return true;
    }

    private File file(Uri uri) throws FileNotFoundException {
        try {
            if (!(getContext().getPackageName() + ".reports").equals(uri.getAuthority())
                    || uri.getQuery() != null || uri.getFragment() != null
                    || uri.getPathSegments().size() != 2
                    || !"pdf".equals(uri.getPathSegments().get(0))) {
                throw new FileNotFoundException("Invalid report URI.");
            }
            File file = PdfCache.file(getContext().getCacheDir(), uri.getLastPathSegment());
            // A name that resolves to a missing file or to a directory is also reported as not
            // found.
            if (!file.isFile()) throw new FileNotFoundException("Report unavailable.");
            return file;
        } catch (IOException exception) {
            throw new FileNotFoundException(exception.getMessage());
        }
    }

    @Override
    public ParcelFileDescriptor openFile(Uri uri, String mode) throws FileNotFoundException {
        // Any mode other than exactly "r", including every write mode, is refused.
        if (!"r".equals(mode)) throw new FileNotFoundException("Reports are read only.");
        return ParcelFileDescriptor.open(file(uri), ParcelFileDescriptor.MODE_READ_ONLY);
    }

    @Override
    public Cursor query(Uri uri, String[] projection, String selection, String[] args, String sort) {
        try {
            File file = file(uri);
            // Ignores the projection and always returns the display name and size columns, with
            // the same display name for every report.
            MatrixCursor cursor = new MatrixCursor(new String[] {"_display_name", "_size"});
            cursor.addRow(new Object[] {"Inventory-report.pdf", file.length()});
            return cursor;
        } catch (FileNotFoundException ignored) {
            // An invalid or missing report yields null instead of an exception.
            return null;
        }
    }

    @Override
    public String getType(Uri uri) { return "application/pdf"; }

    @Override
    public Uri insert(Uri uri, ContentValues values) {
        throw new UnsupportedOperationException();
    }

    @Override
    public int delete(Uri uri, String selection, String[] args) {
        throw new UnsupportedOperationException();
    }

    @Override
    public int update(Uri uri, ContentValues values, String selection, String[] args) {
        throw new UnsupportedOperationException();
    }
}
