/*
 * Drives MainActivity through its Stores menus with Run and types into dialogs through answer.
 * Each result is then checked twice: on screen, and directly through LocalStores, Store,
 * ImportJournal and file paths. create starts from Home and recovers the new store's id by
 * scanning LocalStores.list() for the typed name, so each test calls it right after Run.owner().
 * The copy test writes a product into the local store outside the UI. It then lets the copy fail
 * partway by leaving the account without a plan until Backend.grantPaid.
 */
package com.valbelix.inventoryworkspace;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import android.app.AlertDialog;
import android.content.ContentValues;
import android.widget.EditText;

import java.io.File;
import java.nio.file.Files;

import org.json.JSONArray;
import org.json.JSONObject;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowToast;

import standin.Backend;

/** On-device stores and copying one to the server, run from MainActivity against the backend stand-in. */
@RunWith(RobolectricTestRunner.class)
public class LocalStoresTest {
    /** Types text into the latest dialog's field and presses its positive button. */
    private static void answer(String text) {
        // Only the first EditText in the latest dialog is filled, so the dialog being answered
        // must be the newest one shown.
        Screens.first(ShadowDialog.getLatestDialog().getWindow().getDecorView(), EditText.class).setText(text);
        Run.dialogButton(AlertDialog.BUTTON_POSITIVE);
    }

    /** From Home: Stores, Local stores, New local store named name; returns its id. */
    private static String create(MainActivity activity, String name) {
        Run.click(activity, "Stores");
        Run.click(activity, "Local stores");
        Run.click(activity, "New local store");
        answer(name);
        // LocalStores is opened only to read the list, and try-with-resources closes it before the
        // id is returned.
        try (LocalStores stores = new LocalStores(activity)) {
            JSONArray list = stores.list();
            // Names must match exactly, and the first match in list order wins if two stores share
            // a name.
            for (int index = 0; index < list.length(); index++)
                if (name.equals(Json.at(list, index).optString("name"))) return Json.at(list, index).optString("id");
        }
        // Reached when the dialog created no store under that name, so the test fails here instead
        // of at a later click.
        throw new AssertionError("No local store " + name);
    }

    @Test
    public void createOpenAndDeleteLocalStoreByItsTypedName() {
        MainActivity activity = Run.owner();
        String id = create(activity, "Back room");
        Run.click(activity, "Back room");
        Run.click(activity, "Open");
        // Opening a local store makes it activity.store and returns to home. CustomerAccess grants
        // no write to such a store.
        assertTrue(activity.store.local);
        assertEquals(id, activity.store.workspaceId);
        assertEquals("home", activity.page);
        assertFalse(CustomerAccess.write(activity, activity.store));
        Run.click(activity, "Stores");
        Run.click(activity, "Local stores");
        // The check mark suffix marks the open store, so its label differs from the one clicked
        // before opening.
        Run.click(activity, "Back room ✓");
        Run.click(activity, "Delete");
        // A near-miss name only raises a toast and keeps the store, which is why Delete is pressed
        // a second time.
        answer("Back rom");
        assertEquals("Type the exact store name or DELETE to confirm.", ShadowToast.getTextOfLatestToast());
        Run.click(activity, "Delete");
        answer("Back room");
        // Deleting the open store leaves the activity with no store. The database file named by
        // StoreDirectory.database for LocalStores.OWNER and this id is removed.
        assertNull(activity.store);
        assertNull(Run.find(activity, "Back room"));
        assertFalse(activity.getDatabasePath(StoreDirectory.database("", LocalStores.OWNER, id)).exists());
    }

    @Test
    public void cleanupLeftPendingIsRetried() throws Exception {
        MainActivity activity = Run.owner();
        String id = create(activity, "Kiosk");
        // Something inside the store's photo folder keeps its erasure from finishing.
        File blocker = new File(activity.getFilesDir(), "photos-" + StoreDirectory.scope("", LocalStores.OWNER, id) + "/held");
        // mkdirs returns true only if it created the folders, so this also proves the store had no
        // photo folder yet.
        assertTrue(blocker.mkdirs());
        Run.click(activity, "Kiosk");
        Run.click(activity, "Delete");
        answer("Kiosk");
        // The store leaves the list at once, while its files wait as a pending cleanup.
        assertEquals("Store cleanup is pending. Close the active operation and try again.", ShadowToast.getTextOfLatestToast());
        assertNull(Run.find(activity, "Kiosk"));
        assertTrue(blocker.delete());
        // The label counts pending cleanups, here one. With the blocker gone, the retry removes
        // the whole photo folder and the button disappears.
        Run.click(activity, "Retry cleanup (1)");
        assertNull(Run.find(activity, "Retry cleanup"));
        // A fresh LocalStores reading zero shows the cleared count was stored, not just hidden
        // from the screen.
        try (LocalStores stores = new LocalStores(activity)) { assertEquals(0, stores.pendingCleanup()); }
        assertFalse(blocker.getParentFile().exists());
    }

