/*
 * Each test starts a trial owner through Run and seeds products straight into the Store. It then
 * drives the cart, single sales, customer orders and losses by clicking visible texts and typing
 * into the latest dialog. Results are checked as stock in thousandths, record states and the
 * rendered invoice lines. Checkout confirmation and sync are awaited with Run.until before any
 * server-confirmed state is asserted.
 */
package com.valbelix.inventoryworkspace;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.robolectric.Shadows.shadowOf;

import android.app.AlertDialog;
import android.os.Looper;
import android.view.ViewGroup;
import android.widget.EditText;

import java.util.UUID;

import org.json.JSONArray;
import org.json.JSONObject;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowToast;

/** Cart and checkout, single sales, customer orders, losses and invoices, run from MainActivity. */
@RunWith(RobolectricTestRunner.class)
public class SellingTest {
    /** Seeds a priced product with stock through the open store, as the inventory screens save it. */
    private static String product(Store store, String name, String currency, long price, long stock) {
        // price is in minor units, and stock is in thousandths of a box.
        String id = UUID.randomUUID().toString();
        store.mutate("product", id, "upsert", Json.make("name", name, "unit", "box", "amount_minor", price,
                "currency", currency), "", 0L);
        // The base revisions here and later are fixed numbers: 1 after the upsert and 2 after the
        // stock change. Seeds must therefore run on a new id in this order.
        store.mutate("product", id, "stock", Json.make("delta_milli", stock), "", 1L);
        return id;
    }

    private static long stock(Store store, String id) {
        // Stock lives in the record's data as stock_milli, so 10000 means 10 box.
        return store.record(id).optJSONObject("data").optLong("stock_milli");
    }

    /** Types a quantity into the dialog that shows last. */
    private static AlertDialog type(String quantity) {
        // The latest dialog is the one the preceding click opened.
        AlertDialog dialog = (AlertDialog) ShadowDialog.getLatestDialog();
        Screens.first(dialog.getWindow().getDecorView(), EditText.class).setText(quantity);
        // Idling runs the validation work that the text change posted, so the dialog's message and
        // button state are current.
        shadowOf(Looper.getMainLooper()).idle();
        return dialog;
    }

    private static void addLine(MainActivity activity, String product, String quantity) {
        Run.click(activity, "+ " + product);
        type(quantity);
        Run.dialogButton(AlertDialog.BUTTON_POSITIVE);
    }

    private static void synced(MainActivity activity) {
        Run.click(activity, "Back");
        Run.click(activity, "Sync");
        // Done when no change is pending and no sync is running.
        Run.until(() -> activity.store.count("pending") == 0 && !new Sync(activity).busy());
    }

    @Test
    public void cartChecksOutAndItsInvoiceIsConfirmedAfterSync() {
        MainActivity activity = Run.trialOwner();
        Store store = activity.store;
        String tea = product(store, "Tea", "PHP", 2500, 10000);
        product(store, "Soap", "PHP", 1000, 5000);
        Run.click(activity, "Cart");
        addLine(activity, "Tea", "2");
        addLine(activity, "Soap", "1.5");
        // Tea 2 × 2500 + Soap 1.5 × 1000 = 5000 + 1500 = 6500 minor, which shows as PHP 65.00.
        assertNotNull(Run.find(activity, "Total: PHP 65.00"));
        Run.click(activity, "Check out");
        Run.dialogButton(AlertDialog.BUTTON_POSITIVE);
        // Before the server answers, the invoice shows as pending.
        assertNotNull(Run.find(activity, "Pending server verification"));
        String checkout = store.lastCheckout();
        Run.until(() -> "applied".equals(store.checkoutState(checkout)) && !new Sync(activity).busy());
        Run.click(activity, "Refresh");
        assertNotNull(Run.find(activity, "Confirmed"));
        assertNotNull(Run.find(activity, "Soap | PHP 10.00 | 1.5 box | PHP 15.00"));
        assertNotNull(Run.find(activity, "TOTAL |  |  | PHP 65.00"));
        // 10000 − 2000 milli sold leaves 8000.
        assertEquals(8000, stock(store, tea));
        assertEquals("synced", store.state(tea));
    }

