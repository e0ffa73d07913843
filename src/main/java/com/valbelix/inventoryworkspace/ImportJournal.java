/*
 * Freezes a store snapshot on disk under a directory scoped by origin, account and store. The
 * directory holds one JSON file per chunk, one file per photo, and a state.json that carries the
 * manifest and its hash. create reuses an existing journal for the same scope; otherwise it writes
 * each file through a temp file and an atomic move, saves state last, then verifies everything.
 * Every chunk or photo read rechecks the bytes against the manifest's sha256 value, and photos are
 * also checked for size and image type. As a result, tables returns rows only from files that
 * still match. purgeFor finds and deletes matching snapshot directories.
 */
package com.valbelix.inventoryworkspace;

import android.content.Context;

import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.IOException;
import java.nio.charset.StandardCharsets;
import java.nio.file.AtomicMoveNotSupportedException;
import java.nio.file.Files;
import java.nio.file.StandardCopyOption;
import java.time.Instant;
import java.util.UUID;

import org.json.JSONArray;
import org.json.JSONObject;

/** Durable local snapshot of a store copy, checked against its manifest hash. */
public final class ImportJournal {
    public final File directory;
    /**
     * This mutable object is what save writes to state.json, so changes to it persist only after
     * save.
     */
    public final JSONObject state;

    private ImportJournal(File directory, JSONObject state) { this.directory = directory; this.state = state; }

    public static ImportJournal create(Context context, JSONObject session, Store store, ImportSnapshot snapshot) throws Exception {
        String origin = Rules.endpoint(session.optString("origin"));
        String ownerId = session.optString("account_id");
        // A session without an account id, or one carrying the local owner id, is refused before
        // any file is touched.
        if (ownerId.isEmpty() || LocalStores.OWNER.equals(ownerId)) throw new IOException("A verified cloud account is required.");
        // If a journal already exists for this origin, account and store, it is returned as it is,
        // and the new snapshot is not written.
        ImportJournal existing = existing(context, origin, ownerId, store.workspaceId);
        if (existing != null) return existing;
        File directory = directory(context, origin, ownerId, store.workspaceId);
        if (!directory.exists() && !directory.mkdirs()) throw new IOException("Cannot preserve the local copy snapshot.");
        // Two fresh UUIDs are made: one is the import id that id() returns, and the other
        // identifies the snapshot.
        JSONObject start = Json.make("import_id", UUID.randomUUID().toString(), "format", "iw-local-store-v1",
                "name", snapshot.name, "source", Json.make("store_id", store.workspaceId,
                "snapshot_id", UUID.randomUUID().toString(), "created_at", Instant.now().toString()),
                "manifest", snapshot.manifest);
        // manifest_hash is taken over the canonical UTF-8 form of the manifest, which is the same
        // computation that verify repeats later.
        JSONObject state = Json.make("origin", origin, "account_id", ownerId,
                "source_id", store.workspaceId, "source_scope", store.scope, "fingerprint", snapshot.fingerprint,
                "start", start, "counts", snapshot.counts, "manifest_hash", ImportSnapshot.hash(ImportSnapshot.utf8(ImportSnapshot.canonical(snapshot.manifest))), "state", "prepared");
        ImportJournal journal = new ImportJournal(directory, state);
        // The index in each chunk file name must equal the chunk's position in the manifest,
        // because chunk(i) reads by that position.
        for (int i = 0; i < snapshot.chunks.size(); i++) journal.write("chunk-" + i + ".json", snapshot.chunks.get(i));
        JSONArray media = snapshot.manifest.optJSONArray("media");
        for (int i = 0; i < media.length(); i++) {
            // Photo bytes are looked up by the media record's source_id, and each file is named by
            // its manifest index, as media(i) expects.
            byte[] bytes = snapshot.photos.get(Json.at(media, i).optString("source_id"));
            journal.write("media-" + i + ".bin", bytes);
        }
        // state.json is written after all data files, so a state file on disk implies the chunks
        // and photos were written first. existing() relies on that.
        journal.save();
        // verify reads every file back from disk rather than trusting the in-memory bytes.
        journal.verify();
        return journal;
    }

