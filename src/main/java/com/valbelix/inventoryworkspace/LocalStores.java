/*
 * Keeps the registry of local stores owned by the fixed local owner in a StoreDirectory: which
 * store ids exist, which one is active, and the actor name. The constructor migrates the store
 * list once from the original store's meta into the registry, creating the original store on first
 * run. It then clears those old meta copies and retries pending erasures. list is what every
 * lookup relies on, so a store counts only if its id is valid, not repeated and not marked
 * removed. Deletion marks a tombstone, unregisters the store, then erases it, so an interrupted
 * erase is retried later.
 */
package com.valbelix.inventoryworkspace;

import android.content.Context;

import java.io.IOException;
import java.util.HashSet;
import java.util.Set;
import java.util.UUID;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public final class LocalStores implements AutoCloseable {
    public static final String OWNER = "local-test-owner";
    public static final String ORIGINAL = "local-test-workspace";
    private final Context context;
    private final StoreDirectory registry;
    /**
     * True only when this constructor created the original store's database. consumeNewOwnerSetup
     * reports it once, then resets it.
     */
    private boolean newOwnerSetup;

    public LocalStores(Context context) {
        this.context = context.getApplicationContext();
        registry = new StoreDirectory(this.context);
        // Migration runs until local_initialized is "yes", which is written in the same
        // registry.atomic block as the recovered list, active store and actor.
        if (!"yes".equals(registry.get("local_initialized", ""))) {
            JSONArray recovered = new JSONArray();
            String recoveredActive = ORIGINAL;
            String recoveredActor = "Local test owner";
            // If the original store was removed, nothing is read and the registry starts with an
            // empty list.
            if (!registry.removed("", OWNER, ORIGINAL)) {
                // Checked before the Store is opened, so it reflects whether the database existed
                // before this run.
                boolean existing = context.getDatabasePath(
                    StoreDirectory.database("", OWNER, ORIGINAL)
                ).isFile();
                try (Store old = new Store(
                    this.context,
                    OWNER,
                    ORIGINAL,
                    true
                )) {
                    newOwnerSetup = !existing;
                    if (!existing) {
                        old.initializeLocalStore(
                            "Private test workspace",
                            "Local test owner"
                        );
                    }
                    String stored = old.meta("local_stores", "");
                    // With no stored list, the list starts with the original store only. The
                    // original id is added if it is missing.
                    JSONArray legacy = stored.isEmpty()
                        ? new JSONArray().put(Json.make("id", ORIGINAL))
                        : parse(stored);
                    recoveredActive = old.meta("local_active_store", ORIGINAL);
                    recoveredActor = old.meta("actor_name", recoveredActor);
                    boolean found = false;
                    for (int i = 0; i < legacy.length(); i += 1) {
                        if (
                            ORIGINAL.equals(Json.at(legacy, i).optString("id"))
                        ) found = true;
                    }
                    if (!found) legacy.put(Json.make("id", ORIGINAL));
                    recovered = legacy;
                }
            }
            // Lambdas need effectively final locals, so the recovered values are copied into final
            // ones.
            JSONArray finalRecovered = recovered;
            String finalActive = recoveredActive;
            String finalActor = recoveredActor;
            registry.atomic(() -> {
                registry.put("local_stores", finalRecovered.toString());
                registry.put("local_active_store", finalActive);
                registry.put("local_actor", finalActor);
                registry.put("local_initialized", "yes");
            });
        }
        retireLegacyRegistry();
        resumeCleanup();
    }

    public synchronized boolean consumeNewOwnerSetup() {
        boolean result = newOwnerSetup;
        newOwnerSetup = false;
        return result;
    }

    /**
     * A malformed id throws IllegalStateException and aborts the whole list. Repeated and removed
     * ids are skipped. Each remaining store is opened to read its name and its role, which
     * defaults to owner.
     */
    public synchronized JSONArray list() {
        JSONArray source = parse(registry.get("local_stores", "[]"));
        JSONArray result = new JSONArray();
        Set<String> seen = new HashSet<>();
        for (int i = 0; i < source.length(); i += 1) {
            String id = Json.at(source, i).optString("id");
            validateId(id);
            if (seen.add(id) && !registry.removed("", OWNER, id)) {
                try (Store store = new Store(context, OWNER, id, true)) {
                    result.put(Json.make(
                        "id", id,
                        "name", store.name(),
                        "role", store.meta("role", "owner")
                    ));
                }
            }
        }
        return result;
    }

    /**
     * Returns the selected id if it is still listed, otherwise the first listed id, or "" when
     * there are none.
     */
    public synchronized String active() {
        JSONArray stores = list();
        String selected = registry.get("local_active_store", "");
        for (int i = 0; i < stores.length(); i += 1) {
            if (selected.equals(Json.at(stores, i).optString("id")))
                return selected;
        }
        return stores.length() == 0
            ? "" : Json.at(stores, 0).optString("id");
    }

    public synchronized void choose(String storeId) {
        if (!contains(storeId))
            throw new IllegalArgumentException("Choose a registered local store.");
        registry.put("local_active_store", storeId);
    }

    /**
     * The store is initialized before it is registered. The stored list is rewritten from list(),
     * which keeps entries with name and role and drops skipped ones, plus the new id.
     */
    public synchronized String create(String rawName) {
        String name = Rules.text(rawName, 120, true);
        String id = UUID.randomUUID().toString();
        try (Store store = new Store(context, OWNER, id, true)) {
            store.initializeLocalStore(
                name,
                registry.get("local_actor", "Local test owner")
            );
        }
        JSONArray ids = list();
        ids.put(Json.make("id", id));
        registry.put("local_stores", ids.toString());
        return id;
    }

    /**
     * The owner role and the typed confirmation are checked first. markRemoved runs before
     * unregistering and erasing, so if the erase fails the tombstone stays for resumeCleanup. The
     * active selection is cleared when it pointed at the deleted store.
     */
    public synchronized void delete(String storeId, String typed) throws IOException {
        validateId(storeId);
        if (!contains(storeId))
            throw new IllegalArgumentException("Choose an existing local store.");
        try (
            Store store = open(storeId)
        ) {
            if (!"owner".equals(store.meta("role", "owner"))) {
                throw new SecurityException("Only the store owner can delete this store.");
            }
            confirm(store.name(), typed);
        }
        registry.markRemoved("", OWNER, storeId);
        JSONArray current = new JSONArray();
        JSONArray source = parse(registry.get("local_stores", "[]"));
        for (int i = 0; i < source.length(); i += 1) {
            if (!storeId.equals(Json.at(source, i).optString("id")))
                current.put(Json.at(source, i));
        }
        registry.atomic(() -> {
            registry.put("local_stores", current.toString());
            if (storeId.equals(registry.get("local_active_store", "")))
                registry.put("local_active_store", "");
        });
        Store.eraseConfirmed(context, "", OWNER, storeId);
    }

    /**
     * Not synchronized. The caller owns the returned Store and must close it.
     */
    public Store open(String storeId) {
        if (!contains(storeId))
            throw new IllegalArgumentException("Store is not registered.");
        return new Store(context, OWNER, storeId, true);
    }

    public synchronized int pendingCleanup() {
        return registry.pending().length();
    }

    /**
     * Returns true only when no tombstones remain after the retry.
     */
    public synchronized boolean retryCleanup() {
        resumeCleanup();
        return pendingCleanup() == 0;
    }

    /**
     * Accepts either the literal DELETE or the exact, case-sensitive store name.
     */
    public static void confirm(String storeName, String typed) {
        if (!"DELETE".equals(typed) && !storeName.equals(typed)) {
            throw new IllegalArgumentException("Type the exact store name or DELETE to confirm.");
        }
    }

    private boolean contains(String storeId) {
        JSONArray stores = list();
        for (int i = 0; i < stores.length(); i += 1) {
            if (storeId.equals(Json.at(stores, i).optString("id")))
                return true;
        }
        return false;
    }

    private JSONArray parse(String raw) {
        try {
            return new JSONArray(raw);
        } catch (JSONException error) {
            throw new IllegalStateException(
                "Store list is unreadable; existing data retained."
            );
        }
    }

    /**
     * Allows the original id or a lowercase hex UUID of the form 8-4-4-4-12.
     */
    private void validateId(String value) {
        if (!ORIGINAL.equals(value) && !value.matches(
            "[a-f0-9]{8}-[a-f0-9]{4}-[a-f0-9]{4}-[a-f0-9]{4}-[a-f0-9]{12}"
        ))
            throw new IllegalStateException(
                "Invalid local store reference; data retained."
            );
    }

    /**
     * A failed erase of one tombstone is skipped so the others are still tried. Only IOException
     * is caught.
     */
    private void resumeCleanup() {
        JSONArray tombstones = registry.pending();
        for (int i = 0; i < tombstones.length(); i += 1) {
            JSONObject item = Json.at(tombstones, i);
            try {
                Store.eraseConfirmed(
                    context,
                    item.optString("origin"),
                    item.optString("account"),
                    item.optString("workspace")
                );
            } catch (IOException ignored) {
                // The confirmed tombstone remains durable and can be retried.
            }
        }
    }

    /**
     * Clears the list and active-store copies left in the original store's meta. It does nothing
     * when that store is removed or its database file is absent.
     */
    private void retireLegacyRegistry() {
        if (registry.removed("", OWNER, ORIGINAL)) return;
        if (!context.getDatabasePath(
            StoreDirectory.database("", OWNER, ORIGINAL)
        ).isFile()) return;
        try (
            Store owner = new Store(context, OWNER, LocalStores.ORIGINAL, true)
        ) {
            if (!owner.meta("local_stores", "").isEmpty()) {
                owner.setMeta("local_stores", "");
            }
            if (!owner.meta("local_active_store", "").isEmpty()) {
                owner.setMeta("local_active_store", "");
            }
        }
    }

    @Override
    public void close() {
        registry.close();
    }
}
