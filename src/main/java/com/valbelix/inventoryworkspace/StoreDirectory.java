/*
 * Keeps a small key-value registry in a private SQLite table that records which remote stores are
 * known, which were permanently deleted, and which still have local files waiting to be purged.
 * Stores are identified by a hashed scope built from origin, account and workspace, and that scope
 * is used to build the keys, the per-store database name and the `.scope` attribution files.
 * Marking a store removed writes a removed marker and a purge entry together. `purge` then deletes
 * the matching databases, directories, cached PDFs and camera captures. It clears the purge entry
 * only at the end, so a failed run stays listed by `pending`. All table access goes through one
 * process-wide lock.
 */
package com.valbelix.inventoryworkspace;

import android.content.ContentValues;
import android.content.Context;
import android.content.Intent;
import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;
import android.database.sqlite.SQLiteOpenHelper;
import android.net.Uri;

import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.IOException;
import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.List;

import org.json.JSONArray;
import org.json.JSONObject;

/** Local metadata required to remove a permanently deleted remote store. */
public final class StoreDirectory implements AutoCloseable {
    /**
     * Static, so every instance in the process shares it, including the short-lived one opened by
     * `requireAvailable`. Java monitors are reentrant, so work passed to `atomic` can call `put`
     * and `get`.
     */
    private static final Object LOCK = new Object();

    private final Registry db;
    private final Context context;

    public StoreDirectory(Context context) {
        // The application context is kept so that `purge` can resolve database, files and cache
        // paths and revoke URI grants after the caller's own context is gone.
        this.context = context.getApplicationContext();
        db = new Registry(this.context);
    }

    public static String database(String origin, String account, String workspace) {
        return "workspace-" + scope(origin, account, workspace) + ".db";
    }

    /**
     * The newline separators keep account "ab" with workspace "c" apart from account "a" with
     * workspace "bc". The older join in `sharedLegacyDirectory` cannot tell those two apart.
     */
    public static String scope(String origin, String account, String workspace) {
        return Rules.hash(origin + "\n" + account + "\n" + workspace);
    }

    public static void attribute(File cacheRoot, String directory, String entry, String scope)
            throws IOException {
        // Only lowercase hex is written, so `purge` and `reportsForRemoval` can compare the file
        // contents directly with a scope.
        if (!scope.matches("[a-f0-9]+")) throw new IOException("Invalid store scope.");
        File owner = new File(cacheRoot, directory);
        if (!owner.exists() && !owner.mkdirs())
            throw new IOException("Private cache unavailable.");
        // Canonical parent checks reject a directory or entry containing separators or "..", which
        // would resolve outside cacheRoot or outside the owner directory.
        if (!owner.getCanonicalFile().getParentFile().equals(cacheRoot.getCanonicalFile()))
            throw new IOException("Unsafe cache directory.");
        File target = new File(owner, entry + ".scope");
        if (!target.getCanonicalFile().getParentFile().equals(owner.getCanonicalFile()))
            throw new IOException("Unsafe cache attribution.");
        try (FileOutputStream writer = new FileOutputStream(target)) {
            writer.write(scope.getBytes(StandardCharsets.UTF_8));
            // Forces the bytes to storage before returning, so the attribution exists on disk once
            // the call succeeds.
            writer.getFD().sync();
        }
    }

    public void put(String key, String value) {
        synchronized (LOCK) {
            ContentValues values = new ContentValues();
            values.put("k", key);
            values.put("v", value);
            // The key is the primary key, so CONFLICT_REPLACE overwrites an existing value instead
            // of failing.
            db.getWritableDatabase().insertWithOnConflict(
                    "directory", null, values, SQLiteDatabase.CONFLICT_REPLACE);
        }
    }

    public String get(String key, String fallback) {
        synchronized (LOCK) {
            try (Cursor cursor = db.getReadableDatabase().rawQuery(
                    "SELECT v FROM directory WHERE k=?", new String[] {key})) {
                // Returns the fallback when no row has this key.
                return cursor.moveToFirst() ? cursor.getString(0) : fallback;
            }
        }
    }

