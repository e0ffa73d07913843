package com.valbelix.inventoryworkspace;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.fail;
import static org.robolectric.Shadows.shadowOf;

import android.os.Looper;
import android.widget.EditText;
import android.widget.TextView;

import java.util.UUID;

import org.json.JSONArray;
import org.json.JSONObject;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowToast;

/** Activity history and notes, staff invitations and local team members, run from MainActivity. */
@RunWith(RobolectricTestRunner.class)
public class TeamTest {
    @Test
    public void activityListsTheStoresSyncedChange() {
        MainActivity activity = ownerWithChange();
        tap(activity, "Activity");
        assertEquals("activity", activity.page);
        // The service's confirmed event of this device's change heads the list.
        String first = Json.at(activity.store.history(), 0).optString("client_time");
        assertNotNull(Run.find(activity, "upsert category · Test Owner · " + first + " · confirmed"));
    }

    @Test
    public void noteIsRefusedWhenEmptyThenSyncedAndAnotherDevicesNoteIsPaged() throws Exception {
        MainActivity activity = ownerWithChange();
        Store store = activity.store;
        tap(activity, "Activity");
        tap(activity, "Notes");
        tap(activity, "Add note");
        assertEquals("Enter 1–1000 characters.", ShadowToast.getTextOfLatestToast());
        type(activity, "Checked the shelf");
        tap(activity, "Add note");
        assertNotNull(Run.find(activity, "Checked the shelf"));
        assertEquals(1, store.noteCount("pending"));
        tap(activity, "Back");
        tap(activity, "Back");
        Run.click(activity, "Sync");
        Run.until(() -> store.noteCount("confirmed") == 1);
        settle(activity);
        assertEquals(0, store.noteCount("pending"));
        // Another device notes the same activity; its note arrives with the service's note page.
        JSONObject session = activity.session(), target = Json.at(store.history(), 0);
        new Api(session.optString("origin"), session.optString("token")).post("/v1/activity-notes", Json.make(
                "workspace_id", store.workspaceId, "id", UUID.randomUUID().toString(), "text", "Recounted at the till",
                "client_time", CartPolicy.clientTime(), "activity_id", target.optString("id")));
        tap(activity, "Activity");
        tap(activity, "Notes");
        tap(activity, "Older notes");
        Run.until(() -> Run.find(activity, "Recounted at the till") != null);
        assertEquals(2, store.notes(target).length());
    }

    @Test
    public void ownerInvitesOnlyAValidAddressWithAccessThenCancels() throws Exception {
        MainActivity activity = Run.trialOwner();
        openInvite(activity);
        type(activity, "staff@example.com");
        tap(activity, "Send invitation");
        assertEquals("No section access", ShadowToast.getTextOfLatestToast());
        tap(activity, "Inventory access: none");
        type(activity, "staff at example");
        tap(activity, "Send invitation");
        assertEquals("Enter the member's Google email address.", ShadowToast.getTextOfLatestToast());
        assertEquals(0, new InvitationActions(new Vault(activity)).pending(activity.session()).length());
        type(activity, "Staff@Example.com");
        tap(activity, "Send invitation");
        Run.until(() -> Run.find(activity, "Invited staff@example.com · pending\nInventory: view") != null);
        tap(activity, "Cancel invitation");
        Run.until(() -> "team".equals(activity.page) && Run.find(activity, "Invited") == null);
        JSONObject session = activity.session();
        assertEquals(0, new Api(session.optString("origin"), session.optString("token"))
                .get("/v1/invitations?workspace_id=" + activity.store.workspaceId).optJSONArray("invitations").length());
    }

