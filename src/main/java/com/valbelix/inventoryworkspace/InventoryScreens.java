/*
 * Builds the store's inventory pages and dialogs from the open Store's records and settings:
 * product cards, the product page, its photo and prices, stock changes, categories, custom fields,
 * product order, Home cards and the business profile. Each page reads fresh records from
 * activity.store, draws a column and hands it to activity.show. Edits go through change(), which
 * calls Store.mutate and redraws a page only if the write did not throw. A camera capture is
 * spread over takePhoto and result(), which share the capture fields. A photo download starts only
 * after its product page is shown.
 */
package com.valbelix.inventoryworkspace;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.Intent;
import android.graphics.BitmapFactory;
import android.net.Uri;
import android.provider.MediaStore;
import android.view.MotionEvent;
import android.view.View;
import android.widget.ArrayAdapter;
import android.widget.Button;
import android.widget.CheckBox;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.ScrollView;
import android.widget.Spinner;
import android.widget.TextView;

import java.io.File;
import java.io.FileInputStream;
import java.io.IOException;
import java.io.InputStream;
import java.math.BigDecimal;
import java.net.URLEncoder;
import java.nio.file.Files;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.HashMap;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.UUID;
import java.util.function.Supplier;

import org.json.JSONArray;
import org.json.JSONObject;

/** The store's inventory: products, photos, prices, stock, categories, fields, product order, Home cards and business profile. */
final class InventoryScreens {
    /**
     * Request code for the camera intent; result() answers only this code, so other parts' results
     * pass through with false.
     */
    private static final int PHOTO = 5105;
    /** The optional modules a business switches on in its profile. */
    private static final String[] MODULES = {"bookings", "services", "delivery"};
    /**
     * The hosting activity, which owns the open store, the current page name, the tour and every
     * widget helper used here.
     */
    private final MainActivity activity;
    /** Photo downloads, shared by every product page that asks for the same photo. */
    private final ProductPhotos photos;
    /** The product page that shows, and the camera capture under way: its store, product, revision and file. */
    private String shown = "", captureProduct = "", captureName = "";
    /**
     * The store that was open when the camera started; null means no capture is pending, and
     * result() clears it before doing anything else.
     */
    private Store captureStore;
    /**
     * The product revision when the camera started, passed to the photo upsert as the revision the
     * write expects.
     */
    private long captureRevision;

    /**
     * Photo downloads run through the activity's background worker with their result and error
     * ignored, and their callbacks are posted back to the UI thread.
     */
    InventoryScreens(MainActivity activity) {
        this.activity = activity;
        photos = new ProductPhotos(new ProductPhotos.Runtime() {
            @Override public void work(Runnable task) { activity.background(() -> { task.run(); return null; }, (done, error) -> {}); }
            @Override public void ui(Runnable task) { activity.runOnUiThread(task); }
        });
    }

    /** Adds this part's controls to the open store's Home page. */
    void menu(LinearLayout home) {
        // Nothing is added without inventory access; the settings pages below need a further
        // "settings" permission.
        Store store = activity.store;
        if (!store.can("inventory", false)) return;
        // Product cards appear on Home only when the catalog setting enables products, which is
        // true when unset, and they show the fields named by UiPolicy.cardFields.
        JSONObject settings = settings();
        if (CatalogPolicy.catalog(settings, "product", true)) {
            JSONArray products = store.records("product", false), fields = UiPolicy.cardFields(settings);
            for (int index = 0; index < products.length(); index++) card(home, Json.at(products, index), fields);
        }
        button(home, "Inventory", "inventory", this::inventory);
        if (!store.can("settings", false)) return;
        button(home, "Home cards", "home_display", this::homeCards);
        // The profile button is registered as the tour's "profile" anchor.
        activity.anchor("profile", button(home, "Business profile", "profile", this::profile));
    }

    /** Answers the activity results this part started; false for any other. */
    boolean result(int request, int result, Intent data) {
        // Any other request code belongs to another part, so false lets the caller keep looking.
        if (request != PHOTO) return false;
        Store store = captureStore;
        // The photo path is relative to the files directory and sits under the store's scope. With
        // no store, the scope is empty, but nothing is written in that case.
        String id = captureProduct, name = captureName, path = "photos-" + (store == null ? "" : store.scope) + "/" + name;
        // Cleared at once so a repeated or late result cannot write into the same store twice.
        captureStore = null;
        // The URI is rebuilt from the name so the revoke below matches the grant made in
        // takePhoto.
        Uri uri = capture(name);
        File captures = new File(activity.getCacheDir(), "captures"), file = new File(activity.getFilesDir(), path);
        try {
            // The photo is kept only if the camera reported success and the same Store instance is
            // still open. A store switched while the camera ran drops the photo and keeps only the
            // cleanup.
            if (result == Activity.RESULT_OK && store != null && store == activity.store) {
                byte[] bytes;
                // The camera app wrote the file CaptureProvider serves for the URI.
                try (InputStream in = new FileInputStream(new File(captures, name))) { bytes = Api.read(in, 262_144); }
                // Any RuntimeException from this check falls into the catch below, so the photo
                // file is deleted and nothing reaches the store.
                ImportSnapshot.imageType(bytes);
                // The photo is copied into the store's photo folder; Sync uploads it from there.
                if (!file.getParentFile().isDirectory() && !file.getParentFile().mkdirs()) throw new IOException("Private photo folder unavailable.");
                Files.write(file.toPath(), bytes);
                // The upsert sends the current data without media_id, so the new local path takes
                // the place of any downloaded photo.
                JSONObject payload = editable(store.record(id).optJSONObject("data"));
                payload.remove("media_id");
                // The relative path is passed as the photo argument, together with the revision
                // taken when the camera started.
                store.mutate("product", id, "upsert", payload, path, captureRevision);
            }
        } catch (IOException | RuntimeException refused) {
            // A failed read, write or mutate leaves no half-saved photo in the store's folder.
            file.delete();
            activity.toast(refused.getMessage());
        } finally {
            // Runs on every outcome: the camera's URI grant is withdrawn, and both the capture
            // file and its ".scope" companion are deleted.
            activity.revokeUriPermission(uri, Intent.FLAG_GRANT_READ_URI_PERMISSION | Intent.FLAG_GRANT_WRITE_URI_PERMISSION);
            new File(captures, name).delete();
            new File(captures, name + ".scope").delete();
        }
        // The product page is redrawn whenever a store is open; if the product is gone, product()
        // falls back to the inventory list.
        if (activity.store != null) product(id);
        return true;
    }

