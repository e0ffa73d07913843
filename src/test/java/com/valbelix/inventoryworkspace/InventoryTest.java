/*
 * Each test drives MainActivity through the Run helpers and Robolectric shadows: clicking buttons,
 * filling dialog fields and choosing spinner items. It then checks the result in a second Store of
 * the same account that has its own files and databases, after both devices have synced. home()
 * waits for running syncs to answer before reopening Home, so a late sync answer cannot leave the
 * wrong page showing. The static device field carries the second device's context from
 * secondDevice to synced.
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
import android.content.ContextWrapper;
import android.content.Intent;
import android.graphics.drawable.BitmapDrawable;
import android.net.Uri;
import android.os.Looper;
import android.os.SystemClock;
import android.provider.MediaStore;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.Spinner;

import java.awt.image.BufferedImage;
import java.io.ByteArrayOutputStream;
import java.io.File;
import java.nio.file.Files;
import java.nio.file.Path;
import java.util.Comparator;
import java.util.UUID;
import java.util.concurrent.atomic.AtomicReference;
import java.util.stream.Stream;

import javax.imageio.ImageIO;

import org.json.JSONArray;
import org.json.JSONObject;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.GraphicsMode;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowToast;

import standin.Backend;

/** Inventory run from MainActivity: each result checked on a second device of the same account after a sync. */
@RunWith(RobolectricTestRunner.class)
public class InventoryTest {
    /**
     * Replaced by each secondDevice call and read by synced, so it always points at the newest
     * second device.
     */
    private static Context device;

    @Test
    public void productIsAddedEditedArchivedAndRestored() {
        MainActivity activity = Run.trialOwner();
        // A blank name is refused with the length message, and the empty outbox shows nothing was
        // queued.
        addProduct(activity, " ");
        assertEquals("Enter 1–120 characters.", ShadowToast.getTextOfLatestToast());
        assertEquals(0, activity.store.outbox(false).length());
        addProduct(activity, "Tea");
        Run.click(activity, "Edit");
        Run.type("Name", "Green tea");
        save();
        Run.click(activity, "Archive");
        assertNotNull(Run.find(activity, "Green tea · archived"));
        open(activity, "Green tea");
        Run.click(activity, "Restore");
        home(activity);
        assertNotNull(Run.find(activity, "Unit: box"));
        // The only product, read from the second device after it synced.
        JSONObject product = Json.at(secondDevice(activity).records("product", true), 0);
        assertEquals("Green tea", product.optJSONObject("data").optString("name"));
        assertFalse(product.optBoolean("archived"));
    }

    @Test
    public void withoutTrialOrOverThePlanLimitAProductIsRefused() {
        // The owner has not started a trial, so a write is refused and nothing is queued.
        MainActivity activity = Run.owner();
        addProduct(activity, "Tea");
        assertEquals("Subscription is read-only or needs online verification. Records and pending work are retained.",
                ShadowToast.getTextOfLatestToast());
        assertEquals(0, activity.store.outbox(false).length());
        // Grants a paid basic plan on the server; the sync below brings the new entitlement to
        // this device.
        Backend.grantPaid(activity.session().optJSONObject("account").optString("email"), "basic", 30);
        sync(activity);
        // One hundred products are queued straight through Store.mutate, so the next add from the
        // UI is the 101st and is refused, leaving the count at 100.
        for (int index = 0; index < 100; index++)
            activity.store.mutate("product", UUID.randomUUID().toString(), "upsert", Json.make("name", "P" + index), "", 0L);
        addProduct(activity, "Tea");
        assertEquals("Product limit reached. Existing products and pending work remain saved.", ShadowToast.getTextOfLatestToast());
        assertEquals(100, activity.store.records("product", true).length());
    }

