/*
 * Runs the selling screens for the open store. The cart and customer orders share one line editor:
 * edit lists the lines, lineDialog asks for a quantity and price kind, and orderLine checks them
 * on every change. draft points at the cart or at an order's lines, depending on which screen set
 * it last. keep holds an edited order's saved lines so their quotes can be reused, and chosen
 * carries the last accepted line from the check to Save. Checkout and order fulfilment both end in
 * checkedOut, which syncs and shows the invoice. Single sales and losses mutate product records
 * directly, and every screen rebuilds itself after a change.
 */
package com.valbelix.inventoryworkspace;

import android.app.AlertDialog;
import android.text.Editable;
import android.text.TextWatcher;
import android.widget.Button;
import android.widget.CheckBox;
import android.widget.EditText;
import android.widget.LinearLayout;
import android.widget.TextView;

import java.math.BigInteger;
import java.util.UUID;
import java.util.function.Consumer;
import java.util.function.Supplier;

import org.json.JSONArray;
import org.json.JSONObject;

/** Selling: cart and checkout, single sales and undo, customer orders, losses and sales invoices. */
final class SellingScreens {
    private final MainActivity activity;
    /** The cart; the lines being edited (the cart or an order's); the edited order's saved lines. */
    private JSONArray cart = new JSONArray(), draft = new JSONArray(), keep;
    /** The line the order-line dialog last accepted (null while refused) and the invoice on screen. */
    private JSONObject chosen, shown;

    SellingScreens(MainActivity activity) { this.activity = activity; }

    /** Adds this part's controls to the open store's Home page. */
    void menu(LinearLayout home) {
        activity.anchor("home", activity.button(home, "Cart", this::cart));
        activity.button(home, "Single sale", this::sales);
        activity.button(home, "Customer orders", this::orders);
        activity.button(home, "Losses", this::losses);
        // An empty value means no checkout has been recorded, so the Last invoice button is left
        // out.
        String last = activity.store.lastCheckout();
        if (!last.isEmpty()) activity.button(home, "Last invoice", () -> invoice(last));
    }

    /** The order-line dialog's check of the typed quantity and chosen price (OrderLineDialogRunnable). */
    void orderLine(String label, TextView summary, Supplier priceKind, EditText input, TextView total,
            JSONObject item, Button[] buttons) {
        // chosen is cleared first, so any refusal below leaves every button disabled.
        chosen = null;
        String text;
        try {
            // The typed text is scaled to three decimal places into quantity_milli, matching how
            // the dialog prefills it with Rules.display(…, 3).
            JSONObject line = line(item, Rules.scaled(input.getText().toString(), 3, false),
                    String.valueOf(priceKind.get()));
            // Stock is checked against the whole draft with this line in place. A product already
            // in the draft is therefore counted once, at the new quantity, not twice.
            JSONArray lines = with(line);
            OrderPolicy.validateStock(lines, activity.store::record);
            BigInteger value = CartPolicy.lineValue(line), sum = CartPolicy.total(lines);
            String currency = line.optString("currency") + " ";
            text = label + ": " + SalesPolicy.displayQuantity(line.opt("quantity_milli")) + " "
                    + line.optString("unit") + " × " + currency
                    + NumberText.money(SalesPolicy.integer(line.opt("amount_minor"))) + " = " + currency
                    + NumberText.money(value);
            NumberLabels.set(total, "Total: " + currency + NumberText.money(sum));
            chosen = line;
        } catch (IllegalArgumentException refused) {
            text = refused.getMessage();
            // The old total is cleared, so it never sits next to a refusal message.
            total.setText("");
        }
        NumberLabels.set(summary, text);
        for (Button button : buttons) button.setEnabled(chosen != null);
    }

    /**
     * A line for the product: an edited order keeps its saved quote for the same price kind, with
     * only the quantity changed; any other line is quoted from the product now. Display form.
     */
    private JSONObject line(JSONObject product, long quantity, String kind) {
        // The quantity is checked before any saved quote is looked up or a new one is made.
        SalesPolicy.quantity(quantity);
        // keep is set only while a saved order is edited. The cart and New order screens reset it
        // to null.
        JSONObject saved = OrderPolicy.previous(keep, product.optString("id"));
        // For example, if a saved line is at the standard price and the user ticks discounted, a
        // fresh quote is made. Unticking brings back the saved quote with the new quantity.
        JSONObject line = saved != null && kind.equals(saved.optString("price_kind")) ? Json.copy(saved)
                : OrderPolicy.quote(product, quantity, kind);
        Json.put(line, "quantity_milli", quantity);
        // The line goes through a one-element array to reach the same display form as the draft's
        // lines.
        return Json.at(OrderPolicy.display(new JSONArray().put(line)), 0);
    }