    /** The Inventory page: every product in display order, archived ones marked, and the catalog's pages. */
    void inventory() {
        Store store = activity.store;
        LinearLayout column = activity.column();
        activity.text(column, "Inventory");
        activity.anchor("inventory", button(column, "Add product", "plus", () -> editProduct(null)));
        button(column, "Arrange products", "sliders", this::arrange);
        button(column, "Categories", "categories", this::categories);
        button(column, "Custom fields", "custom_fields", this::fields);
        // The true flag here takes in archived products as well, unlike the Home list, and card()
        // marks them.
        JSONArray products = store.records("product", true), fields = UiPolicy.cardFields(settings());
        for (int index = 0; index < products.length(); index++) card(column, Json.at(products, index), fields);
        activity.button(column, "Back", activity::home);
        activity.show("inventory", column);
    }

    /** One product: its details, photo and prices, and what can be done with it. */
    void product(String id) {
        Store store = activity.store;
        JSONObject product = store.record(id);
        // An id that is missing or is not a product shows the inventory list instead.
        if (product == null || !"product".equals(product.optString("type"))) { inventory(); return; }
        JSONObject data = product.optJSONObject("data");
        long revision = product.optLong("revision");
        // Records which product the page shows, so a photo download that finishes later redraws
        // only while this same product is still shown.
        shown = id;
        LinearLayout column = activity.column();
        // The page always lists category, stock and unit, then every active custom field as
        // "custom:<id>", whatever the Home card settings say.
        JSONArray details = new JSONArray().put("category").put("stock").put("unit");
        for (String field : customFields().keySet()) details.put("custom:" + field);
        card(column, product, details);
        // The returned download is started only after the page is shown, at the end of this
        // method.
        Runnable download = photo(column, store, product);
        // Each price kind is shown only when PricePolicy.known reports it set, as "Regular" or
        // "Discounted" with its currency.
        for (String kind : new String[] {"standard", "discounted"}) if (PricePolicy.known(data, kind))
            NumberLabels.set(activity.text(column, ""), ("standard".equals(kind) ? "Regular" : "Discounted") + " price: "
                    + money(PricePolicy.pair(data, kind)));
        activity.text(column, "Sells at the " + (store.discounted(id) ? "discounted" : "regular") + " price");
        // An archived product offers only Restore and Back. Every action captures the revision of
        // this drawing, so a write from a stale page carries the old revision.
        if (product.optBoolean("archived")) {
            button(column, "Restore", "restore", () -> change(() -> store.mutate("product", id, "restore", new JSONObject(), "", revision), () -> product(id)));
        } else {
            button(column, "Edit", "tag", () -> editProduct(product));
            activity.anchor("detail", button(column, "Adjust stock", "box", () -> stock(id, revision)));
            button(column, "Regular price", "tag", () -> price(product, "standard"));
            button(column, "Discounted price", "tag", () -> price(product, "discounted"));
            // The toggle reads the discounted flag when tapped and writes its opposite, then
            // redraws so the label and the "Sells at" line follow.
            button(column, store.discounted(id) ? "Sell at regular price" : "Sell at discounted price", "cart",
                    () -> change(() -> store.setDiscounted(id, !store.discounted(id)), () -> product(id)));
            button(column, "Take photo", "camera", () -> takePhoto(id, revision));
            // Remove photo is offered only when a local photo or a downloaded media id exists. It
            // upserts the data without media_id and passes "@remove" as the photo argument.
            if (data.has("photo_local") || data.has("media_id")) {
                JSONObject payload = editable(data);
                payload.remove("media_id");
                button(column, "Remove photo", "trash", () -> change(() -> store.mutate("product", id, "upsert", payload, "@remove", revision), () -> product(id)));
            }
            // Archiving leaves for the inventory list rather than redrawing the product page.
            button(column, "Archive", "archive", () -> change(() -> store.mutate("product", id, "archive", new JSONObject(), "", revision), this::inventory));
        }
        activity.button(column, "Back", this::inventory);
        activity.show("detail", column);
        download.run();
    }