    public static File directory(Context context, String origin, String ownerId, String sourceId) {
        // The directory name comes from StoreDirectory.scope. purgeFor only recognises names that
        // end in 64 lowercase hex characters.
        return new File(context.getFilesDir(), "local-copy-" + StoreDirectory.scope(origin, ownerId, sourceId));
    }

    public static ImportJournal existing(Context context, String origin, String ownerId, String sourceId) throws IOException {
        File directory = directory(context, origin, ownerId, sourceId);
        File state = new File(directory, "state.json");
        // With no state file there is no journal, so a directory left by an interrupted create is
        // not used. create then writes into it again.
        if (!state.isFile()) return null;
        // state.json is read with a 2 MiB cap.
        JSONObject value = Json.obj(new String(read(state, 2 * 1024 * 1024), StandardCharsets.UTF_8));
        // A mismatch throws instead of returning null, so create cannot overwrite a copy that
        // belongs to a different scope.
        if (!origin.equals(value.optString("origin")) || !ownerId.equals(value.optString("account_id"))
                || !sourceId.equals(value.optString("source_id"))) throw new IOException("The saved copy belongs to another account or local store.");
        ImportJournal journal = new ImportJournal(directory, value);
        journal.verify();
        return journal;
    }

    public static void purgeFor(Context context, String origin, String ownerId, String sourceId) throws IOException {
        // The files directory is made canonical so that each candidate's canonical parent can be
        // compared against it.
        File files = context.getFilesDir().getCanonicalFile();
        File[] directories = files.listFiles();
        if (directories == null) return;
        for (File directory : directories) {
            if (!directory.getName().matches("local-copy-[a-f0-9]{64}") || !directory.isDirectory()) continue;
            // Entries whose canonical path resolves outside the files directory, such as links,
            // are skipped.
            if (!directory.getCanonicalFile().getParentFile().equals(files)) continue;
            File state = new File(directory, "state.json");
            if (!state.isFile()) continue;
            JSONObject value = Json.obj(new String(read(state, 2 * 1024 * 1024), StandardCharsets.UTF_8));
            // A directory matches in one of two ways. The legacy form needs an empty origin, the
            // local owner and a matching source_id. The current form needs a matching origin,
            // account_id and workspace_id.
            boolean legacy = origin.isEmpty() && LocalStores.OWNER.equals(ownerId)
                    && sourceId.equals(value.optString("source_id"));
            boolean current = origin.equals(value.optString("origin")) && ownerId.equals(value.optString("account_id"))
                    && sourceId.equals(value.optString("workspace_id"));
            if (!legacy && !current) continue;
            // The tracker entry for this copy's scope is cleared before any file is deleted.
            try (StoreDirectory tracker = new StoreDirectory(context)) {
                tracker.put("local_copy:" + value.optString("source_scope"), "");
            }
            File[] children = directory.listFiles();
            if (children == null) throw new IOException("Copy cleanup is pending.");
            for (File child : children) {
                // Any child that is not a plain file directly inside the directory, or that fails
                // to delete, stops the purge with the pending error. Files already deleted stay
                // deleted.
                if (!child.getCanonicalFile().getParentFile().equals(directory.getCanonicalFile()) || !child.isFile() || !child.delete()) {
                    throw new IOException("Copy cleanup is pending.");
                }
            }
            if (!directory.delete()) throw new IOException("Copy cleanup is pending.");
        }
    }

    public String id() { return state.optJSONObject("start").optString("import_id"); }

    /**
     * Returns a copy, so callers cannot change the stored state through it.
     */
    public JSONObject start() { return Json.copy(state.optJSONObject("start")); }

    public void save() throws IOException { write("state.json", ImportSnapshot.utf8(state.toString())); }

    private static byte[] read(File file, int limit) throws IOException {
        return Api.read(new FileInputStream(file), limit);
    }