    @Test
    public void orderLineDialogRefusesEmptyTooLargeAndMixedCurrencyLines() {
        MainActivity activity = Run.trialOwner();
        Store store = activity.store;
        String tea = product(store, "Tea", "PHP", 2500, 10000);
        Run.click(activity, "Cart");
        Run.click(activity, "+ Tea");
        // An empty quantity shows the number rule and disables the positive button.
        AlertDialog dialog = type("");
        assertNotNull(Screens.find(dialog.getWindow().getDecorView(), "Use a valid nonnegative number"));
        assertFalse(dialog.getButton(AlertDialog.BUTTON_POSITIVE).isEnabled());
        // 11 exceeds the 10 box in stock.
        type("11");
        assertNotNull(Screens.find(dialog.getWindow().getDecorView(), "Tea: order quantity exceeds available stock (10)."));
        assertFalse(dialog.getButton(AlertDialog.BUTTON_POSITIVE).isEnabled());
        type("1");
        Run.dialogButton(AlertDialog.BUTTON_POSITIVE);
        // The store moves to another currency; its USD product can't join the cart's PHP line.
        store.mutate("product", tea, "price", Json.make("amount_minor", JSONObject.NULL, "currency", JSONObject.NULL),
                "", 2L);
        store.mutate("settings", "settings", "upsert", Json.make("name", "My store", "currency", "USD"), "",
                store.record("settings").optLong("revision"));
        product(store, "Soap", "USD", 1000, 5000);
        // Reopens the cart so that the new USD product is listed.
        activity.selling.cart();
        Run.click(activity, "+ Soap");
        dialog = type("1");
        assertNotNull(Screens.find(dialog.getWindow().getDecorView(), "Cart prices must use the same currency."));
        assertFalse(dialog.getButton(AlertDialog.BUTTON_POSITIVE).isEnabled());
        // Only the PHP Tea line remains in the cart; the refused Soap line was never added.
        assertNotNull(Run.find(activity, "Remove Tea"));
        assertNull(Run.find(activity, "Remove Soap"));
    }

    @Test
    public void singleSaleAtItsPriceIsUndoneAndTodaysQuantityShows() {
        MainActivity activity = Run.trialOwner();
        Store store = activity.store;
        // 3000 milli is 3 box; selling one leaves 2000.
        String tea = product(store, "Tea", "PHP", 2500, 3000);
        Run.click(activity, "Single sale");
        Run.click(activity, "Sell one Tea");
        // An unsynced sale counts as pending, not as sold.
        assertNotNull(Run.find(activity, "Sold today: 0 · pending 1"));
        assertEquals(2000, stock(store, tea));
        Run.click(activity, "Undo sale: Tea 1");
        assertEquals(3000, stock(store, tea));
        assertNull(Run.find(activity, "Undo sale"));
        synced(activity);
        // After sync two entries are listed: the first carries the 2500 minor price, and the
        // second is confirmed.
        JSONArray sales = store.sales(null);
        assertEquals(2, sales.length());
        assertEquals(2500, Json.at(sales, 0).optLong("amount_minor"));
        assertEquals("confirmed", Json.at(sales, 1).optString("status"));
        Run.click(activity, "Single sale");
        // Once the sale has been undone, the confirmed quantity sold today stays 0.
        assertNotNull(Run.find(activity, "Sold today: 0 · pending 0"));
        assertEquals(3000, stock(store, tea));
    }