    /** The draft with line in place of its product's line, or added. */
    private JSONArray with(JSONObject line) {
        JSONArray lines = new JSONArray();
        boolean placed = false;
        // Every line with the same product_id is swapped and order is kept. For example, with
        // draft [A, B], a line for B gives [A, B′] and a line for C gives [A, B, C].
        for (int index = 0; index < draft.length(); index++) {
            boolean same = line.optString("product_id").equals(Json.at(draft, index).optString("product_id"));
            placed |= same;
            lines.put(same ? line : Json.at(draft, index));
        }
        return placed ? lines : lines.put(line);
    }

    /** One line per item and the total, or the rule's message where the lines don't add up. */
    private String describe(JSONArray lines) {
        StringBuilder text = new StringBuilder();
        for (int index = 0; index < lines.length(); index++) {
            JSONObject line = Json.at(lines, index);
            text.append(line.optString("name")).append(" · ")
                    .append(SalesPolicy.displayQuantity(line.opt("quantity_milli"))).append(' ')
                    .append(line.optString("unit"))
                    .append("discounted".equals(line.optString("price_kind")) ? " · discounted price" : "").append('\n');
        }
        // When CartPolicy refuses the lines, for example over currency, its message takes the
        // place of the Total line.
        try { return text + "Total: " + CartPolicy.currency(lines) + " " + NumberText.money(CartPolicy.total(lines)); }
        catch (IllegalArgumentException refused) { return text + refused.getMessage(); }
    }

    /** Runs a store change; a refused one shows the rule's message. */
    private boolean change(Runnable change) {
        // Only IllegalArgumentException counts as a refusal. The boolean tells callers such as
        // Save order whether the change went through.
        try { change.run(); return true; }
        catch (IllegalArgumentException refused) { activity.toast(refused.getMessage()); return false; }
    }

    /** Remove buttons for the draft's lines, and the active products, each opening the order-line dialog. */
    private void edit(LinearLayout column, Consumer<JSONArray> done) {
        for (int index = 0; index < draft.length(); index++) {
            String id = Json.at(draft, index).optString("product_id");
            activity.button(column, "Remove " + Json.at(draft, index).optString("name"), () -> {
                // The kept lines are built from draft at tap time, dropping every line of that
                // product.
                JSONArray kept = new JSONArray();
                for (int other = 0; other < draft.length(); other++)
                    if (!id.equals(Json.at(draft, other).optString("product_id"))) kept.put(Json.at(draft, other));
                done.accept(kept);
            });
        }
        JSONArray products = activity.store.records("product", false);
        for (int index = 0; index < products.length(); index++) {
            JSONObject product = Json.at(products, index), data = product.optJSONObject("data");
            // The tour's Sell step points here on the cart page, which stands in for Home (MainActivity.tourPage).
            activity.anchor("home", activity.button(column, "+ " + data.optString("name") + " (stock "
                    + NumberText.scaled(data.optLong("stock_milli"), 3) + " " + data.optString("unit") + ")",
                    () -> lineDialog(product, done)));
        }
    }