    @Test
    public void copyCutOffHalfwayResumesAndOpensAsServerStore() throws Exception {
        MainActivity activity = Run.owner();
        String id = create(activity, "Corner shop");
        // A product an earlier build saved in the local store, with its photo.
        try (LocalStores stores = new LocalStores(activity); Store local = stores.open(id)) {
            // The photo sits under getFilesDir in a folder named from the store's scope, and the
            // record keeps this relative path in photo_local.
            String ref = "photos-" + local.scope + "/tea.jpg";
            File photo = new File(activity.getFilesDir(), ref);
            assertTrue(photo.getParentFile().mkdirs());
            // Five bytes are written, the length checked against the uploaded media at the end.
            Files.write(photo.toPath(), new byte[] {(byte) 0xff, (byte) 0xd8, (byte) 0xff, 7, 7});
            ContentValues row = new ContentValues();
            // Revision 2 goes straight into the records table; the copied record must keep it
            // unchanged.
            row.put("id", "tea"); row.put("type", "product"); row.put("revision", 2); row.put("archived", 0);
            row.put("data", Json.make("name", "Tea", "unit", "box", "stock_milli", 5000, "photo_local", ref).toString());
            local.getWritableDatabase().insertOrThrow("records", null, row);
        }
        // Without a plan the service takes the copy's start, then refuses its writes: the copy stops halfway.
        Run.click(activity, "Corner shop");
        Run.click(activity, "Copy to the server");
        // Run.until polls until the refusal toast appears, which marks where the first copy
        // attempt stopped.
        Run.until(() -> "Service answered subscription read only.".equals(ShadowToast.getTextOfLatestToast()));
        JSONObject session = activity.session();
        // The journal is found by the endpoint Rules derives from the session origin, the account
        // id and the local store id. Still in staging, it already names the destination workspace
        // used below.
        ImportJournal journal = ImportJournal.existing(activity, Rules.endpoint(session.optString("origin")),
                session.optString("account_id"), id);
        assertEquals("staging", journal.state.optString("state"));
        String destination = journal.state.optString("workspace_id");
        // The owner pays on another device; the copy resumes from its journal.
        Backend.grantPaid(session.optJSONObject("account").optString("email"), "standard", 30);
        Run.click(activity, "Copy to the server");
        // The copy is done once the activity has switched to the destination workspace, Sync is
        // idle and home is shown.
        Run.until(() -> activity.store != null && destination.equals(activity.store.workspaceId)
                && !new Sync(activity).busy() && "home".equals(activity.page));
        Store store = activity.store;
        assertFalse(store.local);
        // The copy opens as a server store, and this account holds the owner role in it.
        assertEquals("owner", store.meta("role", ""));
        assertNotNull(Run.find(activity, "Corner shop"));
        JSONObject tea = store.record("tea");
        assertEquals(2, tea.optLong("revision"));
        assertEquals(5000, tea.optJSONObject("data").optLong("stock_milli"));
        // The photo was uploaded: the record's data now carries a media_id, and fetching it
        // returns the five bytes written above.
        byte[] copied = activity.api().media(tea.optJSONObject("data").optString("media_id"));
        assertEquals(5, copied.length);
        // The journal is read again with the origin it stored itself and has moved from staging to
        // verified.
        assertEquals("verified", ImportJournal.existing(activity, journal.state.optString("origin"),
                session.optString("account_id"), id).state.optString("state"));
        assertTrue(store.importHistoryComplete());
        JSONArray history = store.history();
        // The oldest history entry, last in the array, is the store's creation, marked as imported
        // with an unverified actor.
        assertEquals("create store", Json.at(history, history.length() - 1).optString("action"));
        assertEquals("Imported local history - unverified original actor", Json.at(history, history.length() - 1).optString("status"));
    }
}
