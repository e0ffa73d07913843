/*
 * Exercises the plan, trial and payment flows by clicking through MainActivity with Run. Results
 * are read from the screen, CustomerAccess and activity.api(). Tests create or approve orders on
 * the server side through Payments, then navigate with the helpers plan and resume, both of which
 * start from Home. Steps the app hands to the system, such as saving the QR or picking a receipt,
 * are answered by answer. It requires the activity's next started-for-result intent to carry the
 * given action and returns the given Uri as RESULT_OK.
 */
package com.valbelix.inventoryworkspace;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.Context;
import android.content.Intent;
import android.net.Uri;

import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.util.UUID;

import org.json.JSONObject;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowActivity;

import standin.Payments;

/** The plan screen, free trial, payment history, unfinished payment and cancellation, run from MainActivity. */
@RunWith(RobolectricTestRunner.class)
public class PlanTest {
    private static String email(MainActivity activity) {
        // The signed-in session's email is what the Payments calls use to attach requests to this
        // owner.
        return activity.session().optJSONObject("account").optString("email");
    }

    /** Opens the plan screen and waits for the plan catalog. */
    private static void plan(MainActivity activity) {
        Run.click(activity, "Plan");
        // The catalog counts as loaded once the Refresh plan button is no longer found.
        Run.until(() -> Run.find(activity, "Refresh plan") == null);
    }

    /** From the plan screen through Payment history to the resumed request of the stand-in. */
    private static void resume(MainActivity activity) {
        plan(activity);
        Run.click(activity, "Payment history");
        // Payment history loads asynchronously, so the click waits until the resume button exists.
        Run.until(() -> Run.find(activity, "Resume payment request") != null);
        Run.click(activity, "Resume payment request");
    }

    /** Answers the activity that the app started for a result with data. */
    private static void answer(MainActivity activity, String action, Uri data) {
        // If the app started something other than the expected action, the assertion fails before
        // any result is delivered.
        ShadowActivity.IntentForResult started = shadowOf(activity).getNextStartedActivityForResult();
        assertEquals(action, started.intent.getAction());
        shadowOf(activity).receiveResult(started.intent, Activity.RESULT_OK, new Intent().setData(data));
    }

    @Test
    public void planScreenShowsTrialCountdownAndGoesBack() {
        // trialOwner starts with a trial already running, so a countdown shows and the trial
        // review offer is absent.
        MainActivity activity = Run.trialOwner();
        plan(activity);
        assertEquals("plan", activity.page);
        assertNotNull(Run.find(activity, "Standard trial"));
        assertNotNull(Run.find(activity, "Time remaining: "));
        assertNotNull(Run.find(activity, "trial · Verified writes available"));
        assertNull(Run.find(activity, "Review 30-day trial"));
        // The single left angle quote is the back button's label, and pressing it returns to home.
        Run.click(activity, "\u2039");
        assertEquals("home", activity.page);
    }

    @Test
    public void freeTrialAllowsStoreWrites() throws Exception {
        MainActivity activity = Run.owner();
        Store store = activity.store;
        // A plain owner has no plan yet, so mutate throws IllegalArgumentException. Reaching the
        // next line means the write was accepted.
        try {
            store.mutate("product", UUID.randomUUID().toString(), "upsert", Json.make("name", "Tea", "unit", "box"), "", 0L);
            throw new AssertionError("Wrote without a plan");
        } catch (IllegalArgumentException refused) {
            assertTrue(refused.getMessage().startsWith("Subscription is read-only"));
        }
        plan(activity);
        Run.click(activity, "Review 30-day trial");
        // Confirming the dialog starts the trial. The wait also covers Sync, so the new
        // entitlement is in place before the write.
        Run.dialogButton(AlertDialog.BUTTON_POSITIVE);
        Run.until(() -> Run.find(activity, "Standard trial") != null && !new Sync(activity).busy());
        assertNull(Run.find(activity, "Review 30-day trial"));
        String id = UUID.randomUUID().toString();
        // The same Store object now accepts the write. After sync, nothing is pending and the
        // server has given the record a revision above zero.
        store.mutate("product", id, "upsert", Json.make("name", "Tea", "unit", "box"), "", 0L);
        activity.sync();
        Run.until(() -> store.count("pending") == 0 && store.record(id).optLong("revision") > 0);
    }

    @Test
    public void paymentHistoryListsTheOwnersRequests() {
        MainActivity activity = Run.owner();
        // A request made through Payments for this email shows in history with plan, period and
        // price, still awaiting receipt.
        Payments.request(email(activity), "standard", "monthly");
        plan(activity);
        Run.click(activity, "Payment history");
        Run.until(() -> Run.find(activity, "Standard · Monthly · PHP 599\nawaiting receipt") != null);
        assertEquals("payments", activity.page);
        assertNotNull(Run.find(activity, "Resume payment request"));
    }