    /** A product card: its stock-warning border, the given fields as CatalogPolicy shows them, and a tap opens it. */
    private void card(LinearLayout parent, JSONObject product, JSONArray fields) {
        Store store = activity.store;
        JSONObject data = product.optJSONObject("data");
        // Custom field definitions are read for every card, and units maps each field id to its
        // field_type for CatalogPolicy.showField.
        Map<String, JSONObject> custom = customFields();
        Map<String, String> units = new HashMap<>();
        for (Map.Entry<String, JSONObject> field : custom.entrySet()) units.put(field.getKey(), field.getValue().optString("field_type"));
        LinearLayout card = activity.column();
        // The border colour comes from the product's stock warning state, scaled by screen
        // density.
        card.setBackground(new CatalogBorder(activity.getResources().getDisplayMetrics().density, CatalogPolicy.warning("product", data)));
        activity.text(card, data.optString("name") + (product.optBoolean("archived") ? " · archived" : ""));
        for (int index = 0; index < fields.length(); index++) {
            String field = fields.optString(index), value = "";
            // A field CatalogPolicy hides is skipped, for instance price when the user lacks the
            // "prices" permission.
            if (!CatalogPolicy.showField(field, units, store.can("prices", false))) continue;
            if ("category".equals(field)) {
                // A category id with no record adds no line rather than failing.
                JSONObject category = store.record(data.optString("category_id"));
                if (category != null) value = "Category: " + category.optJSONObject("data").optString("name");
            } else if ("stock".equals(field)) value = "Stock: " + NumberText.quantity(data.optLong("stock_milli"));
            else if ("unit".equals(field) && !data.optString("unit").isEmpty()) value = "Unit: " + data.optString("unit");
            else if ("price".equals(field)) {
                // The card shows whichever price the product sells at now: discounted when the
                // store marks it so, standard otherwise.
                String kind = store.discounted(product.optString("id")) ? "discounted" : "standard";
                if (PricePolicy.known(data, kind)) value = "Price: " + money(PricePolicy.pair(data, kind));
            } else if (field.startsWith("custom:")) {
                // substring(7) strips the seven-character "custom:" prefix to get the field id.
                JSONObject definition = custom.get(field.substring(7));
                JSONObject values = data.optJSONObject("custom_fields");
                String text = shownValue(definition, values == null ? null : values.opt(field.substring(7)));
                if (!text.isEmpty()) value = definition.optString("name") + ": " + text;
            }
            // Empty values add no line, so a card lists only the fields that have something to
            // show.
            if (!value.isEmpty()) NumberLabels.set(activity.text(card, ""), value);
        }
        String warning = CatalogPolicy.warningText("product", data);
        if (!warning.isEmpty()) NumberLabels.set(activity.text(card, ""), warning);
        // Tapping a card opens its product page, including inside the arrange list, where the drag
        // handle sits beside it.
        card.setOnClickListener(clicked -> product(product.optString("id")));
        parent.addView(card);
    }

    /** A custom value as its FIELD_TYPE shows it; "" when there is none. */
    private static String shownValue(JSONObject field, Object value) {
        // JSONObject.NULL counts as no value, just like a missing key.
        if (value == null || value == JSONObject.NULL) return "";
        String type = field.optString("field_type");
        // Amounts are integer minor units shown as money. A non-number amount or number falls
        // through to its plain string.
        if ("amount".equals(type) && value instanceof Number) return NumberText.money(SalesPolicy.integer(value));
        if ("number".equals(type) && value instanceof Number) return NumberText.field(value);
        // Only a real Boolean true shows "Yes"; the string "true" or any other value shows "No".
        if ("checkbox".equals(type)) return Boolean.TRUE.equals(value) ? "Yes" : "No";
        return String.valueOf(value);
    }

    private static String money(JSONObject pair) {
        // Formats as the currency code, a space, then the minor-unit amount through
        // NumberText.money.
        return pair.optString("currency") + " " + NumberText.money(SalesPolicy.integer(pair.opt("amount_minor")));
    }

    /** The product's photo: its local copy or the cached download; else the download from the service that the answer asks for once the page shows. */
    private Runnable photo(LinearLayout column, Store store, JSONObject product) {
        // The local photo wins over the downloaded one; a media id matters only when no local file
        // exists.
        String id = product.optString("id"), media = ProductPhotos.text(product.optJSONObject("data"), "media_id");
        File file = ProductPhotos.local(activity, store, product.optJSONObject("data"));
        if (file == null && !media.isEmpty()) {
            ProductPhotos.Target target = new ProductPhotos.Target(activity, store, activity.session(), id, media);
            file = ProductPhotos.cached(target);
            // Not cached yet: a status line holds the photo's place and the request is deferred.
            if (file == null) {
                TextView status = activity.text(column, "Loading photo…");
                // The download redraws only if the same store is still open, the page is still
                // "detail" and it still shows this product. On success it redraws product(id),
                // which then finds the cached file; on failure it shows the error in the status
                // line.
                return () -> photos.request(target, () -> activity.store == store && "detail".equals(activity.page) && id.equals(shown),
                        loaded -> { if (loaded.file != null) product(id); else status.setText(loaded.error); });
            }
        }
        // No photo at all, or one already drawn, leaves nothing to run after the page shows.
        if (file == null) return () -> {};
        ImageView image = new ImageView(activity);
        // The whole file is decoded straight into the ImageView with no resizing.
        image.setImageBitmap(BitmapFactory.decodeFile(file.getPath()));
        image.setContentDescription("Product photo");
        image.setAdjustViewBounds(true);
        column.addView(image);
        return () -> {};
    }

    /** The camera app writes the photo to a CaptureProvider URI attributed to the open store. */
    private void takePhoto(String id, long revision) {
        // A random name per capture keeps separate captures from sharing a file.
        String name = UUID.randomUUID() + ".jpg";
        // If the capture file can't be attributed to the open store, the camera is not started and
        // no capture state is set.
        try { StoreDirectory.attribute(activity.getCacheDir(), "captures", name, activity.store.scope); }
        catch (IOException unavailable) { activity.toast(unavailable.getMessage()); return; }
        // The capture state is set before the camera starts, because result() reads it when the
        // camera returns.
        captureStore = activity.store; captureProduct = id; captureName = name; captureRevision = revision;
        Intent camera = new Intent(MediaStore.ACTION_IMAGE_CAPTURE).putExtra(MediaStore.EXTRA_OUTPUT, capture(name))
                .addFlags(Intent.FLAG_GRANT_READ_URI_PERMISSION | Intent.FLAG_GRANT_WRITE_URI_PERMISSION);
        try { activity.startActivityForResult(camera, PHOTO); }
        catch (RuntimeException noCamera) { captureStore = null; activity.toast(noCamera.getMessage()); }
    }

