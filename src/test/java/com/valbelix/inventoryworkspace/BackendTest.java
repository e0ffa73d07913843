/*
 * One end-to-end Robolectric test runs the app's own classes against the in-process standin
 * Backend server. It signs in through NativeGoogleLink into a Vault, starts the trial, creates an
 * owned store, queues three changes with Store and pushes them with Sync. It then deletes the
 * local database and syncs a fresh Store to check that the server kept the same product and sale.
 * The helpers adapt NativeGoogleLink.Runtime to plain Api posts and turn Sync's callback into a
 * blocking call with a latch.
 */
package com.valbelix.inventoryworkspace;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;

import android.app.Activity;
import android.content.Context;
import android.provider.Settings;

import java.util.UUID;
import java.util.concurrent.CountDownLatch;
import java.util.concurrent.TimeUnit;
import java.util.concurrent.atomic.AtomicReference;

import org.json.JSONArray;
import org.json.JSONObject;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import standin.Backend;

/**
 * The app's own parts joined against the backend stand-in: Google sign-in through
 * NativeGoogleLink and the Credential Manager stand-in into the Vault, the free trial, the
 * owner's store, a product saved with Store.mutate and sold with Store.checkout, pushed by
 * Sync.run, then read back into a fresh local database by another Sync.run.
 */
@RunWith(RobolectricTestRunner.class)
public class BackendTest {
    private final Context context = RuntimeEnvironment.getApplication();

    @Test
    public void signedInOwnerSellsAndReadsBack() throws Exception {
        // The server must be running before sign-in or any Api call reaches it.
        Backend.start();
        // The sign-in stand-in's default account; other tests choose their own through Run.account().
        for (String setting : new String[] { "standin.google.email", "standin.google.subject" }) System.clearProperty(setting);
        // CustomerAccess caches no entitlement without a boot count.
        Settings.Global.putInt(context.getContentResolver(), "boot_count", 1);
        Vault vault = new Vault(context);
        JSONObject session = signIn(vault);
        String origin = session.optString("origin"), accountId = session.optString("account_id");
        // Later requests are authorised with the token that sign-in stored in the session.
        Api api = new Api(origin, session.optString("token"));

        JSONObject bootstrap = api.get("/v1/bootstrap");
        assertEquals(accountId, bootstrap.optJSONObject("account").optString("id"));
        // A new account starts as needs_trial, with writes refused until the trial is started.
        assertEquals("needs_trial", bootstrap.optJSONObject("entitlement").optString("status"));
        assertFalse(bootstrap.optJSONObject("entitlement").optBoolean("write_allowed"));
        JSONObject trial = api.post("/v1/subscription/trial", new JSONObject()).optJSONObject("subscription");
        assertEquals("trial", trial.optString("status"));
        assertTrue(trial.optBoolean("write_allowed"));

        PersonalOwnerSetup setup = new PersonalOwnerSetup();
        // begin must precede token; the workspace request sends that token as its request_id.
        setup.begin(accountId);
        String workspaceId = api.post("/v1/workspaces", Json.make("request_id", setup.token(), "name", "Corner Shop"))
                .optJSONObject("workspace").optString("id");
        bootstrap = api.get("/v1/bootstrap");
        JSONObject membership = InvitationActions.activeMembership(bootstrap, session, workspaceId);
        assertEquals("owner", membership.optString("role"));
        // The session gets the workspaces and the selected one before it is saved, so the Vault
        // holds what Store and Sync read.
        Json.put(session, "workspaces", bootstrap.optJSONArray("workspaces"));
        Json.put(session, "selected_workspace", workspaceId);
        vault.save(session);
        CustomerAccess.cache(context, session, bootstrap.optJSONObject("entitlement"), null);

        Store store = new Store(context, accountId, workspaceId, false, origin);
        assertTrue(sync(store, session).startsWith("Sync complete."));
        assertTrue(CustomerAccess.write(context, store));
        // The store's settings, with currency "PHP", arrive in the local database through the
        // first sync.
        assertEquals("PHP", Json.obj(store.meta("settings", "{}")).optString("currency"));

        String productId = UUID.randomUUID().toString();
        // A new product is sent with base revision 0, and the stock change with base 1, the
        // revision the upsert will have.
        store.mutate("product", productId, "upsert", Json.make("name", "Tea", "unit", "box",
                "amount_minor", 1500, "currency", "PHP"), "", 0L);
        store.mutate("product", productId, "stock", Json.make("delta_milli", 5000, "reason", "Delivery"), "", 1L);
        // Quantities are in thousandths, so 2000 is two units at the standard price.
        JSONArray cart = store.reviewCart(new JSONArray().put(Json.make("product_id", productId,
                "quantity_milli", 2000, "price_kind", "standard")));
        String checkoutId = store.checkout(UUID.randomUUID().toString(), cart);
        // Three queued changes: the upsert, the stock change and the checkout.
        assertEquals(3, store.count("pending"));

        assertTrue(sync(store, session).startsWith("Sync complete. 0 conflict(s), 0 rejected change(s)."));
        assertEquals(0, store.count("pending"));
        assertEquals("applied", store.checkoutState(checkoutId));
        // Each applied change raised the product's revision: upsert to 1, stock to 2 and the sale
        // to 3.
        assertEquals(3, store.record(productId).optLong("revision"));
        String saleId = Json.at(store.checkoutBody(checkoutId).optJSONArray("operations"), 0).optString("id");
        // The store is closed before its database file is deleted.
        store.close();

        // A fresh local database for the same store learns everything from the server.
        assertTrue(context.deleteDatabase(StoreDirectory.database(origin, accountId, workspaceId)));
        Store fresh = new Store(context, accountId, workspaceId, false, origin);
        try {
            assertTrue(sync(fresh, session).startsWith("Sync complete."));
            JSONObject product = fresh.record(productId);
            assertNotNull(product);
            assertEquals(3, product.optLong("revision"));
            assertEquals("Tea", product.optJSONObject("data").optString("name"));
            // 5000 received minus 2000 sold leaves 3000 thousandths, three boxes.
            assertEquals(3000, product.optJSONObject("data").optLong("stock_milli"));
            JSONArray sales = fresh.sales(null);
            assertEquals(1, sales.length());
            JSONObject sale = Json.at(sales, 0);
            assertEquals(saleId, sale.optString("sale_id"));
            assertEquals("confirmed", sale.optString("status"));
            assertEquals(2000, sale.optLong("quantity_milli"));
            // The sale keeps 1500, the product's price, not the 3000 a two-unit total would be.
            assertEquals(1500, sale.optLong("amount_minor"));
            assertEquals("PHP", sale.optString("currency"));
            assertTrue(sale.optLong("sequence") > 0);
            assertEquals(0, fresh.count("pending"));
        } finally {
            fresh.close();
        }
    }