    private void write(String name, byte[] value) throws IOException {
        File destination = new File(directory, name), partial = new File(directory, name + ".tmp");
        if (!destination.getCanonicalFile().getParentFile().equals(directory.getCanonicalFile())) throw new IOException("Unsafe copy destination.");
        // The data is synced to disk before the rename, so the destination never points at
        // unflushed contents.
        try (FileOutputStream output = new FileOutputStream(partial)) { output.write(value); output.getFD().sync(); }
        try {
            // REPLACE_EXISTING lets save overwrite an earlier state.json.
            Files.move(partial.toPath(), destination.toPath(),
                    StandardCopyOption.ATOMIC_MOVE, StandardCopyOption.REPLACE_EXISTING);
        } catch (AtomicMoveNotSupportedException unsupported) {
            // Without atomic move support the write fails and the .tmp file is left in place;
            // there is no non-atomic copy fallback.
            throw new IOException("Atomic snapshot persistence unavailable; source is retained.", unsupported);
        }
    }

    public byte[] chunk(int index) throws IOException {
        JSONArray manifest = start().optJSONObject("manifest").optJSONArray("chunks");
        // The index must lie within the manifest's chunk list.
        if (index < 0 || index >= manifest.length()) throw new IOException("Invalid frozen copy chunk.");
        // Chunk files are read with a 64 KiB cap.
        byte[] value = read(new File(directory, "chunk-" + index + ".json"), 65536);
        if (!ImportSnapshot.hash(value).equals(Json.at(manifest, index).optString("sha256")))
            throw new IOException("Frozen copy bytes changed. Source records are retained.");
        return value;
    }

    public byte[] media(int index) throws IOException {
        JSONObject record = Json.at(start().optJSONObject("manifest").optJSONArray("media"), index);
        // Photos are read with a 256 KiB cap. The byte length, hash and detected image type must
        // all match the media record.
        byte[] value = read(new File(directory, "media-" + index + ".bin"), 262144);
        if (value.length != record.optLong("bytes") || !ImportSnapshot.hash(value).equals(record.optString("sha256"))
                || !ImportSnapshot.imageType(value).equals(record.optString("content_type")))
            throw new IOException("Frozen photo bytes changed. Source photos are retained.");
        return value;
    }

    public JSONObject tables() throws IOException {
        JSONObject snapshot = new JSONObject();
        // Every kind gets an array up front, so kinds with no chunks still appear as empty arrays.
        for (String kind : ImportSnapshot.KINDS) Json.put(snapshot, kind, new JSONArray());
        JSONArray chunks = start().optJSONObject("manifest").optJSONArray("chunks");
        for (int i = 0; i < chunks.length(); i++) {
            JSONObject value = Json.obj(new String(chunk(i), StandardCharsets.UTF_8));
            // A chunk whose kind is not in KINDS, or that has no rows array, fails the whole load.
            JSONArray rows = value.optJSONArray("rows"), destination = snapshot.optJSONArray(value.optString("kind"));
            if (destination == null || rows == null) throw new IOException("Invalid frozen source table.");
            // Rows are appended in chunk order, so rows of one kind split over several chunks keep
            // their manifest order.
            for (int row = 0; row < rows.length(); row++) destination.put(Json.at(rows, row));
        }
        return snapshot;
    }

    /** Checks the manifest hash and every stored chunk and photo against the manifest. */
    public void verify() throws IOException {
        JSONObject manifest = start().optJSONObject("manifest");
        if (manifest == null || !state.optString("manifest_hash").equals(ImportSnapshot.hash(ImportSnapshot.utf8(ImportSnapshot.canonical(manifest))))) {
            throw new IOException("Saved copy manifest does not match its frozen receipt.");
        }
        JSONArray chunks = manifest.optJSONArray("chunks"), media = manifest.optJSONArray("media");
        // The manifest may list at most 256 chunks and at most 2,000 photos.
        if (chunks == null || media == null || chunks.length() > 256 || media.length() > 2_000) {
            throw new IOException("Invalid saved copy manifest.");
        }
        // chunk and media throw on the first file that does not match, so verify stops at the
        // first changed file.
        for (int i = 0; i < chunks.length(); i++) chunk(i);
        for (int i = 0; i < media.length(); i++) media(i);
    }
}