    @Test
    @GraphicsMode(GraphicsMode.Mode.NATIVE)
    public void cameraPhotoIsKeptUploadedAndShownOnAnotherDevice() throws Exception {
        MainActivity activity = Run.trialOwner();
        addProduct(activity, "Tea");
        Run.click(activity, "Take photo");
        // The camera intent is captured rather than run, which gives the output URI the app
        // expects to be filled.
        Intent camera = shadowOf(activity).getNextStartedActivityForResult().intent;
        ByteArrayOutputStream jpeg = new ByteArrayOutputStream();
        // An 8-by-8 JPEG; its width is checked as 8 once the photo is shown on the other device.
        ImageIO.write(new BufferedImage(8, 8, BufferedImage.TYPE_INT_RGB), "jpg", jpeg);
        // The camera app writes the file that CaptureProvider serves for its URI.
        Uri uri = camera.getParcelableExtra(MediaStore.EXTRA_OUTPUT);
        Files.write(new File(activity.getCacheDir(), "captures/" + uri.getLastPathSegment()).toPath(), jpeg.toByteArray());
        // The OK result makes the app read the file written above and show it as an ImageView.
        shadowOf(activity).receiveResult(camera, Activity.RESULT_OK, null);
        assertNotNull(Screens.first(activity.getWindow().getDecorView(), ImageView.class));
        String id = Json.at(activity.store.records("product", false), 0).optString("id");
        sync(activity);
        // Another device of the account: this one signed out, its stores' data cleared, and signed in again.
        Run.signOut(activity);
        // Paths are deleted deepest first, so each folder is already empty when its turn comes.
        for (String folder : new String[] {"databases", "files"})
            try (Stream<Path> paths = Files.walk(new File(activity.getFilesDir().getParentFile(), folder).toPath())) {
                paths.sorted(Comparator.reverseOrder()).forEach(path -> path.toFile().delete());
            }
        Run.click(activity, "Continue with Google");
        // Waits until sign-in reopened the store, the product has arrived and no sync is running.
        Run.until(() -> activity.store != null && activity.store.record(id) != null && !new Sync(activity).busy());
        home(activity);
        Run.click(activity, "Inventory");
        open(activity, "Tea");
        // The photo is fetched in the background, so the test waits until an ImageView appears.
        Run.until(() -> Screens.first(activity.getWindow().getDecorView(), ImageView.class) != null);
        ImageView photo = Screens.first(activity.getWindow().getDecorView(), ImageView.class);
        assertEquals(8, ((BitmapDrawable) photo.getDrawable()).getBitmap().getWidth());
        Run.click(activity, "Remove photo");
        assertNull(Run.find(activity, "Remove photo"));
        assertFalse(secondDevice(activity).record(id).optJSONObject("data").has("media_id"));
    }

    @Test
    public void regularAndDiscountedPricesAndTheSellingPrice() {
        MainActivity activity = Run.trialOwner();
        addProduct(activity, "Tea");
        // 12.50 is stored as 1250 minor units, and 10 below as 1000.
        Run.click(activity, "Regular price");
        Run.type("Amount", "12.50");
        save();
        Run.click(activity, "Discounted price");
        Run.type("Amount", "10");
        save();
        Run.click(activity, "Sell at discounted price");
        home(activity);
        assertNotNull(Run.find(activity, "Price: PHP 10.00"));
        Run.click(activity, "Business profile");
        choose(activity.getWindow().getDecorView(), "Currency", "USD");
        Run.click(activity, "Save");
        // Changing the currency is refused while prices exist, so the product keeps PHP.
        assertEquals("Currency changes with existing prices need an explicit migration; no values were converted.",
                ShadowToast.getTextOfLatestToast());
        JSONObject data = product(secondDevice(activity), 0);
        assertEquals(1250, data.optLong("amount_minor"));
        assertEquals(1000, data.optLong("discount_amount_minor"));
        assertEquals("PHP", data.optString("discount_currency"));
    }

    @Test
    public void stockAdjustmentsFollowTheWarningLevel() {
        MainActivity activity = Run.trialOwner();
        addProduct(activity, "Tea");
        Run.click(activity, "Edit");
        // A warning level of 10 with a yellow threshold of 50% and a red one of 20%: +10 gives
        // 10/10 = 100%, OK; −8 gives 2/10 = 20%, Critical; −5 would give −3 and is refused,
        // leaving 2000 thousandths.
        Run.type("Stock warning level", "10");
        Run.type("Yellow %", "50");
        Run.type("Red %", "20");
        save();
        adjust(activity, "10");
        assertNotNull(Run.find(activity, "OK · 100%"));
        adjust(activity, "-8");
        assertNotNull(Run.find(activity, "Critical · 20%"));
        adjust(activity, "-5");
        assertEquals("Stock cannot become negative or exceed the limit.", ShadowToast.getTextOfLatestToast());
        JSONObject data = product(secondDevice(activity), 0);
        assertEquals(2000, data.optLong("stock_milli"));
        assertEquals(3, CatalogPolicy.warning("product", data));
    }

