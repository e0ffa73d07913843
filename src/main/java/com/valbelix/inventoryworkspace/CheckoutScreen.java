/*
 * Builds a scrollable checkout view from a checkout JSON record, optional QR image bytes and
 * optional saved receipt bytes. The `status` string and whether receipt bytes exist choose the
 * headline, body text, panel contents and buttons. Every button only calls one of the `Actions`
 * callbacks, and the `busy` flag disables all of them and adds a spinner. Every colour passes
 * through `color()`, so theme and palette apply everywhere. Everything is built once in the
 * constructor, and only the details toggle changes afterwards, so showing a changed state means
 * building another instance.
 */
package com.valbelix.inventoryworkspace;

import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Typeface;
import android.graphics.drawable.GradientDrawable;
import android.view.Gravity;
import android.view.View;
import android.widget.Button;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.ProgressBar;
import android.widget.ScrollView;
import android.widget.Space;
import android.widget.TextView;

import java.text.SimpleDateFormat;
import java.util.Date;
import java.util.Locale;

import org.json.JSONObject;

/** Native GoTyme payment and receipt review screen. It never confirms payment. */
public final class CheckoutScreen extends ScrollView {
    /**
     * Callbacks the buttons invoke; the screen does none of the work itself. `retry` serves both
     * "Resume payment" and "Load QR".
     */
    public interface Actions { void attach(); void submit(); void retry(); void cancel(); void save(); void back(); }
    /**
     * `busy` is kept as a field because `button()` reads it to disable every button, whatever
     * `enabled` argument it receives.
     */
    private final Typeface bold, regular; private final boolean dark; private final String palette; private final Actions actions; private final boolean busy;