    public void markRemoved(String origin, String account, String workspace) {
        String scope = scope(origin, account, workspace);
        JSONObject target = Json.make("origin", origin, "account", account,
                "workspace", workspace);
        // Both rows are written in one transaction, so either both entries commit or neither does.
        // The purge entry keeps the three parts as JSON so a later `pending` call can hand them
        // back to `purge`.
        atomic(() -> {
            put("removed:" + scope, "deleted");
            put("purge:" + scope, target.toString());
        });
    }

    public boolean removed(String origin, String account, String workspace) {
        // Any non-empty value counts as removed. `purge` later clears only the purge entry, so a
        // purged store stays rejected.
        return !get("removed:" + scope(origin, account, workspace), "").isEmpty();
    }

    /** Rejects a permanently deleted store and otherwise records it as known. */
    public static void requireAvailable(Context context, String origin, String account,
            String workspace) {
        try (StoreDirectory directory = new StoreDirectory(context)) {
            if (directory.removed(origin, account, workspace))
                throw new IllegalStateException("This store was permanently deleted.");
            // The known entry is what `removedTargets` and `sharedLegacyDirectory` scan later.
            directory.put("known:" + scope(origin, account, workspace), Json.make(
                    "origin", origin, "account", account, "workspace", workspace).toString());
        }
    }

    /**
     * Returns every known store that is marked removed. Because `purge` leaves known and removed
     * entries in place, already purged stores are still listed here.
     */
    public JSONArray removedTargets() {
        synchronized (LOCK) {
            JSONArray result = new JSONArray();
            try (Cursor cursor = db.getReadableDatabase().rawQuery(
                    "SELECT v FROM directory WHERE k LIKE 'known:%'", null)) {
                while (cursor.moveToNext()) {
                    JSONObject target = Json.obj(cursor.getString(0));
                    if (removed(target.optString("origin"), target.optString("account"),
                            target.optString("workspace"))) result.put(target);
                }
                return result;
            }
        }
    }

    /**
     * `purge` sets the value to "" when it finishes, so this lists only removals whose cleanup has
     * not yet completed.
     */
    public JSONArray pending() {
        synchronized (LOCK) {
            JSONArray result = new JSONArray();
            try (Cursor cursor = db.getReadableDatabase().rawQuery(
                    "SELECT v FROM directory WHERE k LIKE 'purge:%' AND v<>''", null)) {
                while (cursor.moveToNext()) result.put(Json.obj(cursor.getString(0)));
                return result;
            }
        }
    }

    /** Whether another known, not removed store on a different origin exists whose account and
     * workspace join to the same text, which may still use the legacy shared directory. */
    private boolean sharedLegacyDirectory(String origin, String account, String workspace) {
        synchronized (LOCK) {
            try (Cursor cursor = db.getReadableDatabase().rawQuery(
                    "SELECT v FROM directory WHERE k LIKE 'known:%'", null)) {
                while (cursor.moveToNext()) {
                    JSONObject target = Json.obj(cursor.getString(0));
                    // Skips the same origin, so only other origins count. For example, "ab"+"c"
                    // and "a"+"bc" both join to "abc" and would share one legacy directory.
                    if (origin.equals(target.optString("origin"))) continue;
                    if ((account + workspace).equals(
                            target.optString("account") + target.optString("workspace"))
                            && !removed(target.optString("origin"), target.optString("account"),
                                    target.optString("workspace")))
                        return true;
                }
                return false;
            }
        }
    }