    @Test
    public void savedOrderIsEditedThenServedAndPaidAtItsQuotedPrice() {
        MainActivity activity = Run.trialOwner();
        Store store = activity.store;
        String tea = product(store, "Tea", "PHP", 2500, 10000);
        Run.click(activity, "Customer orders");
        Run.click(activity, "New order");
        // The first field on the order page takes the customer name.
        Screens.first(activity.getWindow().getDecorView(), EditText.class).setText("Ana");
        addLine(activity, "Tea", "2");
        Run.click(activity, "Save order");
        Run.click(activity, "Edit Ana");
        addLine(activity, "Tea", "3");
        Run.click(activity, "Save order");
        String order = Json.at(store.records("order", false), 0).optString("id");
        JSONArray lines = store.record(order).optJSONObject("data").optJSONArray("lines");
        // The edit replaced the quantity rather than adding to it: 3000 milli, not 2000 + 3000.
        assertEquals(3000, Json.at(lines, 0).optLong("quantity_milli"));
        // The price rises after the quote; serving keeps the order's saved price.
        store.mutate("product", tea, "price", Json.make("amount_minor", 3000, "currency", "PHP"), "", 2L);
        Run.click(activity, "Confirm served and paid");
        Run.until(() -> "applied".equals(store.checkoutState(store.orderCheckout(order))) && !new Sync(activity).busy());
        Run.click(activity, "Refresh");
        // Served at the quoted price: 3 × 2500 = 7500 minor = PHP 75.00, not 3 × 3000 = PHP 90.00.
        assertNotNull(Run.find(activity, "TOTAL |  |  | PHP 75.00"));
        assertEquals("completed", store.record(order).optJSONObject("data").optString("order_state"));
        // 10000 − 3000 milli served leaves 7000.
        assertEquals(7000, stock(store, tea));
    }

    @Test
    public void cancelledOrderCanNoLongerBeServed() {
        MainActivity activity = Run.trialOwner();
        Store store = activity.store;
        String tea = product(store, "Tea", "PHP", 2500, 10000), order = UUID.randomUUID().toString();
        // The order is seeded directly with one line quoted at 2500 minor against product revision
        // 2.
        store.mutate("order", order, "upsert", Json.make("name", "Ben", "lines", new JSONArray().put(Json.make(
                "product_id", tea, "product_revision", 2, "quantity_milli", 1000, "price_kind", "standard",
                "amount_minor", 2500, "currency", "PHP"))), "", 0L);
        Run.click(activity, "Customer orders");
        Run.click(activity, "Cancel order Ben");
        assertEquals("cancelled", store.record(order).optJSONObject("data").optString("order_state"));
        assertNotNull(Run.find(activity, "Ben · cancelled"));
        assertNull(Run.find(activity, "Confirm served and paid"));
    }

    @Test
    public void lossNeedsAReasonThenRecordsDamageAndIsUndone() {
        MainActivity activity = Run.trialOwner();
        Store store = activity.store;
        String tea = product(store, "Tea", "PHP", 2500, 5000);
        Run.click(activity, "Losses");
        Run.click(activity, "Record loss: Tea");
        // Only the quantity is given. With the reason left empty, the loss is refused with a toast
        // and the stock stays 5000.
        type("2");
        Run.dialogButton(AlertDialog.BUTTON_POSITIVE);
        assertEquals("Enter 1–500 characters.", ShadowToast.getTextOfLatestToast());
        assertEquals(5000, stock(store, tea));
        Run.click(activity, "Record loss: Tea");
        EditText quantity = Screens.first(ShadowDialog.getLatestDialog().getWindow().getDecorView(), EditText.class);
        quantity.setText("2");
        ((EditText) ((ViewGroup) quantity.getParent()).getChildAt(1)).setText("Dropped");
        // The neutral button records the loss, which is then listed as Damage.
        Run.dialogButton(AlertDialog.BUTTON_NEUTRAL);
        // 5000 − 2000 milli lost leaves 3000.
        assertEquals(3000, stock(store, tea));
        assertNotNull(Run.find(activity, "Tea · 2 box · Damage · Dropped · pending"));
        Run.click(activity, "Undo loss: Tea");
        assertEquals(5000, stock(store, tea));
        assertNull(Run.find(activity, "Undo loss"));
        // An undone loss stays listed, with " · undone" appended.
        assertNotNull(Run.find(activity, "Tea · 2 box · Damage · Dropped · pending · undone"));
    }
}