    public CheckoutScreen(Context ctx, JSONObject checkout, byte[] qr, byte[] receipt, boolean busy,
        String notice, boolean dark, String palette, Actions actions) {
        super(ctx); this.dark = dark; this.palette = palette; this.actions = actions; this.busy = busy;
        bold = Typeface.createFromAsset(ctx.getAssets(), "fonts/LiberationSans-Bold.ttf");
        regular = Typeface.createFromAsset(ctx.getAssets(), "fonts/LiberationSans-Regular.ttf");
        // Fill-viewport lets the column stretch to at least the visible height when its content is
        // short.
        setFillViewport(true); setBackgroundColor(color(0xFF111615));

        LinearLayout root = column(); root.setPadding(dp(24), dp(24), dp(24), dp(30));
        // -1 and -2 are `MATCH_PARENT` and `WRAP_CONTENT`; the same pair recurs in the layout
        // params below.
        addView(root, new LayoutParams(-1, -2));
        TextView brand = text(root, "STROL", 18, true); brand.setLetterSpacing(.2f); brand.setGravity(Gravity.CENTER);
        gap(root, 25);
        // A null checkout means no saved payment request yet, so only the preparing text and, when
        // idle, a resume button are shown.
        if (checkout == null) {
            text(root, "Preparing your payment", 25, true); gap(root, 12);
            text(root, "We’ll save the exact amount and payment request before showing the QR.", 14, false);
            if (!busy) button(root, "Resume payment", true, true, actions::retry);
        } else {
            String status = checkout.optString("status");
            // Any status outside these three, including "rejected", an empty string or an unknown
            // value, falls through to the declined or cancelled wording below.
            boolean awaiting = "awaiting_receipt".equals(status), review = "pending_review".equals(status);
            boolean approved = "approved".equals(status);
            String plan = SubscriptionPresentation.name(checkout.optString("plan_id")),
                period = "annual".equals(checkout.optString("period")) ? "Annual" : "Monthly";
            // Trace: awaiting with receipt bytes gives "Sending receipt" when busy, else "Receipt
            // upload paused". Awaiting without a receipt gives "Pay by QR". Otherwise the status
            // picks the headline, and any unrecognised status shows "Payment request cancelled".
            text(root, receipt != null && awaiting ? (busy ? "Sending receipt" : "Receipt upload paused") : awaiting ? "Pay by QR" :
                review ? "Waiting for payment review" : approved ? "Payment approved" : "rejected".equals(status)
                    ? "Payment declined" : "Payment request cancelled", 25, true);
            gap(root, 10);
            // Same nesting as the headline; rejected, cancelled and unknown statuses all share the
            // records-retained sentence.
            text(root, awaiting ? receipt == null ? "Send the exact amount to the recipient below." : busy
                ? "Sending your selected image for owner review."
                : "Your image is saved. Retry to confirm delivery of the same receipt."
                    : review ? "Your receipt is ready for the owner to review. Your current plan remains available."
                    : approved ? "Your payment was approved. Your verified subscription is updating."
                    : "Your current access and records are retained.", 14, false);
            gap(root, 16);

            LinearLayout panel = column(); panel.setPadding(dp(18), dp(18), dp(18), dp(18));
            panel.setBackground(shape(color(0xFF1B1E1D), color(0xFF303635)));
            root.addView(panel, new LinearLayout.LayoutParams(-1, -2));
            // The QR and its save button appear only while awaiting with no receipt chosen yet.
            // Once a receipt exists, the panel shows just the amount and recipient.
            if (awaiting && receipt == null) {
                // `image()` itself shows fallback text if the bytes do not decode, so a non-null
                // but corrupt QR still leaves the "Save QR" button in place.
                if (qr != null) { image(panel, qr, "Approved GoTyme receiving QR", 218);
                    button(panel, "Save QR", false, true, actions::save); }
                else { text(panel, "Receiving QR is loading or unavailable.", 14, false);
                    if (!busy) button(panel, "Load QR", false, true, actions::retry); }
                gap(panel, 16);
            }
            // `amount_minor` is passed with a scale of 2, matching the two fraction digits of
            // minor units; a missing key reads as 0.
            text(panel, "PHP " + NumberText.scaled(checkout.optLong("amount_minor"), 2), 29, true);
            text(panel, plan + " · " + period, 14, false);
            if (awaiting) {
                gap(panel, 12); text(panel, "RIVA SANTOS", 15, true);
                text(panel, "GoTyme · account ending 0910", 13, false);
            }
            gap(panel, 12);
            // Details start collapsed and are added after the toggle, so they expand directly
            // beneath it.
            LinearLayout details = column(); details.setVisibility(View.GONE);
            TextView toggle = text(panel, "Order details  ⌄", 14, true);
            toggle.setPadding(0, dp(10), 0, dp(10)); toggle.setFocusable(true);
            toggle.setOnClickListener(v -> {
                // Visibility is read at each tap, so repeated taps alternate between shown and
                // hidden and flip the arrow glyph to match.
                boolean show = details.getVisibility() != View.VISIBLE;
                details.setVisibility(show ? View.VISIBLE : View.GONE);
                toggle.setText(show ? "Order details  ⌃" : "Order details  ⌄");
            });
            panel.addView(details);
            // Each date row appears only when its key holds a positive number; absent or
            // non-numeric values leave no row.
            date(details, checkout, "quote_expires_at", "Quote valid until");
            date(details, checkout, "current_paid_until", "Current renewal");
            date(details, checkout, "paid_until", "Paid through after approval");
            text(details, "The exact server amount includes any remaining-time upgrade. The renewal date shown is the server’s calculation.", 12, false);
            gap(root, 16);
            if (awaiting) {
                text(root, receipt == null ? "Open your bank or wallet app, choose QR payment and confirm the recipient and exact amount. Keep your receipt for review."
                    : "Sending a receipt requests review. It does not confirm payment.", 13, false);
                String label = receipt != null ? "Retry saved receipt" : "Send receipt";
                // A saved receipt always allows a retry. Without one, "Send receipt" is disabled
                // once the server reports `receipt_submitted`, and `busy` disables either case.
                boolean enabled = receipt != null || !checkout.optBoolean("receipt_submitted");
                // With saved bytes, `submit` resends that same receipt; without them, `attach`
                // starts choosing an image.
                Runnable action = receipt != null ? actions::submit : actions::attach;
                if (receipt == null) text(root, "Choosing an image sends it for payment review.", 13, false);
                button(root, label, true, enabled, action);
            } else if (review) {
                text(root, "We’ll check and update this screen automatically while it is open. Only the owner’s verification of the bank payment activates paid access.", 14, false);
            }
            // Cancel is offered only while awaiting or under review; approved, rejected and other
            // statuses get only the back button.
            if (awaiting || review) button(root, "Cancel request", false, true, actions::cancel);
        }
        // The spinner is added in both branches, after all content, whenever `busy` is set.
        if (busy) { gap(root, 15); root.addView(new ProgressBar(ctx), new LinearLayout.LayoutParams(dp(28), dp(28))); }
        // A polite live region makes accessibility services announce the notice without
        // interrupting current speech.
        if (notice != null && !notice.isEmpty()) { gap(root, 14); TextView n = text(root, notice, 13, false);
            n.setAccessibilityLiveRegion(View.ACCESSIBILITY_LIVE_REGION_POLITE); }
        button(root, "Back to STROL", false, true, actions::back);
    }