    @Test
    public void invitedStaffAcceptsAndWritesFollowTheGrantedSections() {
        MainActivity activity = Run.trialOwner();
        String shared = activity.store.workspaceId, staff = Run.account();
        openInvite(activity);
        type(activity, staff);
        tap(activity, "Inventory access: none");
        tap(activity, "Inventory access: view");
        tap(activity, "Send invitation");
        Run.until(() -> Run.find(activity, "Invited " + staff) != null);
        tap(activity, "Back");
        Run.signOut(activity);
        // With no store of its own, the invited account sees its invitations first.
        Run.click(activity, "Continue with Google");
        Run.until(() -> Run.find(activity, "Invitation to My store from Test Owner\nInventory: edit") != null);
        tap(activity, "Accept");
        Run.until(() -> activity.store != null && shared.equals(activity.store.workspaceId)
                && CustomerAccess.write(activity, activity.store) && !new Sync(activity).busy());
        Store store = activity.store;
        assertEquals("member", store.meta("role", ""));
        assertNull(Screens.exact(activity.getWindow().getDecorView(), "Activity"));
        store.mutate("category", UUID.randomUUID().toString(), "upsert", Json.make("name", "Snacks"), "", 0L);
        try {
            store.mutate("settings", "settings", "upsert", Json.make("name", "Renamed"), "", 1L);
            fail("Settings access was not granted");
        } catch (IllegalArgumentException refused) {
            assertEquals("You do not have edit permission for this section.", refused.getMessage());
        }
        Run.click(activity, "Sync");
        Run.until(() -> store.count("pending") == 0 && !new Sync(activity).busy());
        assertEquals(0, store.count("rejected"));
    }

    @Test
    public void localTeamMemberIsAddedEditedAndRemoved() throws Exception {
        MainActivity activity = Run.owner();
        Run.click(activity, "Stores");
        tap(activity, "Local stores");
        Run.click(activity, "Private test workspace");
        tap(activity, "Open");
        tap(activity, "Team");
        tap(activity, "Add member");
        tap(activity, "Save member");
        assertEquals("Enter 1–120 characters.", ShadowToast.getTextOfLatestToast());
        type(activity, "Ana");
        tap(activity, "Inventory access: none");
        tap(activity, "Save member");
        assertNotNull(Run.find(activity, "Ana · member · active\nInventory: view"));
        tap(activity, "Edit Ana");
        tap(activity, "Prices access: none");
        tap(activity, "Save member");
        JSONObject ana = Json.at(new JSONArray(activity.store.meta("members", "[]")), 0);
        assertEquals("view", ana.optJSONObject("permissions").optString("prices"));
        tap(activity, "Edit Ana");
        tap(activity, "Remove member");
        assertNull(Run.find(activity, "Ana"));
        assertEquals("removed", Json.at(new JSONArray(activity.store.meta("members", "[]")), 0).optString("status"));
    }

    /** A trial owner whose new category has synced, back on Home. */
    private static MainActivity ownerWithChange() {
        MainActivity activity = Run.trialOwner();
        activity.store.mutate("category", UUID.randomUUID().toString(), "upsert", Json.make("name", "Drinks"), "", 0L);
        Run.until(() -> !new Sync(activity).busy());
        Run.click(activity, "Sync");
        Run.until(() -> activity.store.count("pending") == 0);
        settle(activity);
        return activity;
    }

    /** Waits for the running sync and its answer on the UI thread, which may show Home again. */
    private static void settle(MainActivity activity) {
        Run.until(() -> !new Sync(activity).busy());
        try { Thread.sleep(100); } catch (InterruptedException stop) { Thread.currentThread().interrupt(); }
        shadowOf(Looper.getMainLooper()).idle();
    }

    private static void openInvite(MainActivity activity) {
        tap(activity, "Team");
        Run.until(() -> Screens.exact(activity.getWindow().getDecorView(), "Invite staff") != null);
        tap(activity, "Invite staff");
    }

    /** Clicks the control whose whole text is text. */
    private static void tap(MainActivity activity, String text) {
        TextView view = Screens.exact(activity.getWindow().getDecorView(), text);
        assertNotNull("No control shows " + text + " on " + Screens.texts(activity.getWindow().getDecorView()), view);
        view.performClick();
        shadowOf(Looper.getMainLooper()).idle();
    }

    private static void type(MainActivity activity, String text) {
        Screens.first(activity.getWindow().getDecorView(), EditText.class).setText(text);
    }
}