    /** Quantity and price kind for one product's line; Save is enabled while the rules accept them. */
    private void lineDialog(JSONObject product, Consumer<JSONArray> done) {
        activity.tour("cart-open");
        String name = product.optJSONObject("data").optString("name");
        // An existing line for this product prefills the quantity and the checkbox.
        JSONObject previous = OrderPolicy.previous(draft, product.optString("id"));
        LinearLayout form = activity.column();
        TextView summary = activity.text(form, ""), total = activity.text(form, "");
        EditText quantity = new EditText(activity);
        quantity.setHint("Quantity");
        form.addView(quantity);
        activity.anchor("cart-quantity", quantity);
        CheckBox discounted = new CheckBox(activity);
        discounted.setText("Use discounted price");
        form.addView(discounted);
        if (previous != null) {
            quantity.setText(Rules.display(previous.optLong("quantity_milli"), 3));
            discounted.setChecked("discounted".equals(previous.optString("price_kind")));
        }
        // The positive button is read from the dialog that tourDialog returns, so the check can
        // enable or disable it.
        AlertDialog dialog = activity.tourDialog(new AlertDialog.Builder(activity).setTitle(name).setView(form)
                .setPositiveButton("Save line", (shownDialog, which) -> {
                    // A null chosen means the last check refused the input, so nothing is saved.
                    if (chosen == null) return;
                    activity.tour("cart-added");
                    // The line is merged into the draft as it stands when Save is tapped.
                    done.accept(with(chosen));
                }), "cart-line");
        // The runnable receives the Save button so every run can switch it on or off.
        Runnable check = new OrderLineDialogRunnable(activity, name, summary,
                () -> discounted.isChecked() ? "discounted" : "standard", quantity, total, product,
                new Button[] {dialog.getButton(AlertDialog.BUTTON_POSITIVE)});
        quantity.addTextChangedListener(new TextWatcher() {
            @Override public void beforeTextChanged(CharSequence text, int start, int count, int after) {}
            @Override public void onTextChanged(CharSequence text, int start, int before, int count) {}
            // Both typing and the checkbox run the same check, so Save always reflects the current
            // input.
            @Override public void afterTextChanged(Editable text) { check.run(); activity.tour("cart-quantity"); }
        });
        discounted.setOnCheckedChangeListener((box, checked) -> check.run());
        // The first run lets prefilled values decide Save's state before any typing.
        check.run();
    }

    /** The cart: its lines and total, products to add, and checkout. */
    void cart() {
        // draft refers to the cart array itself, and keep is null so cart lines are always quoted
        // fresh.
        draft = cart;
        keep = null;
        LinearLayout column = activity.column();
        NumberLabels.set(activity.text(column, ""), "Cart\n" + describe(cart));
        edit(column, lines -> { cart = lines; cart(); });
        activity.anchor("cart", activity.button(column, "Check out", this::checkout));
        activity.button(column, "Back", activity::home);
        activity.show("cart", column);
    }

    /** Store.reviewCart, confirmed by the user, then Store.checkout and a sync that posts it. */
    private void checkout() {
        Store store = activity.store;
        JSONArray reviewed;
        // The reviewed lines, not the raw cart, are both confirmed and checked out.
        try { reviewed = store.reviewCart(cart); }
        catch (IllegalArgumentException refused) { activity.toast(refused.getMessage()); return; }
        activity.tour("cart-review");
        activity.tour("sale-review");
        activity.tourDialog(new AlertDialog.Builder(activity).setTitle("Confirm sale").setMessage(describe(reviewed))
                .setPositiveButton("Confirm", (dialog, which) -> checkedOut(() -> {
                    // A fresh UUID is used for each Confirm. The cart is cleared only after
                    // checkout returns, so a refused checkout keeps it.
                    String id = store.checkout(UUID.randomUUID().toString(), reviewed);
                    cart = new JSONArray();
                    return id;
                })), "sale");
    }

    /** Runs a checkout; its invoice shows while a sync posts it. */
    private void checkedOut(Supplier<String> checkout) {
        String id;
        // Only IllegalArgumentException refusals are shown; the tour, sync and invoice follow only
        // a success.
        try { id = checkout.get(); }
        catch (IllegalArgumentException refused) { activity.toast(refused.getMessage()); return; }
        activity.tour("sale");
        // The sync starts before the invoice is shown, so the invoice first appears in its local
        // state.
        activity.sync();
        invoice(id);
    }

    /** A checkout's state and sales invoice. */
    void invoice(String id) {
        Store store = activity.store;
        LinearLayout column = activity.column();
        activity.text(column, "Checkout: " + store.checkoutState(id));
        try {
            JSONObject current = store.checkoutInvoice(id);
            // A pending invoice on screen is replaced only by the server's copy that confirms it.
            boolean pending = shown != null && id.equals(shown.optString("checkout_id"))
                    && "pending".equals(shown.optString("status"));
            if (!pending || InvoiceAcknowledgement.confirms(shown, current)) shown = current;
            SalesInvoice invoice = SalesInvoice.create(shown);
            activity.text(column, invoice.title() + " · " + invoice.business + "\n"
                    + String.join("\n", invoice.printHeaders()));
            NumberLabels.set(activity.text(column, ""), invoice.columns() + "\n" + String.join("\n", invoice.printLines()));
        } catch (IllegalArgumentException unavailable) {
            activity.text(column, unavailable.getMessage());
        }
        activity.button(column, "Refresh", () -> invoice(id));
        // Print or share loads the invoice again from the store through the report screens, not
        // from shown.
        activity.button(column, "Print or share", () -> activity.reports.invoice(id));
        activity.button(column, "Back", () -> { activity.tour("invoice-closed"); activity.home(); });
        activity.show("invoice", column);
    }