    /**
     * The content URI that takePhoto grants and result() revokes: the package name with ".capture"
     * as authority, then "capture/" and the file name.
     */
    private Uri capture(String name) { return Uri.parse("content://" + activity.getPackageName() + ".capture/capture/" + name); }

    /** A record's data as an upsert sends it back: without the stock, photo path and prices the store keeps itself. */
    private static JSONObject editable(JSONObject data) {
        // The removed keys are changed only through their own actions: the stock, price and photo
        // arguments of Store.mutate.
        JSONObject payload = Json.copy(data);
        for (String key : new String[] {"stock_milli", "photo_local", "amount_minor", "currency", "discount_amount_minor", "discount_currency"})
            payload.remove(key);
        return payload;
    }

    /** Adds a product (product null) or edits one: name, unit, category, stock warning and custom values. */
    private void editProduct(JSONObject product) {
        Store store = activity.store;
        // A new product starts from empty data, a fresh random id and revision 0.
        JSONObject data = product == null ? new JSONObject() : product.optJSONObject("data");
        String id = product == null ? UUID.randomUUID().toString() : product.optString("id");
        long revision = product == null ? 0 : product.optLong("revision");
        LinearLayout form = activity.column();
        CustomerInput.Field name = field(form, "Name", data.optString("name")), unit = field(form, "Unit", data.optString("unit"));
        // A new product takes its regular price, in the store's currency, as it is added.
        CustomerInput.Field price = product == null && store.can("prices", true) ? field(form, "Regular price", "") : null;
        activity.anchor("name", name);
        activity.anchor("unit", unit);
        activity.tourOnType(name, "name");
        activity.tourOnType(unit, "unit");
        if (price != null) { activity.anchor("price", price); activity.tourOnType(price, "price"); }
        // Two parallel lists: categories holds ids and labels holds names, and index 0 pairs ""
        // with "No category".
        List<String> categories = new ArrayList<>(List.of("")), labels = new ArrayList<>(List.of("No category"));
        JSONArray active = store.records("category", false);
        for (int index = 0; index < active.length(); index++) {
            categories.add(Json.at(active, index).optString("id"));
            labels.add(Json.at(active, index).optJSONObject("data").optString("name"));
        }
        // The product's archived category stays listed and chosen: the Store refuses it on saving and the user chooses, never a silent clear.
        JSONObject saved = store.record(data.optString("category_id"));
        if (saved != null && saved.optBoolean("archived")) {
            categories.add(saved.optString("id"));
            labels.add(saved.optJSONObject("data").optString("name") + " · archived");
        }
        // A category id not in the list gives indexOf -1, which spinner() clamps to 0, so "No
        // category" is selected. An empty category_id matches index 0 directly.
        Spinner category = spinner(form, "Category", labels, categories.indexOf(data.optString("category_id")));
        JSONObject warning = data.optJSONObject("stock_warning");
        // The warning level is shown at three decimals and the percentages as stored. An empty
        // level box later clears the warning.
        CustomerInput.Field target = field(form, "Stock warning level", warning == null ? "" : Rules.display(warning.optLong("target_milli"), 3)),
                yellow = field(form, "Yellow %", warning == null ? "" : warning.optString("yellow_pct")),
                red = field(form, "Red %", warning == null ? "" : warning.optString("red_pct"));
        JSONObject values = data.optJSONObject("custom_fields");
        Map<String, Supplier<Object>> inputs = new LinkedHashMap<>();
        for (Map.Entry<String, JSONObject> field : customFields().entrySet())
            inputs.put(field.getKey(), input(form, field.getValue(), values == null ? null : values.opt(field.getKey())));
        activity.tourDialog(dialog(product == null ? "Add product" : "Edit product", form, () -> change(() -> {
            JSONObject payload = editable(data), custom = new JSONObject();
            // The price is parsed inside the change, so bad price text refuses the whole save
            // before anything is written.
            Long amount = price == null || price.getText().toString().trim().isEmpty() ? null : Rules.scaled(price.getText().toString(), 2, false);
            Json.put(payload, "name", name.getText().toString());
            Json.put(payload, "unit", unit.getText().toString().trim());
            Json.put(payload, "category_id", categories.get(category.getSelectedItemPosition()));
            // An empty warning level writes JSON null, which clears the warning. Otherwise the
            // level is read at three decimals and both percentages as whole numbers.
            Json.put(payload, "stock_warning", target.getText().toString().trim().isEmpty() ? JSONObject.NULL
                    : Json.make("target_milli", Rules.scaled(target.getText().toString(), 3, false),
                            "yellow_pct", Rules.scaled(yellow.getText().toString(), 0, false),
                            "red_pct", Rules.scaled(red.getText().toString(), 0, false)));
            // Each custom field writes its reader's value, null when left empty, so the saved
            // object lists every active field.
            for (Map.Entry<String, Supplier<Object>> input : inputs.entrySet()) Json.put(custom, input.getKey(), input.getValue().get());
            Json.put(payload, "custom_fields", custom);
            // The upsert runs first so a new product exists before its price. The price write
            // passes null as its revision and uses the store's currency from settings.
            store.mutate("product", id, "upsert", payload, "", revision);
            if (amount != null) store.mutate("product", id, "price", Json.make("amount_minor", amount,
                    "currency", settings().optString("currency"), "price_kind", "standard"), "", null);
        }, () -> { activity.tour("product"); product(id); })), "editor");
    }

