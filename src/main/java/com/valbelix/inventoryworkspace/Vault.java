/*
 * Keeps one JSON object in a single file, keyed "session", "customer:KEY" and "scope:SCOPE", and
 * serves it to the sign-in, subscription and invitation code through their Storage interfaces.
 * Every read parses the whole file, and every write reads it, changes one key and rewrites it
 * through a temp file and an atomic move. All of this runs under one process-wide lock, and the
 * compare-and-set methods reserve, replace and forgetWorkspace hold that lock across their read
 * and write, so no other write can land between them. Each write then bumps generation.
 */
package com.valbelix.inventoryworkspace;

import android.content.Context;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.StandardCopyOption;

import org.json.JSONObject;

/**
 * Signed-in session store: one JSON file in no-backup private storage, readable without a user
 * present. It holds "session" plus "customer:KEY" entitlement entries and "scope:SCOPE" states;
 * only the session is dropped by clear(). The session slot holds a session, a Google flow as
 * {"native_flow": flow}, an AuthLink flow stored bare through save(), or nothing.
 */
public final class Vault implements NativeGoogleLink.Storage, AuthLink.Storage,
        SubscriptionOrders.Storage, InvitationActions.Storage {
    /** Static, so every instance in the process reads and writes one value. */
    private static final Object LOCK = new Object();
    /** Bumped after every stored change; CustomerAccess compares it to drop its cache. */
    public static volatile long generation;
    /**
     * Every instance built from the same context points at the same vault.json, which the shared
     * lock guards.
     */
    private final File file;

    public Vault(Context context) { file = new File(context.getNoBackupFilesDir(), "vault.json"); }

    /** A fresh copy of the session slot; empty when nothing is stored. */
    public JSONObject load() throws IOException {
        // Each call parses the file afresh, so a caller that edits the returned object changes
        // nothing until it saves it.
        JSONObject session = get("session");
        return session == null ? new JSONObject() : session;
    }
    /** Stores the whole session slot, e.g. after sign-in or a workspaces/selected_workspace edit. */
    public void save(JSONObject session) throws IOException { set("session", session); }
    /** Sign-out: empties the session slot and keeps entitlement entries and scoped states. */
    public void clear() throws IOException { set("session", null); }
    /** Null when no entry is stored under the key. */
    public JSONObject loadCustomer(String key) throws IOException { return get("customer:" + key); }
    public void saveCustomer(String key, JSONObject entry) throws IOException { set("customer:" + key, entry); }
    @Override public JSONObject load(String scope) throws IOException { return get("scope:" + scope); }
    @Override public void save(String scope, JSONObject state) throws IOException { set("scope:" + scope, state); }

    /** Writes only when StoreDeletion.forget changed the session. */
    public void forgetWorkspace(String origin, String accountId, String workspaceId) throws IOException {
        synchronized (LOCK) {
            // forget returns the very object it was given when nothing changed, so the reference
            // comparison skips an unneeded write.
            JSONObject held = load(), next = StoreDeletion.forget(held, origin, accountId, workspaceId);
            if (next != held) save(next);
        }
    }

    /** Refuses unless the session slot is empty: no signed-in account and no pending flow. */
    @Override public boolean reserve(JSONObject flow) throws IOException {
        synchronized (LOCK) {
            // Java monitors are reentrant, so the nested load and set calls take the lock again on
            // the same thread without blocking.
            if (load().length() > 0) return false;
            set("session", Json.make("native_flow", flow));
            return true;
        }
    }

    /**
     * Compare-and-set shared by both sign-in links. A stored {"native_flow"} is matched with
     * NativeGoogleLink.same; any other slot without a token with AuthLink.sameFlow. On a match the
     * slot becomes the replacement (null empties it); otherwise nothing changes and it returns false.
     */
    @Override public boolean replace(JSONObject expected, JSONObject replacement) throws IOException {
        synchronized (LOCK) {
            JSONObject held = load(), google = held.optJSONObject("native_flow");
            // For example, a slot holding {"native_flow": f} is compared with
            // NativeGoogleLink.same; a slot holding a token always refuses; an empty slot is
            // checked by AuthLink.sameFlow against an empty object.
            if (google != null ? !NativeGoogleLink.same(google, expected)
                    : !held.optString("token").isEmpty() || !AuthLink.sameFlow(expected, held)) return false;
            set("session", replacement);
            return true;
        }
    }

    private JSONObject get(String key) throws IOException {
        synchronized (LOCK) { return read().optJSONObject(key); }
    }

    /** Temp file, sync, then atomic rename, so readers see the old or the new file whole. */
    private void set(String key, JSONObject value) throws IOException {
        synchronized (LOCK) {
            JSONObject all = read();
            // A null value removes the key, so after clear() no "session" key remains and load()
            // returns an empty object.
            if (value == null) all.remove(key); else Json.put(all, key, value);
            // The temp file sits beside the target, keeping the move on one file system as
            // ATOMIC_MOVE needs.
            File partial = new File(file.getPath() + ".tmp");
            try (FileOutputStream out = new FileOutputStream(partial)) {
                out.write(all.toString().getBytes(StandardCharsets.UTF_8));
                // Flushing to disk before the rename means the renamed file is never a partly
                // written one.
                out.getFD().sync();
            }
            Files.move(partial.toPath(), file.toPath(), StandardCopyOption.ATOMIC_MOVE, StandardCopyOption.REPLACE_EXISTING);
            // Incremented only after the move succeeds, still under the lock; a failed write
            // throws before this line and leaves the counter unchanged.
            generation++;
        }
    }

    private JSONObject read() throws IOException {
        // A missing file reads as an empty object, so the first write creates the file holding
        // just one key.
        return file.exists() ? Json.obj(new String(Files.readAllBytes(file.toPath()), StandardCharsets.UTF_8)) : new JSONObject();
    }
}
