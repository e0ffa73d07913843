/*
 * Builds the plain-view screens for the stores kept on the device: a list with the active one
 * ticked, a page for each store, and dialogs that create or delete a store. Every action opens its
 * own LocalStores in try-with-resources and closes it straight away, so no instance outlives a
 * single click. Pages are made with MainActivity's column, text and button helpers and shown
 * through show(), and after any change list() rebuilds the whole list. Copying runs off the UI
 * thread through MainActivity.background and then hands the new server store to loadStores.
 */
package com.valbelix.inventoryworkspace;

import android.app.AlertDialog;
import android.widget.Button;
import android.widget.EditText;
import android.widget.LinearLayout;

import java.io.IOException;

import org.json.JSONArray;
import org.json.JSONObject;

/** On-device stores, and copying a local store to the server. */
final class LocalStoreScreens {
    private final MainActivity activity;

    LocalStoreScreens(MainActivity activity) { this.activity = activity; }

    /** Adds this part's controls to the store list. */
    void menu(LinearLayout stores) { activity.button(stores, "Local stores", this::list); }

    /** The on-device stores, the chosen one ticked; a new one; a cleanup left pending, retried. */
    void list() {
        LinearLayout column = activity.column();
        activity.text(column, "Local stores (read-only on this device)");
        // Opening LocalStores runs its migration and retries pending cleanups; what is left shows.
        try (LocalStores stores = new LocalStores(activity)) {
            JSONArray list = stores.list();
            String active = stores.active();
            for (int index = 0; index < list.length(); index++) {
                // Both values come from optString, so a row missing either gives an empty string;
                // each loop pass captures its own id and name for the button's lambda.
                String id = Json.at(list, index).optString("id"), name = Json.at(list, index).optString("name");
                activity.button(column, name + (id.equals(active) ? " ✓" : ""), () -> store(id, name));
            }
            int pending = stores.pendingCleanup();
            // The retry button appears only while cleanups are pending. Its action opens a fresh
            // LocalStores, because the one above is closed by the time the button is tapped, and
            // then rebuilds the list so the new count shows.
            if (pending > 0) activity.button(column, "Retry cleanup (" + pending + ")", () -> {
                try (LocalStores retry = new LocalStores(activity)) { retry.retryCleanup(); }
                list();
            });
        } catch (RuntimeException unreadable) {
            // Only a RuntimeException is caught here; its message takes the list's place, and the
            // New and Back buttons below are still added so the page stays usable.
            activity.text(column, unreadable.getMessage());
        }
        activity.button(column, "New local store", this::create);
        activity.button(column, "Back", activity::storeList);
        activity.show("local stores", column);
    }

    private void create() {
        EditText typed = new EditText(activity);
        typed.setHint("Store name");
        new AlertDialog.Builder(activity).setTitle("New local store").setView(typed)
                .setPositiveButton("Create", (dialog, which) -> {
                    // The typed name goes to LocalStores.create as it stands; a refusal comes back
                    // as a RuntimeException and is toasted, and list() runs in either case so the
                    // page shows the outcome.
                    try (LocalStores stores = new LocalStores(activity)) { stores.create(typed.getText().toString()); }
                    catch (RuntimeException refused) { activity.toast(refused.getMessage()); }
                    list();
                }).setNegativeButton("Cancel", null).show();
    }

    /** One local store: open it, copy it to the server, or delete it. */
    private void store(String id, String name) {
        LinearLayout column = activity.column();
        activity.text(column, name);
        activity.button(column, "Open", () -> open(id));
        // The button is made with an empty action first because copy needs the Button itself to
        // disable it; the next line replaces that listener.
        Button copy = activity.button(column, "Copy to the server", () -> {});
        copy.setOnClickListener(clicked -> copy(id, copy));
        activity.button(column, "Delete", () -> delete(id, name));
        activity.button(column, "Back", this::list);
        activity.show("local store", column);
    }

    /** Chooses the store as the active local store and opens it as the open store, read-only. */
    private void open(String id) {
        try (LocalStores stores = new LocalStores(activity)) {
            stores.choose(id);
            Store store = stores.open(id);
            // The current store closes only after the new one has opened, so a refused open leaves
            // it in place, and home is reached only on success.
            activity.closeStore();
            activity.store = store;
        } catch (RuntimeException refused) {
            activity.toast(refused.getMessage());
            return;
        }
        activity.home();
    }

    /** Deletes the store after its name (or DELETE) is typed; a cleanup that fails stays pending. */
    private void delete(String id, String name) {
        EditText typed = new EditText(activity);
        typed.setHint("Type the store name");
        new AlertDialog.Builder(activity).setTitle("Delete " + name + "?").setView(typed)
                .setPositiveButton("Delete", (dialog, which) -> {
                    // A RuntimeException returns before the open store is touched. An IOException
                    // is only toasted and then falls through, so the open store is still checked
                    // and the list is rebuilt.
                    try (LocalStores stores = new LocalStores(activity)) { stores.delete(id, typed.getText().toString()); }
                    catch (RuntimeException refused) { activity.toast(refused.getMessage()); return; }
                    catch (IOException pending) { activity.toast(pending.getMessage()); }
                    // Only a local open store with the same id closes; a server store is never
                    // closed here.
                    if (activity.store != null && activity.store.local && id.equals(activity.store.workspaceId)) activity.closeStore();
                    list();
                }).setNegativeButton("Cancel", null).show();
    }

    /**
     * Freezes the store into its journal (or takes the one a cut-off copy left), copies and verifies
     * it for the signed-in account; the copy then opens as a server store.
     */
    private void copy(String id, Button button) {
        JSONObject session = activity.session();
        // Disabled so a second tap can't start another copy while one runs; the result callback
        // enables it again on success and on failure.
        button.setEnabled(false);
        activity.background(() -> {
            // Both the LocalStores and the opened Store close when the task ends, even when it
            // fails; prepare runs first and its result is passed to copy.
            try (LocalStores stores = new LocalStores(activity); Store source = stores.open(id)) {
                return LocalImport.copy(activity, session, source, LocalImport.prepare(activity, session, source));
            }
        }, (copied, error) -> {
            button.setEnabled(true);
            if (error != null) { activity.toast(error.getMessage()); return; }
            JSONObject current = activity.session();
            // If the signed-in account changed or signed out during the copy, the scopes differ
            // and the result is dropped, so it never goes into another account's session.
            if (!MainActivity.scope(current).equals(MainActivity.scope(session))) return;
            // Making the copy the selected workspace and saving it lets loadStores open it as the
            // server store.
            Json.put(current, "selected_workspace", copied.optString("workspace_id"));
            try { new Vault(activity).save(current); }
            catch (IOException unsaved) { activity.toast(unsaved.getMessage()); return; }
            activity.loadStores();
        });
    }
}