    /** Deletes the local files of a removed store, then clears its pending purge entry.
     * Rerunning is safe. */
    public void purge(String origin, String account, String workspace) throws IOException {
        // Refuses to delete anything unless a removed marker was recorded for this exact origin,
        // account and workspace.
        if (!removed(origin, account, workspace))
            throw new SecurityException("Store deletion was not confirmed.");
        String scope = scope(origin, account, workspace);

        // Withdraw PDF grants before any later cleanup step can fail.
        StoreDirectory.revokeReports(context, scope);

        File database = context.getDatabasePath(StoreDirectory.database(origin, account, workspace));
        File databaseDirectory = database.getParentFile();
        // Covers the main file plus SQLite's write-ahead, shared-memory and rollback journal
        // files. `exactDelete` ignores names that do not exist.
        for (String suffix : new String[] {"", "-wal", "-shm", "-journal"}) {
            exactDelete(databaseDirectory, database.getName() + suffix);
        }

        for (String suffix : new String[] {"", "-wal", "-shm", "-journal"}) {
            exactDelete(databaseDirectory, "import-cache-" + scope + ".db" + suffix);
        }
        ImportJournal.purgeFor(context, origin, account, workspace);
        File files = context.getFilesDir();
        // Remove the scope-named directories and, unless another known store still shares
        // it, the legacy account and workspace directory as well.
        boolean needsLegacyDirectory = sharedLegacyDirectory(origin, account, workspace);
        for (String prefix : new String[] {"photos-", "media-"}) {
            flatDirectory(files, prefix + scope);
            if (!needsLegacyDirectory)
                flatDirectory(files, prefix + Rules.hash(account + workspace));
        }
        File cache = context.getCacheDir();
        // This list also includes PDFs with no attribution file, so those are deleted along with
        // this store's PDFs.
        for (String name : reportsForRemoval(cache, scope)) {
            exactDelete(new File(cache, "shared-reports"), name);
            exactDelete(new File(cache, "shared-reports"), name + ".scope");
        }
        File reportDirectory = new File(cache, "shared-reports");
        // A second pass over the `.scope` files deletes attributions for this scope whose PDF was
        // already gone, which the first pass never sees.
        File[] legacy = reportDirectory.listFiles();
        if (legacy != null) {
            for (File file : legacy) {
                // The substring drops the 6-character ".scope" suffix to get the PDF name it
                // attributes.
                if (!file.getName().endsWith(".scope")
                        || !PdfCache.valid(file.getName().substring(0, file.getName().length() - 6)))
                    continue;
                if (!file.getCanonicalFile().getParentFile().equals(
                        reportDirectory.getCanonicalFile())) throw new IOException(
                        "Unsafe PDF attribution.");
                String attributed;
                try (FileInputStream reader = new FileInputStream(file)) {
                    attributed = new String(Api.read(reader, 128),
                            StandardCharsets.UTF_8);
                }
                if (scope.equals(attributed)) exactDelete(reportDirectory, file.getName());
            }
        }
        File captures = new File(cache, "captures");
        if (!captures.getCanonicalFile().getParentFile().equals(
                cache.getCanonicalFile()))
            throw new IOException("Unsafe camera cache.");
        File[] cameraOwners = captures.listFiles();
        if (cameraOwners != null) {
            for (File file : cameraOwners) {
                // Only capture attributions named with 36 hex-or-dash characters followed by
                // ".jpg.scope" are considered.
                if (!file.getName().matches("[a-f0-9-]{36}\\.jpg\\.scope")) continue;
                if (!file.getCanonicalFile().getParentFile().equals(
                        captures.getCanonicalFile())) throw new IOException(
                        "Unsafe camera attribution.");
                String attributed;
                try (FileInputStream reader = new FileInputStream(file)) {
                    attributed = new String(Api.read(reader, 128),
                            StandardCharsets.UTF_8);
                }
                if (scope.equals(attributed)) {
                    // The grant is revoked before the photo and then its attribution are deleted,
                    // for the same URI path with ".scope" removed.
                    context.revokeUriPermission(Uri.parse(
                            "content://" + context.getPackageName() + ".capture/capture/"
                            + file.getName().substring(0, file.getName().length() - 6)),
                            Intent.FLAG_GRANT_READ_URI_PERMISSION
                                    | Intent.FLAG_GRANT_WRITE_URI_PERMISSION);
                    exactDelete(captures, file.getName()
                            .substring(0, file.getName().length() - 6));
                    exactDelete(captures, file.getName());
                }
            }
        }
        // Runs only if every earlier step succeeded. Any IOException above leaves the purge entry
        // non-empty, so `pending` still reports it and `purge` can run again.
        put("purge:" + scope, "");
    }