    /** The input for a custom field of its FIELD_TYPE; it answers the typed value, or null when left empty. */
    private Supplier<Object> input(LinearLayout form, JSONObject definition, Object value) {
        String type = definition.optString("field_type"), name = definition.optString("name");
        // A checkbox reads back true or false, never null.
        if ("checkbox".equals(type)) return check(form, name, Boolean.TRUE.equals(value))::isChecked;
        if ("choice".equals(type)) {
            List<String> choices = new ArrayList<>(List.of(""));
            JSONArray listed = definition.optJSONArray("choices");
            for (int index = 0; listed != null && index < listed.length(); index++) choices.add(listed.optString(index));
            // String.valueOf(null) is "null", which no choice matches, so the blank entry at index
            // 0 is selected.
            Spinner spinner = spinner(form, name, choices, choices.indexOf(String.valueOf(value)));
            // The blank first entry reads back as null, so a choice can be left unset.
            return () -> spinner.getSelectedItemPosition() == 0 ? null : choices.get(spinner.getSelectedItemPosition());
        }
        CustomerInput.Field input = field(form, name, value == null || value == JSONObject.NULL ? ""
                : "amount".equals(type) && value instanceof Number ? Rules.display(((Number) value).longValue(), 2) : String.valueOf(value));
        return () -> {
            String text = input.getText().toString().trim();
            if (text.isEmpty()) return null;
            if ("amount".equals(type)) return Rules.scaled(text, 2, false);
            // An amount is read as an integer at two decimals. A number is read at three decimals
            // and turned back into a decimal BigDecimal. Anything else stays as the trimmed text.
            return "number".equals(type) ? new BigDecimal(Rules.display(Rules.scaled(text, 3, true), 3)) : text;
        };
    }

    /** Adds to or removes from the stock, with a reason; Review shows the change, which Apply makes. */
    private void stock(String id, long revision) {
        Store store = activity.store;
        activity.tour("stock-open");
        LinearLayout form = activity.column();
        CustomerInput.Field quantity = field(form, "Quantity (negative removes)", ""), reason = field(form, "Reason", "");
        activity.anchor("stock-quantity", quantity);
        activity.tourOnType(quantity, "stock-quantity");
        // Review gets a null listener here and its real one through getButton below. A listener
        // set that way runs without the dialog's automatic dismiss.
        AlertDialog dialog = activity.tourDialog(dialog("Adjust stock", form, () -> {}).setPositiveButton("Review", null), "stock");
        // Review leaves this dialog open under the review, so cancelling the review comes back to the quantity.
        dialog.getButton(AlertDialog.BUTTON_POSITIVE).setOnClickListener(clicked -> {
            // Stock is read when Review is tapped, not when the dialog opened, so the preview
            // starts from the latest local value.
            JSONObject data = store.record(id).optJSONObject("data");
            long stock = data.optLong("stock_milli"), delta, after;
            String why = reason.getText().toString().trim();
            // Unreadable quantity text, or a result Rules.stock refuses, shows the message and
            // keeps the dialog open for another try.
            try { delta = Rules.scaled(quantity.getText().toString(), 3, true); after = Rules.stock(stock, delta); }
            catch (IllegalArgumentException refused) { activity.toast(refused.getMessage()); return; }
            activity.tour("stock-review");
            activity.tourDialog(new AlertDialog.Builder(activity).setTitle("Review stock change").setMessage(data.optString("name") + ": "
                    + NumberText.quantity(stock) + " → " + NumberText.quantity(after) + " " + data.optString("unit") + "\n" + why)
                    .setPositiveButton("Apply", (review, which) -> change(() -> store.mutate("product", id, "stock",
                            Json.make("delta_milli", delta, "reason", why), "", revision),
                            () -> { dialog.dismiss(); activity.tour("stock"); product(id); })), "stock-review");
        });
    }

    /** Sets or removes the regular (standard) or discounted price, in a currency from CurrencyOptions. */
    private void price(JSONObject product, String kind) {
        Store store = activity.store;
        String id = product.optString("id");
        long revision = product.optLong("revision");
        JSONObject pair = PricePolicy.pair(product.optJSONObject("data"), kind);
        // A price with no currency yet starts from the store's currency in settings.
        String code = pair.isNull("currency") ? settings().optString("currency") : pair.optString("currency");
        LinearLayout form = activity.column();
        // The amount box shows the saved minor units at two decimals, or stays empty when none is
        // saved.
        CustomerInput.Field amount = field(form, "Amount", pair.isNull("amount_minor") ? "" : Rules.display(pair.optLong("amount_minor"), 2));
        CurrencyOptions options = new CurrencyOptions(code);
        Spinner currency = spinner(form, "Currency", options.labels, options.selection(code));
        // Save sends the amount read at two decimals, the chosen currency code and the price kind.
        dialog(("standard".equals(kind) ? "Regular" : "Discounted") + " price", form, () -> change(() -> store.mutate("product", id, "price",
                Json.make("amount_minor", Rules.scaled(amount.getText().toString(), 2, false),
                        "currency", options.codes.get(currency.getSelectedItemPosition()), "price_kind", kind), "", revision),
                () -> { activity.tour("price"); product(id); }))
                .setNeutralButton("Remove price", (dialog, which) -> change(() -> store.mutate("product", id, "price",
                        Json.make("amount_minor", JSONObject.NULL, "currency", JSONObject.NULL, "price_kind", kind), "", revision), () -> product(id)))
                .show();
    }