    /** NativeGoogleLink with the app's Vault and Google UI; start and exchange go through Api. */
    private JSONObject signIn(Vault vault) throws Exception {
        // A Robolectric-built Activity hosts the Google account chooser.
        Activity activity = Robolectric.buildActivity(Activity.class).setup().get();
        NativeGoogleUi google = NativeGoogleUi.create(activity);
        NativeGoogleLink link = new NativeGoogleLink(new NativeGoogleLink.Runtime() {
            // Elapsed time comes from nanoTime in milliseconds, which unlike wall time never jumps
            // back.
            @Override public long elapsed() { return System.nanoTime() / 1_000_000; }
            @Override public long wall() { return System.currentTimeMillis(); }
            @Override public void choose(String clientId, String nonce, NativeGoogleLink.Selection completion) {
                google.choose(clientId, nonce, completion);
            }
            @Override public void cancelChooser() { google.cancel(); }
            @Override public void start(String origin, String challenge, NativeGoogleLink.Completion completion) {
                post(origin, "/v1/auth/google/start", Json.make("challenge", challenge), completion);
            }
            @Override public void exchange(JSONObject flow, String credential, NativeGoogleLink.Completion completion) {
                post(flow.optString("origin"), "/v1/auth/google/exchange", Json.make("request_id",
                        flow.optString("request_id"), "verifier", flow.optString("verifier"), "id_token", credential), completion);
            }
        }, vault);
        // resume runs with a no-op callback before begin starts the flow.
        link.resume(() -> { });
        link.begin(BuildConfig.ORIGIN);
        // By the time begin returns, the whole flow has finished and the session is already in the
        // Vault.
        assertEquals("Google account connected.", link.message());
        assertNotNull(link.takeApproval());
        JSONObject session = vault.load();
        assertEquals("owner@example.com", session.optJSONObject("account").optString("email"));
        return session;
    }

    /**
     * Start and exchange are sent without a token; the completion gets exactly one call, either
     * the response or the error, because of the return after an error.
     */
    private static void post(String origin, String path, JSONObject body, NativeGoogleLink.Completion completion) {
        JSONObject response;
        try {
            response = new Api(origin, "").post(path, body);
        } catch (Exception error) {
            completion.complete(null, error);
            return;
        }
        completion.complete(response, null);
    }

    /**
     * run returns true when the sync starts, and the latch waits up to 60 seconds for Sync's
     * result message, which callers check by prefix.
     */
    private String sync(Store store, JSONObject session) throws InterruptedException {
        CountDownLatch done = new CountDownLatch(1);
        AtomicReference<String> message = new AtomicReference<>();
        assertTrue(new Sync(context).run(store, session, result -> {
            message.set(result);
            done.countDown();
        }));
        assertTrue(done.await(60, TimeUnit.SECONDS));
        return message.get();
    }
}