    @Test
    public void categoryAndChoiceFieldDescribeAProduct() {
        MainActivity activity = Run.trialOwner();
        go(activity, "Categories");
        Run.click(activity, "Add category");
        Run.type("Name", "Drinks");
        save();
        Run.click(activity, "Back");
        Run.click(activity, "Custom fields");
        Run.click(activity, "Add field");
        Run.type("Name", "Size");
        // The field's Type spinner is in the newest dialog, found by its tag.
        choose(dialog(), "Type", "choice");
        Run.type("Choices, comma-separated", "Small, Large");
        save();
        Run.click(activity, "Back");
        Run.click(activity, "Add product");
        Run.type("Name", "Tea");
        choose(dialog(), "Category", "Drinks");
        choose(dialog(), "Size", "Large");
        save();
        assertNotNull(Run.find(activity, "Category: Drinks"));
        assertNotNull(Run.find(activity, "Size: Large"));
        Run.click(activity, "Back");
        Run.click(activity, "Categories");
        Run.click(activity, "Archive Drinks");
        Store other = secondDevice(activity);
        JSONObject product = product(other, 0);
        assertTrue(other.record(product.optString("category_id")).optBoolean("archived"));
        String size = Json.at(other.records("field", false), 0).optString("id");
        // Custom field values are keyed by the field's id, not its name.
        assertEquals("Large", product.optJSONObject("custom_fields").optString(size));
        // An edit keeps the archived category chosen, so the Store's rule refuses it rather than clearing it.
        home(activity);
        Run.click(activity, "Inventory");
        open(activity, "Tea");
        Run.click(activity, "Edit");
        Run.type("Unit", "cup");
        save();
        assertEquals("Choose an active category.", ShadowToast.getTextOfLatestToast());
        // The refused edit left this device's product with the archived category.
        assertEquals(product.optString("category_id"), product(activity.store, 0).optString("category_id"));
    }

    @Test
    public void unacceptedFieldDeletionIsReviewedBackToTheServerVersion() throws Exception {
        MainActivity activity = Run.trialOwner();
        Store store = activity.store;
        go(activity, "Custom fields");
        Run.click(activity, "Add field");
        Run.type("Name", "Origin");
        save();
        sync(activity);
        String field = Json.at(store.records("field", false), 0).optString("id");
        // Another device renames the field first, so this device's deletion comes back held.
        activity.api().post("/v1/mutations", Json.make("workspace_id", store.workspaceId, "operations", new JSONArray().put(Json.make(
                "id", UUID.randomUUID().toString(), "entity_type", "field", "entity_id", field, "action", "upsert",
                "base_revision", 1, "client_time", CartPolicy.clientTime(), "payload", Json.make("name", "Country", "field_type", "text")))));
        go(activity, "Custom fields");
        Run.click(activity, "Delete Origin permanently");
        save();
        // The deletion is held locally until the sync answers.
        assertTrue(store.fieldDeleted(field));
        sync(activity);
        go(activity, "Custom fields");
        Run.click(activity, "Restore the server version");
        // Restoring takes effect only after a sync, so the test waits for the deletion flag to
        // clear.
        Run.until(() -> !store.fieldDeleted(field));
        assertEquals("Country", store.record(field).optJSONObject("data").optString("name"));
        assertNotNull(Run.find(activity, "Country · text"));
    }

    @Test
    public void draggingAProductMovesItAfterAnother() {
        MainActivity activity = Run.trialOwner();
        for (String name : new String[] {"Apple", "Bread", "Cocoa"}) addProduct(activity, name);
        Run.click(activity, "Back");
        Run.click(activity, "Arrange products");
        // The drag handle is the row's first child; the row is two parents above the name label.
        View handle = ((ViewGroup) Run.find(activity, "Apple").getParent().getParent()).getChildAt(0);
        View cocoa = (View) Run.find(activity, "Cocoa").getParent().getParent();
        Run.until(() -> cocoa.getHeight() > 0);
        int[] at = new int[2];
        cocoa.getLocationOnScreen(at);
        // Releasing three quarters of the way down Cocoa's row drops Apple after Cocoa.
        float y = at[1] + cocoa.getHeight() * 0.75f;
        long now = SystemClock.uptimeMillis();
        for (int action : new int[] {MotionEvent.ACTION_DOWN, MotionEvent.ACTION_MOVE, MotionEvent.ACTION_UP})
            handle.dispatchTouchEvent(MotionEvent.obtain(now, now, action, 10, action == MotionEvent.ACTION_DOWN ? 0 : y, 0));
        // Apple moved from first to last, so the order reads Bread, Cocoa, Apple.
        assertEquals("Bread Cocoa Apple", product(activity.store, 0).optString("name") + " "
                + product(activity.store, 1).optString("name") + " " + product(activity.store, 2).optString("name"));
    }

    @Test
    public void homeCardsShowTheChosenFields() {
        MainActivity activity = Run.trialOwner();
        addProduct(activity, "Tea");
        home(activity);
        assertNotNull(Run.find(activity, "Stock: 0"));
        Run.click(activity, "Home cards");
        // Clicking Stock turns that field off, leaving category, unit and price in the saved
        // order.
        Run.click(activity, "Stock");
        Run.click(activity, "Save");
        assertNull(Run.find(activity, "Stock: 0"));
        assertNotNull(Run.find(activity, "Unit: box"));
        JSONObject home = Json.obj(secondDevice(activity).meta("settings", "{}")).optJSONObject("home");
        assertEquals("[\"category\",\"unit\",\"price\"]", home.optJSONArray("fields").toString());
        assertTrue(home.optBoolean("products"));
    }