    /** Today's sold quantity per product, one-tap sales at the product's price kind, and undo. */
    void sales() {
        Store store = activity.store;
        // Today is taken in the business time zone from the store settings.
        String today = SalesPolicy.today(SalesPolicy.zone(Json.obj(store.meta("settings", "{}"))));
        LinearLayout column = activity.column();
        activity.text(column, "Single sale");
        JSONArray products = store.records("product", false);
        for (int index = 0; index < products.length(); index++) {
            JSONObject product = Json.at(products, index), data = product.optJSONObject("data");
            String id = product.optString("id"), name = data.optString("name");
            JSONObject sold = store.sold(id, today);
            NumberLabels.set(activity.text(column, ""), name + " · stock "
                    + NumberText.scaled(data.optLong("stock_milli"), 3) + " " + data.optString("unit")
                    + "\nSold today: " + SalesPolicy.displayQuantity(sold.opt("confirmed_milli"))
                    + " · pending " + SalesPolicy.displayQuantity(sold.opt("pending_milli")));
            activity.button(column, "Sell one " + name, () -> {
                // The price kind follows store.discounted for the product. The revision passed is
                // the one loaded when this screen was built.
                change(() -> store.mutate("product", id, "sale", Json.make("price_kind",
                        store.discounted(id) ? "discounted" : "standard"), "", product.optLong("revision")));
                // The screen is rebuilt whether or not the sale was accepted.
                sales();
            });
        }
        JSONArray events = store.sales(today);
        for (int index = 0; index < events.length(); index++) {
            JSONObject sale = Json.at(events, index);
            String id = sale.optString("id"), product = sale.optString("product_id");
            // Sales that can no longer be undone get no button.
            if (!store.canUndo(id)) continue;
            activity.button(column, "Undo sale: " + sale.optString("product_name") + " "
                    + SalesPolicy.displayQuantity(sale.opt("quantity_milli")), () -> {
                change(() -> store.mutate("product", product, "sale_undo", Json.make("sale_id", id), "",
                        store.record(product).optLong("revision")));
                sales();
            });
        }
        activity.anchor("sales", activity.button(column, "Sales report", activity.reports::salesReport));
        activity.button(column, "Back", activity::home);
        activity.show("sales", column);
    }

    /** Saved customer orders, with edit, cancel and "Confirm served and paid" while pending. */
    void orders() {
        Store store = activity.store;
        LinearLayout column = activity.column();
        activity.text(column, "Customer orders");
        // A new order starts with an empty draft and no saved quotes.
        activity.button(column, "New order", () -> { draft = new JSONArray(); keep = null; order(null, ""); });
        JSONArray orders = store.records("order", false);
        for (int index = 0; index < orders.length(); index++) {
            JSONObject order = Json.at(orders, index), data = order.optJSONObject("data");
            if (!OrderPolicy.cart(order)) continue;
            String id = order.optString("id"), name = data.optString("name");
            JSONArray saved = data.optJSONArray("lines");
            // Missing lines are treated as empty.
            JSONArray lines = OrderPolicy.display(saved == null ? new JSONArray() : saved);
            boolean open = true;
            // editable throws for a closed order, which then shows without its buttons and without
            // a stock check.
            try { OrderPolicy.editable(order); } catch (IllegalArgumentException closed) { open = false; }
            String issue = open ? OrderPolicy.stockIssue(saved, store::record) : "";
            NumberLabels.set(activity.text(column, ""), name + " · " + data.optString("order_state") + "\n"
                    + describe(lines) + (issue.isEmpty() ? "" : "\n" + issue));
            if (!open) continue;
            // The draft holds the display lines, while keep holds the saved wire lines so their
            // quotes can be reused.
            activity.button(column, "Edit " + name, () -> { draft = lines; keep = saved; order(order, name); });
            activity.button(column, "Cancel order " + name, () -> {
                change(() -> store.mutate("order", id, "cancel", new JSONObject(), "", order.optLong("revision")));
                orders();
            });
            activity.button(column, "Confirm served and paid · " + name,
                    () -> checkedOut(() -> store.fulfillOrder(UUID.randomUUID().toString(), id, order.optLong("revision"))));
        }
        activity.button(column, "Back", activity::home);
        activity.show("orders", column);
    }