    /** Products in display order; dragging a card by its handle drops it before or after the card it is let go on. */
    void arrange() {
        LinearLayout column = activity.column();
        activity.text(column, "Drag a product by its handle to move it");
        // Only active products appear, and each row uses the same card fields as Home.
        JSONArray products = activity.store.records("product", false), fields = UiPolicy.cardFields(settings());
        // The drag handle is a 48dp square converted to pixels.
        int size = Math.round(48 * activity.getResources().getDisplayMetrics().density);
        for (int index = 0; index < products.length(); index++) {
            String id = Json.at(products, index).optString("id");
            LinearLayout row = new LinearLayout(activity);
            // The row's tag is its product id. drag() tells product rows from the title and Back
            // button by this String tag.
            row.setTag(id);
            WorkspaceArt handle = new WorkspaceArt(activity, "menu", 0xff405680);
            row.addView(handle, new LinearLayout.LayoutParams(size, size));
            handle.setOnTouchListener((view, event) -> drag(id, column, view, event));
            card(row, Json.at(products, index), fields);
            column.addView(row);
        }
        activity.button(column, "Back", this::inventory);
        activity.show("arrange", column);
    }

    /** Scrolls near the page's edges while dragging (CardInteraction) and moves the product where it is let go. */
    private boolean drag(String moving, LinearLayout column, View handle, MotionEvent event) {
        // The column's parent is taken to be the page's ScrollView, and it is scrolled while the
        // finger nears its edges.
        ScrollView scroll = (ScrollView) column.getParent();
        float y = event.getRawY();
        int[] at = new int[2];
        // On touch down the parent is told not to intercept, so the ScrollView doesn't take the
        // gesture as a scroll.
        if (event.getActionMasked() == MotionEvent.ACTION_DOWN) handle.getParent().requestDisallowInterceptTouchEvent(true);
        if (event.getActionMasked() == MotionEvent.ACTION_MOVE) {
            scroll.getLocationOnScreen(at);
            // The finger's distance from the top of the ScrollView goes to
            // CardInteraction.edgeStep, which gives the scroll step for this move.
            scroll.scrollBy(0, CardInteraction.edgeStep(y - at[1], scroll.getHeight(), activity.getResources().getDisplayMetrics().density));
        }
        // Every event is consumed, so the handle keeps getting the gesture until it ends.
        if (event.getActionMasked() != MotionEvent.ACTION_UP) return true;
        for (int index = 0; index < column.getChildCount(); index++) {
            View row = column.getChildAt(index);
            row.getLocationOnScreen(at);
            // The drop row is the one whose screen span holds the finger. A row at y 400 with
            // height 200 covers 400 up to 600, so a release at 450 lands on it.
            if (!(row.getTag() instanceof String) || y < at[1] || y >= at[1] + row.getHeight()) continue;
            // Whether the product goes after the target or before it depends on the release's
            // position against the row's vertical middle.
            boolean after = CardInteraction.after(y, at[1] + row.getHeight() / 2f);
            // At most one move is made, and the list is redrawn after it. A release over no
            // product row changes nothing.
            change(() -> activity.store.arrangeProduct(moving, (String) row.getTag(), after), this::arrange);
            break;
        }
        return true;
    }

    /** The active categories: add, rename and archive. */
    void categories() {
        Store store = activity.store;
        LinearLayout column = activity.column();
        activity.text(column, "Categories");
        button(column, "Add category", "plus", () -> editCategory(null));
        JSONArray categories = store.records("category", false);
        for (int index = 0; index < categories.length(); index++) {
            JSONObject category = Json.at(categories, index);
            String name = category.optJSONObject("data").optString("name");
            activity.button(column, name, () -> editCategory(category));
            // Archiving uses the revision from when this list was drawn, then redraws the list.
            button(column, "Archive " + name, "archive", () -> change(() -> store.mutate("category", category.optString("id"), "archive",
                    new JSONObject(), "", category.optLong("revision")), this::categories));
        }
        activity.button(column, "Back", this::inventory);
        activity.show("categories", column);
    }

    private void editCategory(JSONObject category) {
        Store store = activity.store;
        LinearLayout form = activity.column();
        CustomerInput.Field name = field(form, "Name", category == null ? "" : category.optJSONObject("data").optString("name"));
        // A new category gets a random id and revision 0; an edit keeps its id and the revision it
        // was opened with.
        dialog(category == null ? "Add category" : "Edit category", form, () -> change(() -> store.mutate("category",
                category == null ? UUID.randomUUID().toString() : category.optString("id"), "upsert",
                Json.make("name", name.getText().toString()), "", category == null ? 0 : category.optLong("revision")), this::categories)).show();
    }