    @Test
    public void businessProfileSavesNameCurrencyZoneAndModules() {
        MainActivity activity = Run.trialOwner();
        home(activity);
        Run.click(activity, "Business profile");
        Run.type("Business name", "Corner Shop");
        choose(activity.getWindow().getDecorView(), "Currency", "USD");
        Run.type("Time zone", "Asia/Tokyo");
        // Clicking Services turns that module on in the saved settings.
        Run.click(activity, "Services");
        Run.click(activity, "Save");
        assertNotNull(Run.find(activity, "Corner Shop"));
        Store other = secondDevice(activity);
        JSONObject settings = Json.obj(other.meta("settings", "{}"));
        assertEquals("Corner Shop", other.name());
        assertEquals("USD", settings.optString("currency"));
        assertEquals("Asia/Tokyo", settings.optString("time_zone"));
        assertTrue(settings.optJSONObject("modules").optBoolean("services"));
    }

    /** From Home to Inventory and one of its controls. */
    private static void go(MainActivity activity, String control) {
        home(activity);
        Run.click(activity, "Inventory");
        Run.click(activity, control);
    }

    /** Adds a product counted in boxes. */
    private static void addProduct(MainActivity activity, String name) {
        go(activity, "Add product");
        Run.type("Name", name);
        Run.type("Unit", "box");
        save();
    }

    /** The data of the product at this place in display order. */
    private static JSONObject product(Store store, int index) { return Json.at(store.records("product", false), index).optJSONObject("data"); }

    private static void adjust(MainActivity activity, String quantity) {
        Run.click(activity, "Adjust stock");
        Run.type("Quantity (negative removes)", quantity);
        Run.type("Reason", "Count");
        save();
        // Review, then Apply.
        save();
    }

    private static void open(MainActivity activity, String product) {
        ((View) Run.find(activity, product).getParent()).performClick();
    }

    /**
     * Presses the positive button of the newest dialog.
     */
    private static void save() { Run.dialogButton(AlertDialog.BUTTON_POSITIVE); }

    private static View dialog() { return ShadowDialog.getLatestDialog().getWindow().getDecorView(); }

    private static void choose(View root, String label, String item) {
        // Spinners are tagged with their label; items are matched by prefix, and the loop does not
        // stop at the first match, so the last matching item is selected.
        Spinner spinner = root.findViewWithTag(label);
        for (int index = 0; index < spinner.getCount(); index++)
            if (spinner.getItemAtPosition(index).toString().startsWith(item)) spinner.setSelection(index);
    }

    /** Home's Sync, until the open store has no pending work. */
    private static void sync(MainActivity activity) {
        home(activity);
        Run.click(activity, "Sync");
        // Waits until the open store has no pending work left.
        Run.until(() -> activity.store.count("pending") == 0);
        home(activity);
    }

    /** Home, once every sync has answered (an answer shows Home over the Inventory pages). */
    private static void home(MainActivity activity) {
        // Three rounds of waiting, sleeping and idling the main looper let answers that redraw a
        // page be delivered before Home is shown last.
        for (int round = 0; round < 3; round++) {
            Run.until(() -> !new Sync(activity).busy());
            SystemClock.sleep(30);
            shadowOf(Looper.getMainLooper()).idle();
        }
        activity.home();
    }

    /** Syncs, then a second device of the same account (its own files and databases) syncs too. */
    private static Store secondDevice(MainActivity activity) {
        sync(activity);
        // A fresh root per call keeps every second device apart from this one and from each other.
        File root = new File(activity.getFilesDir().getParentFile(), "device-" + UUID.randomUUID());
        device = new ContextWrapper(activity.getApplicationContext()) {
            // Returning the wrapper itself keeps code that asks for the application context on the
            // redirected folders.
            @Override public Context getApplicationContext() { return this; }
            @Override public File getFilesDir() { return made(root, "files"); }
            @Override public File getCacheDir() { return made(root, "cache"); }
            @Override public File getDatabasePath(String name) { return new File(made(root, "databases"), name); }
        };
        // The Store uses the same account, workspace and origin as the open store, but its
        // database lives under the new root.
        return synced(activity, new Store(device, activity.store.accountId, activity.store.workspaceId, false, activity.store.origin));
    }

    private static Store synced(MainActivity activity, Store other) {
        AtomicReference<String> done = new AtomicReference<>();
        // run returns false when it cannot start, so it is retried until a sync actually starts.
        Run.until(() -> new Sync(device).run(other, activity.session(), done::set));
        Run.until(() -> done.get() != null);
        // The result message doubles as the failure text when it does not report completion.
        assertTrue(done.get(), done.get().startsWith("Sync complete"));
        return other;
    }

    private static File made(File root, String name) {
        File directory = new File(root, name);
        // The folder is created if needed and returned either way.
        directory.mkdirs();
        return directory;
    }
}
