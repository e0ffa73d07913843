/*
 * A content provider that exposes camera capture files from a captures folder in the cache
 * directory. file() accepts only this package's .capture authority with exactly two path segments,
 * capture and a 36-character lowercase hex-and-dash id ending in .jpg. It creates the folder when
 * needed. openFile allows r, w and rw, and query returns the file's name and size. Insert, delete
 * and update are refused.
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

/** Serves camera capture JPEG files from the cache directory, named by a 36-character id. */
public final class CaptureProvider extends ContentProvider {
    private File file(Uri uri) throws FileNotFoundException {
        // Checking the exact two segments and the name pattern keeps the resolved file inside the
        // captures folder.
        if (!(getContext().getPackageName()+".capture").equals(uri.getAuthority())
                || uri.getPathSegments().size() != 2 || !"capture".equals(uri.getPathSegments().get(0))
                || !uri.getLastPathSegment().matches("[a-f0-9-]{36}\\.jpg"))
            throw new FileNotFoundException("Invalid capture URI");
        File directory = new File(getContext().getCacheDir(), "captures");
        // The folder is created on demand. A failure is reported as FileNotFoundException so
        // callers see an ordinary open failure.
        if (!directory.exists() && !directory.mkdirs()) throw new FileNotFoundException("Capture cache unavailable");
        return new File(directory, uri.getLastPathSegment());
    }
    @Override public boolean onCreate() { return true; }
    @Override public ParcelFileDescriptor openFile(Uri uri, String mode) throws FileNotFoundException {
        // The URI is validated before the mode, so an invalid URI fails first.
        File f=file(uri); if(!"w".equals(mode)&&!"rw".equals(mode)&&!"r".equals(mode)) throw new FileNotFoundException("Unsupported mode");
        // Write modes create the file if absent and truncate it, so each capture starts empty.
        return ParcelFileDescriptor.open(f, "r".equals(mode) ? ParcelFileDescriptor.MODE_READ_ONLY
                : ParcelFileDescriptor.MODE_CREATE | ParcelFileDescriptor.MODE_TRUNCATE | ParcelFileDescriptor.MODE_READ_WRITE);
    }
    @Override public Cursor query(Uri uri, String[] projection, String selection, String[] args, String sort) {
        try { File f=file(uri); MatrixCursor c=new MatrixCursor(new String[]{"_display_name","_size"});
            // An invalid URI yields a null cursor. A valid name whose file does not exist reports
            // size 0, because File.length returns 0 then.
            c.addRow(new Object[]{f.getName(), f.length()}); return c; } catch(FileNotFoundException e){ return null; }
    }
    @Override public String getType(Uri uri){ return "image/jpeg"; }
    @Override public Uri insert(Uri uri, ContentValues values){ throw new UnsupportedOperationException(); }
    @Override public int delete(Uri uri, String selection, String[] args){ throw new UnsupportedOperationException(); }
    @Override public int update(Uri uri, ContentValues values, String selection, String[] args){ throw new UnsupportedOperationException(); }
}