    /** The active custom fields: add and edit, the owner's permanent delete, and review of a deletion the service did not accept. */
    void fields() {
        Store store = activity.store;
        LinearLayout column = activity.column();
        activity.text(column, "Custom fields");
        button(column, "Add field", "plus", () -> editField(null));
        JSONArray fields = store.records("field", false);
        for (int index = 0; index < fields.length(); index++) {
            JSONObject field = Json.at(fields, index), data = field.optJSONObject("data");
            activity.button(column, data.optString("name") + " · " + data.optString("field_type")
                    + (data.optBoolean("required") ? " · required" : ""), () -> editField(field));
            // A missing role reads as "member", so only a stored "owner" role sees the permanent
            // delete.
            if ("owner".equals(store.meta("role", "member")))
                button(column, "Delete " + data.optString("name") + " permanently", "trash", () -> deleteField(field));
        }
        // Queued deletes that the store flags for review are listed with the name taken from the
        // record's saved "before" copy.
        JSONArray outbox = store.outbox(false);
        for (int index = 0; index < outbox.length(); index++) {
            String operation = Json.at(outbox, index).optString("id");
            if (!"delete".equals(Json.at(outbox, index).optJSONObject("operation").optString("action"))
                    || !store.provisionalFieldReview(operation)) continue;
            JSONObject before = Json.obj(Json.at(outbox, index).optString("before"));
            activity.text(column, "The service did not accept removing " + before.optJSONObject("data").optString("name") + ".");
            // The fetch runs in the background, encoding the workspace id into the query. On
            // success the fetched answer is handed to reviewRejectedFieldDeletion.
            activity.button(column, "Restore the server version", () -> activity.background(() -> activity.api().get(
                    "/v1/sync?workspace_id=" + URLEncoder.encode(store.workspaceId, "UTF-8")), (fresh, error) -> {
                        if (error != null) activity.toast(error.getMessage());
                        else change(() -> store.reviewRejectedFieldDeletion(operation, fresh), () -> {});
                        // The list is redrawn after either outcome, but only if the same store is
                        // still open.
                        if (activity.store == store) fields();
                    }));
        }
        activity.button(column, "Back", this::inventory);
        activity.show("fields", column);
    }

    private void editField(JSONObject field) {
        Store store = activity.store;
        JSONObject data = field == null ? new JSONObject() : field.optJSONObject("data");
        // types is the fixed list of field types. listed holds the saved choices, shown joined by
        // ", " for editing.
        List<String> types = Arrays.asList(Rules.FIELD_TYPES), listed = new ArrayList<>();
        JSONArray saved = data.optJSONArray("choices");
        for (int index = 0; saved != null && index < saved.length(); index++) listed.add(saved.optString(index));
        LinearLayout form = activity.column();
        CustomerInput.Field name = field(form, "Name", data.optString("name"));
        // A new field has no type, so indexOf gives -1 and the spinner falls back to the first
        // type.
        Spinner type = spinner(form, "Type", types, types.indexOf(data.optString("field_type")));
        CheckBox required = check(form, "Required", data.optBoolean("required"));
        CustomerInput.Field choices = field(form, "Choices, comma-separated", String.join(", ", listed));
        dialog(field == null ? "Add field" : "Edit field", form, () -> change(() -> {
            JSONObject payload = Json.make("name", name.getText().toString(), "field_type", types.get(type.getSelectedItemPosition()),
                    "required", required.isChecked());
            // Choices are saved only for the choice type. The text is split on commas, trimmed,
            // and blanks are dropped, so "S, M,,L " saves ["S","M","L"].
            if ("choice".equals(payload.optString("field_type"))) {
                JSONArray chosen = new JSONArray();
                for (String choice : choices.getText().toString().split(",")) if (!choice.trim().isEmpty()) chosen.put(choice.trim());
                Json.put(payload, "choices", chosen);
            }
            // New fields get a random id and revision 0.
            store.mutate("field", field == null ? UUID.randomUUID().toString() : field.optString("id"), "upsert", payload, "",
                    field == null ? 0 : field.optLong("revision"));
        }, this::fields)).show();
    }

    private void deleteField(JSONObject field) {
        Store store = activity.store;
        // The confirmation takes input only while the same store stays open. The delete uses the
        // revision from when the list was drawn.
        CustomerInput.builder(activity, () -> activity.store == store, () -> activity.store == store)
                .setTitle("Delete " + field.optJSONObject("data").optString("name") + " permanently?")
                .setMessage("Its values are removed from every product, and the field can't come back.")
                .setPositiveButton("Delete", (dialog, which) -> change(() -> store.mutate("field", field.optString("id"), "delete",
                        new JSONObject(), "", field.optLong("revision")), this::fields))
                .setNegativeButton("Cancel", null).show();
    }

    /** Which catalog sections and fields the Home page's cards show. */
    void homeCards() {
        Store store = activity.store;
        JSONObject settings = settings();
        long revision = revision("settings");
        // The chosen fields are matched against this JSON text by their quoted names. For example,
        // "stock" is checked when the text contains "\"stock\"".
        String listed = CatalogPolicy.fields(settings).toString();
        LinearLayout column = activity.column();
        activity.text(column, "Home cards");
        CheckBox products = check(column, "Products", CatalogPolicy.catalog(settings, "product", true));
        Map<String, CheckBox> fields = new LinkedHashMap<>();
        for (String field : UiPolicy.BUILTINS)
            fields.put(field, check(column, field.substring(0, 1).toUpperCase() + field.substring(1), listed.contains("\"" + field + "\"")));
        for (Map.Entry<String, JSONObject> field : customFields().entrySet())
            fields.put("custom:" + field.getKey(), check(column, field.getValue().optString("name"), listed.contains("\"custom:" + field.getKey() + "\"")));
        activity.button(column, "Save", () -> change(() -> {
            JSONArray chosen = new JSONArray();
            for (Map.Entry<String, CheckBox> field : fields.entrySet()) if (field.getValue().isChecked()) chosen.put(field.getKey());
            // Checked fields are saved in the order of the map: built-ins first, then custom
            // fields. UiPolicy.home combines them with the saved home object and the products
            // switch.
            store.mutate("settings", "settings", "upsert", Json.make("home",
                    UiPolicy.home(settings.optJSONObject("home"), products.isChecked(), chosen)), "", revision);
        }, activity::home));
        activity.button(column, "Back", activity::home);
        activity.show("home-cards", column);
    }

