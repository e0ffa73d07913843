/*
 * Keeps a process-wide, synchronized cache of subscription entitlements per origin, account and
 * workspace, persisted through `Vault` under a hash of those three values. `cache()` checks that
 * the stored session still matches the caller, runs the entitlement through
 * `SubscriptionPolicy.accept`, and saves the result. When called at owner level, it fans out
 * copies to active workspaces that already have stored entries for the same owner. `entry()` reads
 * through the in-memory map, reloading the session and dropping the map whenever
 * `Vault.generation` moves. The write checks feed an entry, the wall clock, elapsed realtime and
 * the boot count into `SubscriptionPolicy.writable`.
 */
package com.valbelix.inventoryworkspace;

import android.content.Context;
import android.os.SystemClock;
import android.provider.Settings;

import java.util.HashMap;
import java.util.Map;

import org.json.JSONArray;
import org.json.JSONObject;

/** Session-memory projection derived from the subscription vault. */
public final class CustomerAccess {
    /**
     * `identityGeneration` records the `Vault.generation` at which `identity` was read;
     * `session()` reloads when the two differ.
     */
    private static JSONObject identity; private static long identityGeneration = -1L;
    private static final Map<String, JSONObject> memory = new HashMap<>();
    private CustomerAccess() {}

    public static synchronized void cache(Context c, JSONObject origin,
                                          JSONObject entitlement, String workspace) throws Exception {
        JSONObject session = new Vault(c).load();
        // Refuses when no session is stored or when its origin or account differs from the
        // caller's.
        if (session == null || origin == null
                || !session.optString("origin").equals(origin.optString("origin"))
                || !session.optString("account_id").equals(origin.optString("account_id")))
            throw new IllegalArgumentException("Subscription account changed.");
        // A null workspace becomes "" in the key, which is the same key `ownerWrite` looks up with
        // its "" workspace.
        String o = session.optString("origin"), a = session.optString("account_id"),
            w = workspace == null ? "" : workspace, k = key(o, a, w);
        // The boot count is -1 when the system setting cannot be read, and acceptance is then
        // refused outright.
        long boot = boot(c);
        if (boot < 0L) throw new IllegalArgumentException(
            "Device time integrity unavailable; reconnect verification required.");
        // The previously stored entry is passed in so the policy can weigh the new entitlement
        // against it. The accepted result is kept both in `Vault` and in memory.
        JSONObject accepted = SubscriptionPolicy.accept(new Vault(c).loadCustomer(k), entitlement,
            o, a, workspace, System.currentTimeMillis(), SystemClock.elapsedRealtime(), boot);
        new Vault(c).saveCustomer(k, accepted);
        // Stamping the current generation here stops the next `entry()` call from reloading and
        // clearing the entry just stored.
        identity = session; identityGeneration = Vault.generation; memory.put(k, accepted);
        // Only the owner-level call fans out. Recursive calls pass a non-null id (`optString`
        // never yields null), so recursion stops one level down.
        if (workspace == null) {
            JSONArray list = session.optJSONArray("workspaces");
            if (list != null) for (int i = 0; i < list.length(); i++) {
                JSONObject row = Json.at(list, i); String id = row.optString("id");
                JSONObject stored = new Vault(c).loadCustomer(key(o, a, id));
                // A workspace is refreshed only if it is active, already has a stored entry, and
                // that entry's owner equals the entitlement's `owner_account_id`.
                if ("active".equals(row.optString("status")) && stored != null
                    && entitlement.optString("owner_account_id").equals(stored.optString("owner"))) {
                    // The copy keeps the `workspace_id` stamp out of the caller's entitlement
                    // object.
                    JSONObject map = Json.copy(entitlement);
                    Json.put(map, "workspace_id", id);
                    cache(c, origin, map, id);
                }
            }
        }
    }
    /**
     * Dropping the session and every entry forces the next `entry()` to reload from `Vault`.
     */
    public static synchronized void changed() { identity = null; memory.clear(); }
    /**
     * Returns null on an origin or account mismatch or on any exception. A null load is stored
     * too, so it stays cached until memory is cleared.
     */
    public static synchronized JSONObject entry(Context c, String o, String a, String w) {
        String k = key(o, a, w); try {
            JSONObject session = session(c);
            if (session == null || !o.equals(session.optString("origin"))
                || !a.equals(session.optString("account_id"))) return null;
            if (!memory.containsKey(k)) memory.put(k, new Vault(c).loadCustomer(k));
            return memory.get(k);
        } catch (Exception e) { return null; }
    }
    /**
     * Newlines separate the parts so that different triples join to different strings before
     * hashing.
     */
    private static String key(String o, String a, String w) { return Rules.hash(o + "\n" + a + "\n" + w); }
    public static boolean write(Context c, Store store) {
        // Null and local stores are never writable through this check.
        if (store == null || store.local) return false;
        return SubscriptionPolicy.writable(entry(c, store.origin, store.accountId, store.workspaceId),
            store.origin, store.accountId, store.workspaceId, System.currentTimeMillis(),
            SystemClock.elapsedRealtime(), boot(c));
    }
    public static boolean ownerWrite(Context c, JSONObject projection) {
        return projection != null && SubscriptionPolicy.writable(entry(c, projection.optString("origin"),
            projection.optString("account_id"), ""), projection.optString("origin"),
            projection.optString("account_id"), "", System.currentTimeMillis(),
            SystemClock.elapsedRealtime(), boot(c));
    }
    public static void require(Context c, Store store) {
        if (!write(c, store)) throw new IllegalArgumentException(
            "Subscription is read-only or needs online verification. Records and pending work are retained.");
    }
    public static void product(Context c, Store store, String table, String action, JSONObject source) {
        require(c, store);
        // The limit applies to new products (null source) and to restoring an archived one.
        if ("product".equals(table) && (source == null
            || ("restore".equals(action) && source.optBoolean("archived")))) {
            long limit = entry(c, store.origin, store.accountId, store.workspaceId)
                .optJSONObject("projection").optJSONObject("limits").optLong("products_per_store");
            // The check is greater-or-equal, so with a limit of 50 and 50 records the action is
            // refused. A missing `products_per_store` reads as 0 and blocks every such action.
            if (store.records("product", false).length() >= limit)
                throw new IllegalArgumentException(
                    "Product limit reached. Existing products and pending work remain saved.");
        }
    }
    private static synchronized JSONObject session(Context c) throws Exception {
        // Clearing memory on reload discards entries that were read under the previous session.
        if (identity == null || identityGeneration != Vault.generation) {
            identity = new Vault(c).load(); identityGeneration = Vault.generation; memory.clear();
        }
        return identity;
    }

    public static void workspace(Context c, JSONObject origin, Store store, JSONObject response) throws Exception {
        // Only responses that carry an entitlement update the cache; other responses leave it
        // untouched.
        if (response.optJSONObject("entitlement") != null)
            cache(c, origin, response.optJSONObject("entitlement"), store.workspaceId);
    }
    public static String status(Context c, Store store) {
        JSONObject state = store == null ? null : entry(c, store.origin, store.accountId, store.workspaceId);
        JSONObject snapshot = state == null ? null : state.optJSONObject("projection");
        // With no cached projection, the store is reported as read-only, pending reconnection.
        if (snapshot == null) return "Reconnect to verify subscription. Existing data is read-only.";
        return snapshot.optString("status") + " · " + (write(c, store)
            ? "Verified writes available" : "Read-only; verify or renew subscription");
    }
    private static long boot(Context c) {
        try {
            // Any failure reading the boot count maps to -1, which `cache()` rejects.
            return Settings.Global.getInt(c.getContentResolver(), "boot_count");
        } catch (Exception e) { return -1L; }
    }
}