    /** A new or saved order's customer name and lines; saving upserts it. */
    private void order(JSONObject order, String name) {
        LinearLayout column = activity.column();
        EditText customer = new EditText(activity);
        customer.setHint("Customer name");
        customer.setText(name);
        column.addView(customer);
        NumberLabels.set(activity.text(column, ""), describe(draft));
        // The typed customer name is passed on, so it survives the rebuild after a line changes.
        edit(column, lines -> { draft = lines; order(order, customer.getText().toString()); });
        activity.button(column, "Save order", () -> {
            // A new order gets a random id and revision 0; a saved one keeps its id and loaded
            // revision.
            String id = order == null ? UUID.randomUUID().toString() : order.optString("id");
            if (change(() -> activity.store.mutate("order", id, "upsert", Json.make("name", customer.getText().toString(),
                    "lines", OrderPolicy.wire(draft)), "", order == null ? 0L : order.optLong("revision")))) orders();
        });
        activity.button(column, "Back", this::orders);
        activity.show("order", column);
    }

    /** Recording a loss or damage per product, and today's losses with undo. */
    void losses() {
        Store store = activity.store;
        LinearLayout column = activity.column();
        activity.text(column, "Losses and damage");
        JSONArray products = store.records("product", false);
        for (int index = 0; index < products.length(); index++) {
            JSONObject product = Json.at(products, index);
            activity.button(column, "Record loss: " + product.optJSONObject("data").optString("name"),
                    () -> lossDialog(product));
        }
        // Only today's events in the business time zone are listed, and the kind check below keeps
        // losses only.
        JSONArray losses = store.losses(SalesPolicy.today(SalesPolicy.zone(Json.obj(store.meta("settings", "{}")))));
        for (int index = 0; index < losses.length(); index++) {
            JSONObject loss = Json.at(losses, index);
            if (!"loss".equals(loss.optString("kind"))) continue;
            String id = loss.optString("id"), product = loss.optString("product_id");
            activity.text(column, loss.optString("product_name") + " · "
                    + SalesPolicy.displayQuantity(loss.opt("quantity_milli")) + " " + loss.optString("unit") + " · "
                    + ("damage".equals(loss.optString("loss_type")) ? "Damage" : "Loss")
                    + " · " + loss.optString("reason") + " · " + loss.optString("status") + (store.lossUndone(id) ? " · undone" : ""));
            if (store.canUndoLoss(id)) activity.button(column, "Undo loss: " + loss.optString("product_name"), () -> {
                change(() -> store.mutate("product", product, "loss_undo", Json.make("loss_id", id), "",
                        store.record(product).optLong("revision")));
                losses();
            });
        }
        activity.button(column, "Back", activity::home);
        activity.show("losses", column);
    }

    /** Quantity and reason, recorded as a loss or as damage. */
    private void lossDialog(JSONObject product) {
        LinearLayout form = activity.column();
        EditText quantity = new EditText(activity), reason = new EditText(activity);
        quantity.setHint("Quantity");
        reason.setHint("Reason");
        form.addView(quantity);
        form.addView(reason);
        String id = product.optString("id");
        Consumer<String> record = type -> {
            // The quantity is parsed inside the change, so an IllegalArgumentException from
            // parsing appears as a toast like any rule refusal.
            change(() -> activity.store.mutate("product", id, "loss", Json.make(
                    "quantity_milli", Rules.scaled(quantity.getText().toString(), 3, false), "loss_type", type,
                    "reason", reason.getText().toString()), "", product.optLong("revision")));
            // The losses screen is rebuilt whether or not the change was accepted.
            losses();
        };
        // Loss and Damage record the same change with a different loss_type, and Cancel only
        // dismisses.
        new AlertDialog.Builder(activity).setTitle("Record loss: " + product.optJSONObject("data").optString("name"))
                .setView(form).setPositiveButton("Loss", (dialog, which) -> record.accept("loss"))
                .setNeutralButton("Damage", (dialog, which) -> record.accept("damage"))
                .setNegativeButton("Cancel", null).show();
    }
}
