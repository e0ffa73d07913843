package com.valbelix.inventoryworkspace;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.AlertDialog;
import android.app.KeyguardManager;
import android.content.Context;
import android.content.Intent;
import android.os.Looper;
import android.view.MotionEvent;
import android.widget.EditText;

import java.time.Duration;
import java.util.UUID;

import org.json.JSONArray;
import org.json.JSONObject;
import org.junit.After;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowDialog;

import standin.Backend;

/** Sign-in, lock, stores and sync, run from MainActivity against the backend stand-in. */
@RunWith(RobolectricTestRunner.class)
public class StoresTest {
    @After
    public void reset() { System.clearProperty("standin.credentials.unavailable"); }

    @Test
    public void googleSignInOpensOwnSyncedStore() {
        MainActivity activity = Run.owner();
        assertEquals("owner", activity.store.meta("role", ""));
        assertEquals("Test Owner", activity.store.meta("actor_name", ""));
        assertEquals(activity.store.workspaceId, activity.session().optString("selected_workspace"));
        assertNotNull(Run.find(activity, "Last sync:"));
    }

    /** One single-pointer drag through the points x0, y0, x1, y1, … through the activity's touch handling. */
    private static void drag(MainActivity activity, float... points) {
        long time = android.os.SystemClock.uptimeMillis(), at = time;
        activity.dispatchTouchEvent(MotionEvent.obtain(time, at, MotionEvent.ACTION_DOWN, points[0], points[1], 0));
        for (int leg = 2; leg < points.length; leg += 2)
            for (int step = 1; step <= 10; step++)
                activity.dispatchTouchEvent(MotionEvent.obtain(time, at += 10, MotionEvent.ACTION_MOVE,
                        points[leg - 2] + (points[leg] - points[leg - 2]) * step / 10,
                        points[leg - 1] + (points[leg + 1] - points[leg - 1]) * step / 10, 0));
        activity.dispatchTouchEvent(MotionEvent.obtain(time, at + 20, MotionEvent.ACTION_UP,
                points[points.length - 2], points[points.length - 1], 0));
        shadowOf(Looper.getMainLooper()).idle();
    }

    @Test
    public void pullRefreshesAndDrawerSwipeOpensStoreList() {
        MainActivity activity = Run.owner();
        String synced = activity.store.meta("last_sync", "");
        // The service stamps each sync with its clock's second.
        Run.until(() -> !new Sync(activity).busy());
        try { Thread.sleep(1100); } catch (InterruptedException stop) { Thread.currentThread().interrupt(); }
        drag(activity, 150, 60, 150, 300);
        Run.until(() -> !synced.equals(activity.store.meta("last_sync", "")));
        drag(activity, 300, 200, 40, 200);
        assertEquals("stores", activity.page);
        assertNotNull(Run.find(activity, "Refresh stores"));
        // A drag that starts diagonally stays undecided, then opens the drawer once it turns sideways.
        Run.click(activity, "Back");
        drag(activity, 300, 200, 280, 220, 40, 220);
        assertEquals("stores", activity.page);
    }

    @Test
    public void browserLinkSignsInWhereNativeSignInIsMissing() {
        System.setProperty("standin.credentials.unavailable", "true");
        String email = Run.account();
        ActivityController<MainActivity> controller = Run.launch();
        MainActivity activity = controller.get();
        Run.click(activity, "Continue with Google");
        Run.until(() -> Run.find(activity, "Resume Google connection") != null);
        Intent browser = shadowOf(activity).getNextStartedActivity();
        assertEquals(Intent.ACTION_VIEW, browser.getAction());
        assertTrue(browser.getDataString().startsWith("https://api.service.example/auth/link#"));
        Backend.approveLink(browser.getDataString(), email, "Link Owner");
        Run.until(() -> !activity.session().optString("token").isEmpty());
        // Back from the browser, the data stays locked until the device's screen lock answers.
        shadowOf((KeyguardManager) activity.getSystemService(Context.KEYGUARD_SERVICE)).setIsDeviceSecure(true);
        controller.pause().resume();
        Intent prompt = shadowOf(activity).getNextStartedActivityForResult().intent;
        shadowOf(activity).receiveResult(prompt, android.app.Activity.RESULT_OK, null);
        Run.until(() -> Run.find(activity, "Continue to create store") != null);
        assertEquals(email, activity.session().optJSONObject("account").optString("email"));
    }