    /**
     * Deletes one level of regular files and then the directory itself. A missing directory
     * returns quietly, while a subdirectory inside makes `exactDelete` throw.
     */
    private static void flatDirectory(File parent, String name) throws IOException {
        File directory = new File(parent, name);
        if (!directory.getCanonicalFile().getParentFile().equals(parent.getCanonicalFile()))
            throw new IOException("Unsafe private directory.");
        if (!directory.exists()) return;
        File[] files = directory.listFiles();
        if (files == null) throw new IOException("Store files unavailable.");
        for (File file : files) exactDelete(directory, file.getName());
        if (!directory.delete()) throw new IOException("Store directory cleanup is pending.");
    }

    /**
     * A missing target passes. A target that resolves outside the parent throws, and so does a
     * directory or a file that fails to delete, so the caller stops before marking the purge done.
     */
    private static void exactDelete(File parent, String name) throws IOException {
        File owner = parent.getCanonicalFile();
        File target = new File(parent, name);
        if (!target.getCanonicalFile().getParentFile().equals(owner))
            throw new IOException("Unsafe store cleanup path.");
        if (target.exists() && (!target.isFile() || !target.delete()))
            throw new IOException("Store cleanup is pending. Close the active operation and try again.");
    }

    /** Lists the cached PDFs attributed to one store scope, plus unattributed ones. */
    public static List<String> reportsForRemoval(File cache, String scope) throws IOException {
        // A PDF is listed when its attribution is absent or empty, or equals the scope.
        // Attribution files over 128 bytes are rejected instead of being read.
        List<String> names = new ArrayList<>();
        File reports = new File(cache, "shared-reports");
        if (!reports.getCanonicalFile().getParentFile().equals(cache.getCanonicalFile()))
            throw new IOException("Unsafe PDF cache.");
        File[] files = reports.listFiles();
        if (files == null) return names;
        for (File file : files) {
            if (!PdfCache.valid(file.getName()) || !file.isFile()) continue;
            File owner = new File(reports, file.getName() + ".scope");
            if (!owner.getCanonicalFile().getParentFile().equals(reports.getCanonicalFile()))
                throw new IOException("Unsafe PDF attribution.");
            String attributed = "";
            if (owner.exists()) {
                if (owner.length() > 128L) throw new IOException("Invalid PDF attribution.");
                try (FileInputStream reader = new FileInputStream(owner)) {
                    attributed = new String(Api.read(reader, 128), StandardCharsets.UTF_8);
                }
            }
            if (attributed.isEmpty() || scope.equals(attributed)) names.add(file.getName());
        }
        return names;
    }

    /**
     * Revokes only the read grant on each report URI, covering the same set of PDFs that `purge`
     * later deletes.
     */
    public static void revokeReports(Context context, String scope) throws IOException {
        for (String id : reportsForRemoval(context.getCacheDir(), scope)) {
            context.revokeUriPermission(Uri.parse("content://"
                    + context.getPackageName() + ".reports/pdf/" + id),
                    Intent.FLAG_GRANT_READ_URI_PERMISSION);
        }
    }

    /** Runs the work in one transaction under the directory lock. */
    public void atomic(Runnable work) {
        // If the work throws, `setTransactionSuccessful` is skipped and `endTransaction` rolls
        // back every write made inside it.
        synchronized (LOCK) {
            SQLiteDatabase database = db.getWritableDatabase();
            database.beginTransaction();
            try {
                work.run();
                database.setTransactionSuccessful();
            } finally {
                database.endTransaction();
            }
        }
    }

    /**
     * Closes the helper's database connection. `requireAvailable` relies on this through
     * try-with-resources.
     */
    @Override public void close() { db.close(); }

    private static final class Registry extends SQLiteOpenHelper {
        Registry(Context context) {
            // Schema version 1. Any upgrade call throws instead of changing the table, so the
            // existing rows are kept.
            super(context, "store-directory.db", null, 1);
        }

        @Override public void onCreate(SQLiteDatabase database) {
            // `k` as the primary key gives `put` its replace behaviour, and NOT NULL on `v` is why
            // a cleared purge entry is stored as "" rather than null.
            database.execSQL("CREATE TABLE directory(k TEXT PRIMARY KEY,v TEXT NOT NULL)");
        }

        @Override public void onUpgrade(SQLiteDatabase database, int oldVersion,
                int newVersion) {
            throw new IllegalStateException("Unknown store directory version; data retained.");
        }
    }
}