    /** The business profile: name, currency, time zone and modules, saved in the settings record. */
    void profile() {
        Store store = activity.store;
        // modules may be missing, in which case every module box starts unchecked.
        JSONObject settings = settings(), modules = settings.optJSONObject("modules");
        long revision = revision("settings");
        LinearLayout column = activity.column();
        activity.text(column, "Business profile");
        // With no saved business name, the box starts from the store's own name.
        CustomerInput.Field name = field(column, "Business name", settings.optString("name", store.name()));
        CurrencyOptions options = new CurrencyOptions(settings.optString("currency"));
        Spinner currency = spinner(column, "Currency", options.labels, options.selection(settings.optString("currency")));
        CustomerInput.Field zone = field(column, "Time zone", settings.optString("time_zone"));
        Map<String, CheckBox> checks = new LinkedHashMap<>();
        for (String module : MODULES)
            checks.put(module, check(column, module.substring(0, 1).toUpperCase() + module.substring(1), modules != null && modules.optBoolean(module)));
        activity.button(column, "Save", () -> change(() -> {
            // Every module is written explicitly as true or false, and the name is trimmed.
            JSONObject chosen = new JSONObject(), payload = Json.make("name", name.getText().toString().trim(), "modules", chosen);
            for (Map.Entry<String, CheckBox> module : checks.entrySet()) Json.put(chosen, module.getKey(), module.getValue().isChecked());
            // A currency or zone left unset keeps the saved one.
            if (currency.getSelectedItemPosition() > 0) Json.put(payload, "currency", options.codes.get(currency.getSelectedItemPosition()));
            if (!zone.getText().toString().trim().isEmpty()) Json.put(payload, "time_zone", zone.getText().toString().trim());
            store.mutate("settings", "settings", "upsert", payload, "", revision);
        }, () -> {
            // Settings are read again after the save, so the currency step of the tour runs only
            // once a currency is stored.
            if (!settings().optString("currency").isEmpty()) activity.tour("currency");
            activity.tour("profile");
            activity.home();
        }));
        activity.anchor("customize", name);
        activity.button(column, "Back", activity::home);
        activity.show("customize", column);
    }

    /**
     * A store with no settings yet reads as an empty object, so every lookup falls back to its
     * default.
     */
    private JSONObject settings() { return Json.obj(activity.store.meta("settings", "{}")); }

    /**
     * A missing record gives revision 0, the same revision a new record is written with.
     */
    private long revision(String id) {
        JSONObject record = activity.store.record(id);
        return record == null ? 0 : record.optLong("revision");
    }

    /** The active custom fields by id, with their definitions. */
    private Map<String, JSONObject> customFields() {
        // Insertion order follows the store's records, so forms, pages and Home card options list
        // custom fields in that order.
        Map<String, JSONObject> fields = new LinkedHashMap<>();
        JSONArray records = activity.store.records("field", false);
        for (int index = 0; index < records.length(); index++)
            fields.put(Json.at(records, index).optString("id"), Json.at(records, index).optJSONObject("data"));
        return fields;
    }

    /** Runs a change, then shows what follows; a refused change shows its rule's message and writes nothing. */
    private void change(Runnable write, Runnable then) {
        // Only RuntimeExceptions are caught; the toast shows their message and then is skipped.
        try { write.run(); }
        catch (RuntimeException refused) { activity.toast(refused.getMessage()); return; }
        then.run();
    }

    /** A CustomerInput dialog over a scrollable form, taking input only while its store stays open. */
    private AlertDialog.Builder dialog(String title, LinearLayout form, Runnable save) {
        Store store = activity.store;
        ScrollView scroll = new ScrollView(activity);
        scroll.addView(form);
        // The builder's two conditions both require that the store open when the dialog was built
        // is still open. Save runs on the standard positive button, which closes the dialog.
        return CustomerInput.builder(activity, () -> activity.store == store, () -> activity.store == store).setTitle(title)
                .setView(scroll).setPositiveButton("Save", (dialog, which) -> save.run()).setNegativeButton("Cancel", null);
    }

    private CustomerInput.Field field(LinearLayout form, String hint, String value) {
        // The field takes input only while some store is open.
        CustomerInput.Field field = new CustomerInput.Field(activity, () -> activity.store != null);
        field.setHint(hint);
        field.setText(value);
        form.addView(field);
        return field;
    }

    private Spinner spinner(LinearLayout form, String label, List<String> items, int selected) {
        activity.text(form, label);
        Spinner spinner = new Spinner(activity);
        spinner.setAdapter(new ArrayAdapter<>(activity, android.R.layout.simple_spinner_dropdown_item, items));
        // A selection of -1 from a failed indexOf falls back to the first item.
        spinner.setSelection(Math.max(0, selected));
        // The label is kept as the spinner's tag.
        spinner.setTag(label);
        form.addView(spinner);
        return spinner;
    }

    private CheckBox check(LinearLayout form, String label, boolean checked) {
        CheckBox box = new CheckBox(activity);
        box.setText(label);
        box.setChecked(checked);
        form.addView(box);
        return box;
    }

    private Button button(LinearLayout parent, String label, String icon, Runnable action) {
        Button view = activity.button(parent, label, action);
        // The icon sits at the start of the button, drawn in the button's text colour.
        view.setCompoundDrawablesRelativeWithIntrinsicBounds(WorkspaceArt.iconDrawable(activity, icon, view.getCurrentTextColor()), null, null, null);
        return view;
    }
}