    @Test
    public void lockReturnsAfterFiveIdleMinutesAndDeviceCredentialUnlocks() {
        MainActivity activity = Run.owner();
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMinutes(5).plusSeconds(1));
        assertNull(activity.store);
        assertNotNull(Run.find(activity, "Tap to unlock"));
        // The lock screen leads to the device's screen-lock settings.
        assertEquals(android.view.View.VISIBLE, Run.find(activity, "Device screen-lock settings").getVisibility());
        Run.click(activity, "Device screen-lock settings");
        assertEquals(android.provider.Settings.ACTION_SECURITY_SETTINGS, shadowOf(activity).getNextStartedActivity().getAction());
        shadowOf((KeyguardManager) activity.getSystemService(Context.KEYGUARD_SERVICE)).setIsDeviceSecure(true);
        android.view.View action = ((android.view.ViewGroup) Run.find(activity, "Tap to unlock").getParent()).getChildAt(0);
        action.performClick();
        Intent prompt = shadowOf(activity).getNextStartedActivityForResult().intent;
        shadowOf(activity).receiveResult(prompt, android.app.Activity.RESULT_OK, null);
        Run.until(() -> "home".equals(activity.page) && activity.store != null);
    }

    @Test
    public void heldConflictKeepsServerVersion() throws Exception {
        MainActivity activity = Run.trialOwner();
        Store store = activity.store;
        String productId = UUID.randomUUID().toString();
        store.mutate("product", productId, "upsert", Json.make("name", "Tea", "unit", "box"), "", 0L);
        Run.click(activity, "Sync");
        Run.until(() -> store.count("pending") == 0 && Run.find(activity, "0 pending") != null);
        // Another device renames the product first; this device's rename then comes back held.
        JSONObject session = activity.session();
        new Api(session.optString("origin"), session.optString("token")).post("/v1/mutations", Json.make(
                "workspace_id", store.workspaceId, "operations", new JSONArray().put(Json.make(
                        "id", UUID.randomUUID().toString(), "entity_type", "product", "entity_id", productId,
                        "action", "upsert", "base_revision", 1, "client_time", CartPolicy.clientTime(),
                        "payload", Json.make("name", "Green tea", "unit", "box")))));
        store.mutate("product", productId, "upsert", Json.make("name", "Black tea", "unit", "box"), "", 1L);
        Run.click(activity, "Sync");
        Run.until(() -> Run.find(activity, "Held work (1)") != null);
        Run.click(activity, "Held work (1)");
        Run.click(activity, "Keep the server version");
        assertEquals("Green tea", store.record(productId).optJSONObject("data").optString("name"));
        assertFalse(store.held(productId));
    }

    @Test
    public void ownerSignsOutAndStaffSwitchesToSharedStore() {
        MainActivity first = Run.owner();
        String shared = first.store.workspaceId;
        Run.signOut(first);
        assertEquals(0, first.session().length());
        String staff = Run.account();
        Run.signInOwnStore(first);
        Run.switchToShared(first, shared, staff);
        assertEquals("member", first.store.meta("role", ""));
    }

    @Test
    public void ownerDeletesStoreOnlyWithItsTypedName() {
        MainActivity activity = Run.owner();
        Store store = activity.store;
        Run.click(activity, "Delete store");
        AlertDialog dialog = (AlertDialog) ShadowDialog.getLatestDialog();
        Screens.first(dialog.getWindow().getDecorView(), EditText.class).setText("Wrong name");
        Run.dialogButton(AlertDialog.BUTTON_POSITIVE);
        assertNotNull(activity.store);
        Run.click(activity, "Delete store");
        Screens.first(ShadowDialog.getLatestDialog().getWindow().getDecorView(), EditText.class).setText(store.name());
        Run.dialogButton(AlertDialog.BUTTON_POSITIVE);
        Run.until(() -> Run.find(activity, "Continue to create store") != null);
        try (StoreDirectory directory = new StoreDirectory(activity)) {
            assertTrue(directory.removed(store.origin, store.accountId, store.workspaceId));
        }
        assertEquals(0, activity.session().optJSONArray("workspaces").length());
    }
}