    @Test
    public void ownStoreSetupHasTheSavedThemeAndPaymentHistoryThatComesBack() {
        // The palette is saved before sign-in, so the very first setup screens must already use
        // it.
        RuntimeEnvironment.getApplication().getSharedPreferences("theme", Context.MODE_PRIVATE).edit().putString("palette", CustomerTheme.GOLD).commit();
        Run.account();
        MainActivity activity = Run.launch().get();
        Run.click(activity, "Continue with Google");
        Run.until(() -> Run.find(activity, "Continue to create store") != null);
        // The Payment history button's text colour must equal what CustomerTheme.subscription
        // computes for this base colour and the GOLD palette.
        assertEquals(CustomerTheme.subscription(0xff10251e, false, CustomerTheme.GOLD), Run.find(activity, "Payment history").getCurrentTextColor());
        Run.click(activity, "Payment history");
        Run.until(() -> Run.find(activity, "No payment requests yet.") != null);
        // Back returns to store setup, not home, because this account has no store yet.
        Run.click(activity, "Back");
        Run.until(() -> Run.find(activity, "Continue to create store") != null);
    }

    @Test
    public void unfinishedPaymentTakesReceiptAndIsApproved() {
        MainActivity activity = Run.owner();
        // The business annual request is the one the resumed screen must price at PHP 12,990.
        String order = Payments.request(email(activity), "business", "annual");
        resume(activity);
        Run.until(() -> Run.find(activity, "Save QR") != null);
        assertNotNull(Run.find(activity, "PHP 12,990"));
        Run.click(activity, "Save QR");
        // The shadow content resolver captures whatever the app writes to this Uri in qr. Waiting
        // for more than eight bytes shows the image was written.
        Uri saved = Uri.fromFile(new java.io.File(activity.getCacheDir(), "qr.png"));
        ByteArrayOutputStream qr = new ByteArrayOutputStream();
        shadowOf(activity.getContentResolver()).registerOutputStream(saved, qr);
        answer(activity, Intent.ACTION_CREATE_DOCUMENT, saved);
        Run.until(() -> qr.size() > 8);
        Run.click(activity, "Send receipt");
        // The captured QR bytes are returned as the picked receipt, so the upload carries real
        // image content.
        Uri picked = Uri.parse("content://media/receipt.png");
        shadowOf(activity.getContentResolver()).registerInputStream(picked, new ByteArrayInputStream(qr.toByteArray()));
        answer(activity, Intent.ACTION_GET_CONTENT, picked);
        Run.until(() -> Run.find(activity, "Waiting for payment review") != null);
        // Approval on the Payments side reaches the app: it shows Payment approved, and
        // CustomerAccess then grants writes.
        Payments.review(order, true);
        Run.until(() -> Run.find(activity, "Payment approved") != null && CustomerAccess.write(activity, activity.store));
        // The cached entitlement entry for this origin, account and workspace must now hold
        // projection status active.
        assertEquals("active", CustomerAccess.entry(activity, activity.store.origin, activity.store.accountId,
                activity.store.workspaceId).optJSONObject("projection").optString("status"));
    }

    @Test
    public void ownerCancelsUnfinishedRequest() throws Exception {
        MainActivity activity = Run.owner();
        Payments.request(email(activity), "basic", "monthly");
        resume(activity);
        // Both buttons must be present, so the cancel acts on a fully loaded request screen.
        Run.until(() -> Run.find(activity, "Cancel request") != null && Run.find(activity, "Save QR") != null);
        Run.click(activity, "Cancel request");
        Run.dialogButton(AlertDialog.BUTTON_POSITIVE);
        Run.until(() -> Run.find(activity, "Payment request cancelled") != null);
        JSONObject orders = activity.api().get("/v1/subscription/orders");
        // This owner made a single order, so index 0 is the one just cancelled.
        assertEquals("cancelled", Json.at(orders.optJSONArray("orders"), 0).optString("status"));
    }

    @Test
    public void ownerUnsubscribesAtPeriodEnd() throws Exception {
        MainActivity activity = Run.trialOwner();
        plan(activity);
        // Unsubscribe is enabled for a trial owner; after confirming, its label becomes
        // Unsubscribed and it is disabled.
        assertTrue(Run.find(activity, "Unsubscribe").isEnabled());
        Run.click(activity, "Unsubscribe");
        Run.dialogButton(AlertDialog.BUTTON_POSITIVE);
        Run.until(() -> Run.find(activity, "Access continues until") != null);
        assertFalse(Run.find(activity, "Unsubscribed").isEnabled());
        // The server's bootstrap marks cancel_at_period_end, yet writes stay allowed until the
        // period ends.
        assertTrue(activity.api().get("/v1/bootstrap").optJSONObject("entitlement").optBoolean("cancel_at_period_end"));
        assertTrue(CustomerAccess.write(activity, activity.store));
    }

    /** SubscriptionPresentation.Model hands SubscriptionCancellation.State its flags: a staff member gets no owner control. */
    @Test
    public void staffSeesNoCancellationOrPaymentControls() {
        MainActivity activity = Run.trialOwner();
        // The trial owner's workspace id is kept so that a second account can join it as staff
        // after sign-out.
        String shared = activity.store.workspaceId;
        Run.signOut(activity);
        String staff = Run.account();
        Run.signInOwnStore(activity);
        Run.switchToShared(activity, shared, staff);
        // The plan screen is opened only once the shared store is writable for the staff account.
        Run.until(() -> CustomerAccess.write(activity, activity.store));
        plan(activity);
        assertNotNull(Run.find(activity, "Your store owner manages this plan."));
        assertNull(Run.find(activity, "Unsubscribe"));
        assertNull(Run.find(activity, "Payment history"));
    }
}