    /**
     * `opt` returns the raw value, so only numeric seconds above zero are shown. They are
     * multiplied by 1000 for `Date` and formatted in the default locale and device time zone.
     */
    private void date(LinearLayout parent, JSONObject json, String key, String label) {
        Object value = json.opt(key);
        if (value instanceof Number && ((Number) value).longValue() > 0)
            text(parent, label + ": " + new SimpleDateFormat("MMM d, yyyy HH:mm", Locale.getDefault()).format(new Date(((Number) value).longValue() * 1000L)), 12, false);
    }
    /**
     * Adds a full-width label to `parent`; `emphasised` selects both the bold face and the
     * brighter text colour.
     */
    private TextView text(LinearLayout parent, String value, int sp, boolean emphasised) {
        TextView label = new TextView(getContext()); label.setText(value); label.setTextSize(sp);
        label.setTextColor(color(emphasised ? 0xFFF5F7F6 : 0xFFB0BFBA));
        label.setTypeface(emphasised ? bold : regular); parent.addView(label, new LinearLayout.LayoutParams(-1, -2)); return label;
    }
    /**
     * Disabled buttons, whether from `enabled` or from `busy`, are drawn at half opacity. Each
     * button gets a 12dp top margin and a 48dp minimum height.
     */
    private void button(LinearLayout parent, String value, boolean primary, boolean enabled, Runnable action) {
        Button b = new Button(getContext()); b.setText(value); b.setAllCaps(false); b.setTextSize(14);
        b.setTypeface(bold); b.setTextColor(color(primary ? 0xFF10251E : 0xFFF5F7F6));
        b.setBackground(shape(color(primary ? 0xFFE2F6ED : 0xFF1B1E1D), primary ? 0 : color(0xFF303635)));
        // Removing the state-list animator drops the default `Button` elevation and press
        // animation, so the flat custom background stays flat.
        b.setStateListAnimator(null); b.setPadding(dp(12), dp(9), dp(12), dp(9));
        b.setEnabled(enabled && !busy); b.setAlpha(enabled && !busy ? 1f : .5f);
        b.setOnClickListener(v -> action.run()); LinearLayout.LayoutParams p = new LinearLayout.LayoutParams(-1, -2); p.topMargin = dp(12);
        b.setMinHeight(dp(48)); parent.addView(b, p);
    }
    private LinearLayout column() { LinearLayout out = new LinearLayout(getContext()); out.setOrientation(LinearLayout.VERTICAL); return out; }
    private void gap(LinearLayout parent, int height) { parent.addView(new Space(getContext()), new LinearLayout.LayoutParams(1, dp(height))); }
    /**
     * `decodeByteArray` returns null for undecodable bytes; that case, like null bytes, shows
     * fallback text instead of an image.
     */
    private void image(LinearLayout parent, byte[] bytes, String description, int height) {
        Bitmap bitmap = bytes == null ? null : BitmapFactory.decodeByteArray(bytes, 0, bytes.length);
        if (bitmap == null) { text(parent, "Payment image unavailable", 14, false); return; }
        ImageView view = new ImageView(getContext()); view.setImageBitmap(bitmap);
        view.setScaleType(ImageView.ScaleType.FIT_CENTER); view.setAdjustViewBounds(true);
        // The white backing and padding frame the image independently of the theme colours.
        view.setContentDescription(description); view.setBackgroundColor(0xFFFFFFFF); view.setPadding(dp(10), dp(10), dp(10), dp(10));
        parent.addView(view, new LinearLayout.LayoutParams(-1, dp(height)));
    }
    /**
     * A stroke value of 0 means no border, which primary buttons pass.
     */
    private GradientDrawable shape(int fill, int stroke) { GradientDrawable out = new GradientDrawable(); out.setColor(fill); out.setCornerRadius(dp(16)); if (stroke != 0) out.setStroke(dp(1), stroke); return out; }
    /**
     * Converts dp to pixels by display density and rounds; for example, 24dp at density 2.0 gives
     * 48 px.
     */
    private int dp(float value) { return Math.round(value * getResources().getDisplayMetrics().density); }
    /**
     * Every colour is mapped through the subscription theme with this screen's `dark` flag and
     * `palette`.
     */
    private int color(int value) { return CustomerTheme.subscription(value, dark, palette); }
}
