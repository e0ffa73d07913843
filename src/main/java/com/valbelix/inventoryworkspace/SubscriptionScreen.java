/*
 * Builds a subscription settings screen entirely in code: a base page with the current plan, its
 * limits and actions, optionally covered by a plans sheet and then a plan review sheet. View state
 * lives in the shared SubscriptionPresentation.State object. Click handlers change that state and
 * call rebuild(), which throws away every view and recreates them from the model and state, so no
 * widget carries state of its own. Host-side work such as navigation, payment quotes and retries
 * goes out through the Actions callbacks. A trial countdown label is refreshed by a
 * self-rescheduling Runnable that runs only while the view is attached and its window is visible.
 */
package com.valbelix.inventoryworkspace;

import android.content.Context;
import android.graphics.Canvas;
import android.graphics.ColorFilter;
import android.graphics.Paint;
import android.graphics.PixelFormat;
import android.graphics.RadialGradient;
import android.graphics.Rect;
import android.graphics.Shader;
import android.graphics.Typeface;
import android.graphics.drawable.Drawable;
import android.graphics.drawable.GradientDrawable;
import android.graphics.drawable.StateListDrawable;
import android.text.SpannableString;
import android.text.style.ForegroundColorSpan;
import android.util.TypedValue;
import android.view.Gravity;
import android.view.View;
import android.view.accessibility.AccessibilityEvent;
import android.view.accessibility.AccessibilityNodeInfo;
import android.widget.Button;
import android.widget.FrameLayout;
import android.widget.LinearLayout;
import android.widget.RadioButton;
import android.widget.ScrollView;
import android.widget.Space;
import android.widget.TextView;

/**
 * Screen root; the background Halo stays fixed while rebuild() swaps the child views, so the base
 * page is always the bottom child and any overlays stack above it in insertion order.
 */
public final class SubscriptionScreen extends FrameLayout {
    /**
     * Base colors written as dark-theme values; every use passes them through color(), so they are
     * never applied raw.
     */
    public static final int PAGE = 0xff111615;
    public static final int SHEET = 0xff111313;
    public static final int CARD = 0xff1b1e1d;
    public static final int TEXT = 0xfff5f7f6;
    public static final int ACCENT = 0xff79c4b7;
    public static final int UPGRADE = 0xff9cddca;
    public static final int CURRENT = 0xff1b2422;

    /**
     * Spacing and radius constants in dp, converted with dp() at the point of use.
     */
    public static final int MAIN_SIDE = 24;
    public static final int CURRENT_PAD = 22;
    public static final int CURRENT_RADIUS = 20;
    public static final int PLAN_RADIUS = 18;
    public static final int PLAN_PAD = 20;
    public static final int PLAN_GAP = 17;

    /**
     * Callbacks to the host for navigation and billing work; the screen never performs these
     * itself, it only updates its own state and rebuilds before or after calling them.
     */
    public interface Actions {
        void back();
        void opened();
        void retry();
        void history();
        void recovery();
        void trial();
        void unsubscribe();
        void quote(String plan, String period);
    }

    /**
     * Extra context shown when the user is setting up a store of their own: the signed-in email,
     * whether setup may continue, and the action run by the continue button.
     */
    public static final class OwnSetup {
        public final String email;
        public final boolean ready;
        public final Runnable proceed;

        public OwnSetup(String email, boolean ready, Runnable proceed) {
            this.email = email;
            this.ready = ready;
            this.proceed = proceed;
        }
    }

    private final SubscriptionPresentation.Model model;
    private final SubscriptionPresentation.State state;
    private final OwnSetup ownSetup;
    private final Actions actions;
    private final Typeface regular;
    private final Typeface bold;
    private final boolean dark;
    private final String palette;
    private TextView trialRemaining;
    /**
     * Held as one field so removeCallbacks(trialTick) matches the exact Runnable that postDelayed
     * queued; a fresh method reference per call would not be found and earlier ticks would keep
     * running.
     */
    private final Runnable trialTick = this::updateTrialRemaining;

    /**
     * Convenience constructor defaulting to the dark theme.
     */
    public SubscriptionScreen(
        Context context,
        SubscriptionPresentation.Model model,
        SubscriptionPresentation.State state,
        Actions actions
    ) {
        this(context, model, state, true, actions);
    }

    /**
     * Convenience constructor defaulting the palette name to "classic".
     */
    public SubscriptionScreen(
        Context context,
        SubscriptionPresentation.Model model,
        SubscriptionPresentation.State state,
        boolean dark,
        Actions actions
    ) {
        this(context, model, state, dark, "classic", actions);
    }

    /**
     * Convenience constructor without own-store setup; passing null hides that section and keeps
     * the "YOUR PLAN" heading.
     */
    public SubscriptionScreen(
        Context context,
        SubscriptionPresentation.Model model,
        SubscriptionPresentation.State state,
        boolean dark,
        String palette,
        Actions actions
    ) {
        this(context, model, state, dark, palette, null, actions);
    }

    /**
     * Full constructor; it sets every field before the first rebuild(), because building the views
     * reads the model, state, palette and typefaces.
     */
    public SubscriptionScreen(
        Context context,
        SubscriptionPresentation.Model model,
        SubscriptionPresentation.State state,
        boolean dark,
        String palette,
        OwnSetup ownSetup,
        Actions actions
    ) {
        super(context);
        this.ownSetup = ownSetup;
        // The palette name is normalised once through CustomerTheme so each later color() call
        // receives the same value.
        this.dark = dark; this.palette = CustomerTheme.palette(palette); this.model = model; this.state = state; this.actions = actions;
        regular = Typeface.createFromAsset(context.getAssets(), "fonts/LiberationSans-Regular.ttf");
        bold = Typeface.createFromAsset(context.getAssets(), "fonts/LiberationSans-Bold.ttf");
        setBackground(new Halo());
        // Builds the initial view tree; the trial countdown only starts ticking after attachment,
        // through onAttachedToWindow.
        rebuild();
    }

    /** Radial wash drawn behind the scroll content. */
    private final class Halo extends Drawable {
        final Paint paint = new Paint();
        @Override public void draw(Canvas canvas) {
            Rect b = getBounds();
            canvas.drawColor(color(PAGE));
            // Radius is 34% of the diagonal of 90% of the bounds; for 1000 by 2000 px that is
            // hypot(900, 1800) ≈ 2012 × 0.34 ≈ 684 px.
            float radius = (float) Math.hypot(b.width() * 0.90d, b.height() * 0.90d) * 0.34f;
            // The outer color keeps the same RGB with alpha masked to zero, so the wash fades out
            // without shifting hue; max(1, radius) keeps RadialGradient from receiving a zero
            // radius on empty bounds.
            paint.setShader(new RadialGradient(
                b.width() * 0.90f, b.height() * 0.10f, Math.max(1f, radius),
                new int[] { color(0xff16312c), color(0xff16312c) & 0x00ffffff },
                null, Shader.TileMode.CLAMP
            ));
            canvas.drawRect(b, paint);
        }
        @Override public void setAlpha(int alpha) { }
        @Override public void setColorFilter(ColorFilter filter) { }
        /**
         * Reported opaque because draw() first covers the whole canvas with drawColor.
         */
        @Override public int getOpacity() { return PixelFormat.OPAQUE; }
    }

    /**
     * Maps a dark-theme color to the one used for the current theme flag and palette; every color
     * on the screen goes through here.
     */
    private int color(int dark) {
        return CustomerTheme.subscription(dark, this.dark, palette);
    }

    /**
     * Converts dp to pixels with rounding; 17 dp at density 2.625 gives round(44.625) = 45 px.
     */
    private int dp(float value) {
        return Math.round(value * getResources().getDisplayMetrics().density);
    }

    private LinearLayout column() {
        LinearLayout result = new LinearLayout(getContext());
        result.setOrientation(LinearLayout.VERTICAL);
        return result;
    }

    private LinearLayout row() {
        LinearLayout result = new LinearLayout(getContext());
        result.setOrientation(LinearLayout.HORIZONTAL);
        result.setGravity(Gravity.CENTER_VERTICAL);
        return result;
    }

    /**
     * Rounded rectangle background; passing stroke 0 skips the 1 dp border, so a fully transparent
     * black border cannot be requested.
     */
    private GradientDrawable shape(int fill, int radius, int stroke) {
        GradientDrawable shape = new GradientDrawable();
        shape.setColor(fill); shape.setCornerRadius(dp(radius));
        if (stroke != 0) shape.setStroke(dp(1), stroke);
        return shape;
    }

    /**
     * Text view with the shared typefaces, size in sp, and font padding turned off so the gap()
     * spacers alone control vertical rhythm.
     */
    private TextView label(String value, int size, int color, boolean weight) {
        TextView result = new TextView(getContext());
        result.setText(value); result.setTextColor(color); result.setTextSize(size);
        result.setTypeface(weight ? bold : regular); result.setIncludeFontPadding(false);
        // Minimum height from a 1.2 line height.
        result.setMinHeight(dp((float) Math.ceil(size * 1.20d)));
        return result;
    }

    /**
     * Adds a label stretched to the parent's width (-1 is MATCH_PARENT, -2 is WRAP_CONTENT).
     */
    private TextView add(LinearLayout parent, String value, int size, int color, boolean weight) {
        TextView result = label(value, size, color, weight);
        parent.addView(result, new LinearLayout.LayoutParams(-1, -2));
        return result;
    }

    private TextView eyebrow(LinearLayout parent, String value, int size) {
        TextView result = add(parent, value, size, color(ACCENT), true);
        result.setLetterSpacing(.15f);
        return result;
    }

    /**
     * Vertical spacer of the given dp height, 1 px wide so it takes no room in a vertical column.
     */
    private void gap(LinearLayout parent, int value) {
        parent.addView(new Space(getContext()), new LinearLayout.LayoutParams(1, dp(value)));
    }

    /**
     * Pill-shaped action button; every minimum size is cleared so the height argument alone sets
     * the button's size, and the state list animator is removed so pressing does not lift it with
     * elevation.
     */
    private Button button(String title, int fill, int height, Runnable action) {
        Button result = new Button(getContext());
        result.setText(title); result.setTextColor(color(0xff10251e)); result.setTextSize(15);
        result.setTypeface(bold); result.setIncludeFontPadding(false); result.setAllCaps(false);
        result.setMinHeight(0); result.setMinimumHeight(0); result.setMinWidth(0); result.setMinimumWidth(0);
        result.setPadding(dp(16), 0, dp(16), 0);
        result.setBackground(shape(fill, 30, 0));
        result.setStateListAnimator(null);
        result.setOnClickListener(view -> action.run());
        result.setLayoutParams(new LinearLayout.LayoutParams(-1, dp(height)));
        return result;
    }

    /**
     * Large glyph used as a tappable icon; the content description supplies the spoken name, since
     * the glyph itself says nothing meaningful.
     */
    private TextView icon(String value, String name, Runnable action) {
        TextView result = label(value, 30, color(TEXT), false);
        result.setGravity(Gravity.CENTER);
        result.setContentDescription(name);
        result.setFocusable(true); result.setClickable(true);
        result.setOnClickListener(view -> action.run());
        return result;
    }

    /**
     * Scroll wrapper; fillViewport stretches short content to the full height so backgrounds reach
     * the bottom.
     */
    private ScrollView scroll(LinearLayout child) {
        ScrollView result = new ScrollView(getContext());
        result.setFillViewport(true); result.setClipToPadding(true);
        result.setVerticalScrollBarEnabled(false); result.addView(child, new FrameLayout.LayoutParams(-1, -2));
        return result;
    }

    /**
     * Builds the base page: header with back, optional own-store block, the current plan card with
     * limits, then the action buttons, which depend on the early-access flag, ownership and
     * cancellation state.
     */
    private View current() {
        LinearLayout page = column();
        LinearLayout header = row();
        header.setPadding(dp(22), dp(24), dp(22), dp(16));
        header.addView(icon("\u2039", "Back", actions::back), new LinearLayout.LayoutParams(dp(38), dp(38)));
        TextView title = label("Subscription", 19, color(TEXT), true); title.setGravity(Gravity.CENTER);
        header.addView(title, new LinearLayout.LayoutParams(0, dp(38), 1));
        // Empty 38 dp slot mirroring the back icon so the weighted title stays centred.
        header.addView(new Space(getContext()), new LinearLayout.LayoutParams(dp(38), dp(38)));
        page.addView(header);

        LinearLayout body = column();
        body.setPadding(dp(MAIN_SIDE), dp(32), dp(MAIN_SIDE), dp(32));
        page.addView(body);

        eyebrow(body, ownSetup == null ? "YOUR PLAN" : "YOUR OWN STORE SETUP", 10); gap(body, 14);
        if (ownSetup != null) {
            add(body, "Signed in as " + ownSetup.email, 13, color(0xffb0bfba), false); gap(body, 8);
            add(body, "This is your own subscription. Your invited stores keep their owner's plan "
                + "and your existing staff access.", 13, color(0xffb0bfba), false); gap(body, 16);
            Button proceed = button("Continue to create store", color(UPGRADE), 50, ownSetup.proceed);
            // Continue is allowed only when setup is ready and plan data has loaded without
            // failure.
            proceed.setEnabled(ownSetup.ready && !model.loading && !model.failed);
            body.addView(proceed); gap(body, 18);
        }
        LinearLayout card = column();
        card.setPadding(dp(23), dp(23), dp(23), dp(23));
        card.setBackground(shape(color(CURRENT), CURRENT_RADIUS, color(0xff32403c)));
        body.addView(card, new LinearLayout.LayoutParams(-1, -2));

        LinearLayout top = row();
        LinearLayout copy = column();
        top.addView(copy, new LinearLayout.LayoutParams(0, -2, 1));
        TextView badge = label("CURRENT PLAN", 10, color(0xffa8e2d4), true);
        badge.setLetterSpacing(.08f);
        badge.setPadding(dp(9), dp(6), dp(9), dp(6));
        badge.setBackground(shape(color(0xff29463f), 20, 0));
        copy.addView(badge, new LinearLayout.LayoutParams(-2, -2));
        gap(copy, 16);
        TextView planTitle = add(copy, model.title, 25, color(TEXT), true);
        planTitle.setLetterSpacing(-.03f);
        gap(copy, 3); add(copy, model.description, 14, color(0xffb0bfba), false);
        TextView sparkle = label("\u2726", 34, color(0xff91d9ca), false); sparkle.setGravity(Gravity.CENTER);
        top.addView(sparkle, new LinearLayout.LayoutParams(dp(50), dp(50)));
        card.addView(top);
        // The countdown label exists only for a positive trial end; the reference is kept so
        // updateTrialRemaining can refresh its text later.
        if (model.trialEnd > 0) {
            gap(card, 8);
            // Trial end and the current time are both in epoch seconds, hence the division of the
            // millisecond clock by 1000.
            trialRemaining = add(card, SubscriptionPresentation.trialRemaining(
                model.trialEnd, System.currentTimeMillis() / 1000
            ), 14, color(0xffb0bfba), false);
        }

        gap(card, 24); line(card, color(0xff394642));
        gap(card, 8);
        limit(card, "Stores", "", model.stores); limit(card, "Staff across subscription", "(owner excluded)", model.staff);
        limit(card, "Active products", "per store", model.products); gap(card, 13);
        TextView free = label("\u2713  No automatic charge", 13, color(0xffb6e3d7), false);
        free.setPadding(dp(12), dp(12), dp(12), dp(12)); free.setBackground(shape(color(0xff213b34), 11, 0));
        card.addView(free, new LinearLayout.LayoutParams(-1, -2));

        gap(body, 22);
        // Opening plans sets the flag and rebuilds before notifying the host, so the plans sheet
        // is already visible when opened() runs.
        Button upgrade = button("Upgrade  \u2197", color(UPGRADE), 50, () -> {
            state.plans = true; rebuild(); actions.opened(); });
        // Only owners may upgrade; other users see the button disabled.
        upgrade.setEnabled(model.owner);
        // In early-access mode the Upgrade button is not added; the notice, a trial review,
        // payment history and, on failed or loading data, a Refresh plan button take its place,
        // and rebuild() also suppresses both overlays.
        if (WebsiteEarlyAccess.enabled()) {
            add(body, "Payment setup is in progress. No payment is required for the 30-day trial. "
                + "Existing plans and saved payment requests are retained. Contact "
                + "support@vendor.example about an existing request before sending money.",
                13, color(0xffb0bfba), false);
            gap(body, 14);
            if (model.trialEligible) {
                body.addView(button("Review 30-day trial", color(UPGRADE), 50, actions::trial));
            }
            if (model.owner) {
                gap(body, 12);
                body.addView(button("Payment history", color(0xffe2f6ed), 48, actions::history));
            }
            if (model.failed || model.loading) {
                gap(body, 12);
                upgrade = button("Refresh plan", color(0xffe2f6ed), 48, actions::retry);
                body.addView(upgrade);
            }
        } else {
            body.addView(upgrade);
        }
        // The Unsubscribe row appears only when cancellation is supported; after cancelling it
        // reads "Unsubscribed", and whether it is enabled depends only on the model's availability
        // flag.
        if (model.cancellation.supported) {
            gap(body, 12);
            Button cancel = button(model.cancellation.cancelled
                ? "Unsubscribed" : "Unsubscribe", color(0xffe2f6ed), 48, actions::unsubscribe);
            cancel.setEnabled(model.cancellation.available);
            body.addView(cancel);
            if (model.cancellation.cancelled) {
                gap(body, 9);
                add(body, "Access continues until " + model.cancellation.until + ".",
                    13, color(0xffb0bfba), false);
            }
        }
        // Notices are announced politely by screen readers, because they appear after an action
        // without taking focus.
        if (!state.notice.isEmpty()) {
            gap(body, 10);
            TextView notice = add(body, state.notice, 13, color(0xffb0bfba), false);
            notice.setAccessibilityLiveRegion(View.ACCESSIBILITY_LIVE_REGION_POLITE);
        }
        return scroll(page);
    }

    /**
     * One-pixel-scaled divider (1 dp tall) spanning the parent.
     */
    private void line(LinearLayout parent, int color) {
        View line = new View(getContext()); line.setBackgroundColor(color);
        parent.addView(line, new LinearLayout.LayoutParams(-1, dp(1)));
    }

    /**
     * Limit row: title with an optional smaller note on the left taking the spare width, and the
     * bold value right-aligned with an 8 dp gap; an empty note adds no spacer or label.
     */
    private void limit(LinearLayout parent, String title, String note, String value) {
        LinearLayout row = row(); LinearLayout text = column();
        row.setPadding(0, dp(12), 0, dp(12));
        add(text, title, 14, color(0xffd5dfdc), false);
        if (!note.isEmpty()) { gap(text, 3); add(text, note, 11, color(0xff9eafa9), false); }
        row.addView(text, new LinearLayout.LayoutParams(0, -2, 1));
        TextView amount = label(value, 16, color(0xffffffff), true); amount.setGravity(Gravity.CENTER_VERTICAL | Gravity.RIGHT);
        LinearLayout.LayoutParams params = new LinearLayout.LayoutParams(-2, -2);
        params.leftMargin = dp(8); row.addView(amount, params);
        parent.addView(row, new LinearLayout.LayoutParams(-1, -2));
    }

    /**
     * Builds one plan card: title and description, then either the monthly and annual picker with
     * a Choose button, or a custom-quotation note, then a divider and what the plan includes.
     */
    private View plan(SubscriptionPresentation.Plan plan) {
        LinearLayout card = column();
        card.setBackground(shape(color(CARD), PLAN_RADIUS, color(0xff303635)));
        // Clipping to the rounded outline keeps the divider and lower section inside the card's
        // corners.
        card.setClipToOutline(true);
        LinearLayout upper = column();
        upper.setPadding(dp(21), dp(21), dp(21), dp(20));
        card.addView(upper);
        add(upper, plan.title, 19, color(TEXT), true);
        gap(upper, 5); add(upper, plan.description, 13, color(0xffc4cdca), false); gap(upper, 15);
        if (plan.purchasable) {
            LinearLayout periods = row();
            // Both period cards share one plan id in state, so selecting either re-renders both to
            // keep exactly one highlighted.
            Period monthly = new Period(plan, "monthly"); Period annual = new Period(plan, "annual");
            LinearLayout.LayoutParams left = new LinearLayout.LayoutParams(0, -2, 1);
            left.rightMargin = dp(8); periods.addView(monthly, left);
            periods.addView(annual, new LinearLayout.LayoutParams(0, -2, 1));
            Runnable chooseMonthly = () -> { state.select(plan.id, "monthly"); monthly.update(); annual.update(); };
            Runnable chooseAnnual = () -> { state.select(plan.id, "annual"); monthly.update(); annual.update(); };
            monthly.setOnClickListener(view -> chooseMonthly.run()); annual.setOnClickListener(view -> chooseAnnual.run());
            upper.addView(periods); gap(upper, 13);
            // Choosing stores the plan id as the review target and rebuilds, which stacks the
            // review sheet on top; the chosen period is already in state from the picker.
            Button choose = button("Choose " + plan.title, color(0xffe2f6ed), 44,
                () -> { state.review = plan.id; rebuild(); });
            choose.setEnabled(model.owner);
            upper.addView(choose);
        } else {
            add(upper, "Custom quotation", 14, color(0xffc3cfca), false);
        }
        line(card, color(0xff303635));
        LinearLayout lower = column(); lower.setPadding(dp(21), dp(16), dp(21), dp(18));
        add(lower, plan.purchasable ? "Plan includes" : "Custom plan", 13, color(0xffe2e9e6), true); gap(lower, 9);
        if (plan.purchasable) {
            // The three included-limit strings are listed in a fixed order: stores, staff,
            // products.
            for (String item : new String[] { plan.stores, plan.staff, plan.products }) {
                TextView row = add(lower, "\u2713  " + item, 13, color(0xffc3cfca), false);
                SpannableString styled = new SpannableString("\u2713  " + item);
                // Only the first character, the check mark, is tinted, leaving the rest in the
                // row's base color.
                styled.setSpan(new ForegroundColorSpan(color(0xff8fd9c7)), 0, 1, SpannableString.SPAN_EXCLUSIVE_EXCLUSIVE);
                row.setText(styled); gap(lower, 7);
            }
        } else {
            add(lower, "Limits and pricing are determined for your needs.", 13, color(0xffe2e9e6), true);
        }
        card.addView(lower);
        return card;
    }

    /** Monthly or annual choice for one plan, drawn as a compact radio card. */
    private final class Period extends FrameLayout {
        final SubscriptionPresentation.Plan plan;
        final String period;
        final RadioButton radio;
        Period(SubscriptionPresentation.Plan plan, String period) {
            super(SubscriptionScreen.this.getContext());
            this.plan = plan;
            this.period = period;
            setPadding(dp(11), dp(12), dp(11), dp(12)); setFocusable(true); setClickable(true);
            LinearLayout column = column();
            radio = new RadioButton(getContext());
            radio.setMinHeight(0); radio.setMinimumHeight(0); radio.setPadding(0, 0, 0, 0);
            StateListDrawable mark = new StateListDrawable();
            // The checked state is listed first because StateListDrawable takes the first matching
            // entry and the empty state set matches everything.
            mark.addState(new int[] { android.R.attr.state_checked }, new RadioMark(true));
            mark.addState(new int[0], new RadioMark(false));
            radio.setButtonDrawable(mark);
            radio.setClickable(false); radio.setFocusable(false);
            radio.setImportantForAccessibility(View.IMPORTANT_FOR_ACCESSIBILITY_NO);
            FrameLayout radioWrap = new FrameLayout(getContext());
            // Child clipping is off so the saving badge, pulled outward by negative margins, is
            // not cut off.
            radioWrap.setClipChildren(false);
            radioWrap.addView(radio, new FrameLayout.LayoutParams(dp(17), dp(17)));
            column.addView(radioWrap, new LinearLayout.LayoutParams(-1, -2)); gap(column, 12);
            TextView amount = add(column, "annual".equals(period) ? plan.annual : plan.monthly, 15, color(TEXT), true);
            amount.setSingleLine(true);
            // Long prices shrink from 15 down to 10 sp in 1 sp steps to stay on one line.
            amount.setAutoSizeTextTypeUniformWithConfiguration(
                10, 15, 1, TypedValue.COMPLEX_UNIT_SP);
            gap(column, 5); add(column, "annual".equals(period) ? "Billed annually" : "Billed monthly", 11, color(0xffb3c0bb), false);
            addView(column, new FrameLayout.LayoutParams(-1, -2));
            // The saving badge appears only on the annual card and only when the plan has a saving
            // text.
            if ("annual".equals(period) && !plan.saving.isEmpty()) {
                TextView saving = label(plan.saving, 9, color(0xffa9e4d4), false);
                saving.setPadding(dp(4), dp(3), dp(4), dp(3));
                saving.setBackground(shape(color(0xff36544a), 4, 0));
                int screenDp = getResources().getConfiguration().screenWidthDp;
                // Caps the badge to roughly half the screen minus padding; at 400 dp this is (400
                // - 90) / 2 - 47 = 108 dp, and it never drops below 32 dp on narrow screens.
                int cellDp = Math.max(32, (screenDp - 90) / 2 - 47);
                saving.setMaxWidth(dp(cellDp));
                FrameLayout.LayoutParams badge = new FrameLayout.LayoutParams(-2, -2, Gravity.TOP | Gravity.RIGHT);
                badge.rightMargin = -dp(4); badge.topMargin = -dp(2);
                radioWrap.addView(saving, badge);
            }
            // Spoken as title, period and price, for example "Pro, annual, $90"; the checked state
            // is added separately by onInitializeAccessibilityNodeInfo.
            setContentDescription(plan.title + ", " + period + ", "
                + ("annual".equals(period) ? plan.annual : plan.monthly));
            update();
        }

        /**
         * Reports the card as a checkable RadioButton whose checked state is read from shared
         * state at query time, so it stays current after selection changes.
         */
        @Override public void onInitializeAccessibilityNodeInfo(AccessibilityNodeInfo info) {
            super.onInitializeAccessibilityNodeInfo(info);
            info.setClassName("android.widget.RadioButton");
            info.setCheckable(true);
            info.setChecked(state.period(plan.id).equals(period));
        }

        /**
         * Rebuilds the background for the current selection and asks accessibility services to
         * re-read the content so the checked state is announced.
         */
        void update() {
            boolean selected = state.period(plan.id).equals(period);
            setBackground(shape(color(selected ? 0xff20362f : CARD), 11,
                color(selected ? 0xff72c8b4 : 0xff383f3c)));
            radio.setChecked(selected); sendAccessibilityEvent(AccessibilityEvent.TYPE_WINDOW_CONTENT_CHANGED);
        }
    }

    /** Theme-aware RadioButton mark; no tinted platform widget appears. */
    private final class RadioMark extends Drawable {
        final boolean checked;
        final Paint paint = new Paint(Paint.ANTI_ALIAS_FLAG);
        RadioMark(boolean checked) { this.checked = checked; }
        @Override public void draw(Canvas canvas) {
            Rect bounds = getBounds();
            float cx = bounds.exactCenterX(), cy = bounds.exactCenterY();
            paint.setStyle(Paint.Style.STROKE); paint.setStrokeWidth(dp(1));
            paint.setColor(color(checked ? 0xff8ad8c5 : 0xff9eafa9));
            // The ring's radius is reduced by 1 dp so the 1 dp stroke, centred on the path, stays
            // inside the bounds; 34 px bounds at density 2 give a radius of 15 px.
            canvas.drawCircle(cx, cy, Math.min(bounds.width(), bounds.height()) / 2f - dp(1), paint);
            if (checked) {
                paint.setStyle(Paint.Style.FILL);
                canvas.drawCircle(cx, cy, dp(4), paint);
            }
        }
        @Override public void setAlpha(int alpha) { paint.setAlpha(alpha); }
        @Override public void setColorFilter(ColorFilter filter) { paint.setColorFilter(filter); }
        @Override public int getOpacity() { return PixelFormat.TRANSLUCENT; }
        @Override public int getIntrinsicWidth() { return dp(17); }
        @Override public int getIntrinsicHeight() { return dp(17); }
    }

    /**
     * Builds the full-screen plans sheet: a close icon floating over a scrolling column with the
     * heading, optional recovery and trial cards, the plan cards or a loading or failure message,
     * and payment history for owners.
     */
    private View plans() {
        FrameLayout overlay = new FrameLayout(getContext());
        overlay.setBackgroundColor(color(SHEET));
        LinearLayout body = column(); body.setPadding(dp(20), dp(58), dp(20), dp(35));
        ScrollView scroll = scroll(body); overlay.addView(scroll, new FrameLayout.LayoutParams(-1, -1));

        // Closing the plans also clears any pending review so neither overlay survives the
        // rebuild.
        TextView close = icon("\u00d7", "Close plans", () -> { state.plans = false; state.review = ""; rebuild(); });
        // The icon gets an opaque sheet-colored background so scrolled content does not show
        // through it.
        close.setBackgroundColor(color(SHEET));
        FrameLayout.LayoutParams closeParams = new FrameLayout.LayoutParams(dp(38), dp(38));
        closeParams.leftMargin = dp(20); closeParams.topMargin = dp(20); overlay.addView(close, closeParams);

        LinearLayout head = column(); head.setPadding(0, dp(4), 0, dp(24));
        eyebrow(head, "MADE FOR YOUR BUSINESS", 9).setGravity(Gravity.CENTER); gap(head, 12);
        TextView title = add(head, "Get more with STROL", 24, color(TEXT), true);
        title.setLetterSpacing(-.035f);
        title.setGravity(Gravity.CENTER); gap(head, 8);
        add(head, "Choose the plan right for you", 14, color(0xffbec7c3), false).setGravity(Gravity.CENTER);
        body.addView(head);
        if (model.recovery) {
            LinearLayout card = column();
            card.setPadding(dp(20), dp(16), dp(20), dp(16));
            card.setBackground(shape(color(CARD), PLAN_RADIUS, color(0xff303635)));
            add(card, "A payment request needs attention", 14, color(TEXT), true); gap(card, 12);
            card.addView(button("Resume payment request", color(0xffe2f6ed), 44, actions::recovery));
            body.addView(card); gap(body, PLAN_GAP);
        }
        if (model.trialEligible) {
            LinearLayout card = column();
            card.setPadding(dp(20), dp(16), dp(20), dp(16));
            card.setBackground(shape(color(CARD), PLAN_RADIUS, color(0xff303635)));
            add(card, "Standard trial", 19, color(TEXT), true); gap(card, 12);
            card.addView(button("Review trial", color(0xffe2f6ed), 44, actions::trial));
            body.addView(card); gap(body, PLAN_GAP);
        }
        // With no plans, the loading flag picks the message; Try again appears only once loading
        // has finished.
        if (model.plans.isEmpty()) {
            add(body, model.loading ? "Checking available plans\u2026" : "Plans could not be verified.", 14, color(0xffc4cdca), false);
            if (!model.loading) { gap(body, 15); body.addView(button("Try again", color(0xffe2f6ed), 44, actions::retry)); }
        } else {
            for (SubscriptionPresentation.Plan value : model.plans) { body.addView(plan(value), new LinearLayout.LayoutParams(-1, -2)); gap(body, PLAN_GAP); }
        }
        if (model.owner) { body.addView(button("Payment history", color(0xffe2f6ed), 44, actions::history)); gap(body, 18); }
        TextView note = add(body, "Staff limits exclude the owner.", 11, color(0xff8e9c96), false); note.setGravity(Gravity.CENTER);
        note.setPadding(0, dp(3), 0, dp(20));
        // The scroll offset is kept in state so a rebuild can restore it; the close icon rises by
        // up to 20 dp, its top margin, and at density 2 a 12 px scroll moves it 12 px while
        // anything from 40 px on pins it at the top edge.
        scroll.setOnScrollChangeListener((view, x, y, oldX, oldY) -> {
            state.scroll = y; close.setTranslationY(-Math.min(dp(20), y));
        });
        // Posted because scrollTo on a view that has not been laid out clamps to zero content
        // height; after layout the saved offset can take effect.
        scroll.post(() -> scroll.scrollTo(0, state.scroll));
        return overlay;
    }

    /**
     * Recreates the whole tree from state: the countdown is stopped and its label reference
     * dropped first, because the old label is about to be discarded, and the tick resumes only if
     * current() made a new label.
     */
    private void rebuild() {
        removeCallbacks(trialTick); trialRemaining = null;
        removeAllViews(); addView(current(), new FrameLayout.LayoutParams(-1, -1));
        // Overlay order matters: plans go above the base page and review above plans; neither is
        // shown in early-access mode even if the state flags are set.
        if (state.plans && !WebsiteEarlyAccess.enabled()) {
            addView(plans(), new FrameLayout.LayoutParams(-1, -1));
        }
        if (!state.review.isEmpty() && !WebsiteEarlyAccess.enabled()) {
            addView(review(), new FrameLayout.LayoutParams(-1, -1));
        }
        updateTrialRemaining();
    }

    /**
     * Builds the review sheet for the plan id in state.review, pinned to the bottom over a dimmed,
     * click-absorbing backdrop.
     */
    private View review() {
        SubscriptionPresentation.Plan plan = model.plan(state.review);
        // An unknown or non-purchasable id clears the review target and yields an empty Space, so
        // nothing is drawn and hasOverlay() reports no review afterwards.
        if (plan == null || !plan.purchasable) { state.review = ""; return new Space(getContext()); }
        FrameLayout overlay = new FrameLayout(getContext());
        // Being clickable keeps taps on the dim area from reaching the plans sheet beneath.
        overlay.setBackgroundColor(0x99000000); overlay.setClickable(true);
        LinearLayout sheet = column(); sheet.setPadding(dp(23), dp(25), dp(23), dp(28));
        sheet.setBackground(shape(color(0xff202a27), 24, color(0xff41554d)));
        FrameLayout.LayoutParams sheetParams = new FrameLayout.LayoutParams(-1, -2, Gravity.BOTTOM);
        overlay.addView(sheet, sheetParams);
        TextView close = icon("\u00d7", "Close review", () -> { state.review = ""; rebuild(); });
        FrameLayout.LayoutParams closeParams = new FrameLayout.LayoutParams(dp(38), dp(38), Gravity.TOP | Gravity.RIGHT);
        closeParams.rightMargin = dp(16); closeParams.topMargin = dp(15);

        FrameLayout wrap = new FrameLayout(getContext());
        eyebrow(sheet, "YOUR SELECTION", 10); gap(sheet, 14);
        TextView reviewTitle = add(sheet, "Review your selection", 22, color(TEXT), true);
        reviewTitle.setPadding(0, 0, dp(35), 0);
        reviewTitle.setLetterSpacing(-.03f);
        gap(sheet, 18);
        LinearLayout summary = row(); summary.setPadding(dp(16), dp(16), dp(16), dp(16));
        summary.setBackground(shape(color(0xff2c3b35), 12, 0));
        // The period shown and later quoted comes from state at build time; the picker cannot
        // change while this sheet covers it.
        String period = state.period(plan.id);
        summary.addView(label(plan.title + " \u00b7 " + ("annual".equals(period) ? "Annual" : "Monthly"), 14, color(TEXT), false),
            new LinearLayout.LayoutParams(0, -2, 1));
        summary.addView(label(("annual".equals(period) ? plan.annual : plan.monthly)
            + ("annual".equals(period) ? " / year" : " / month"), 14, color(TEXT), true));
        sheet.addView(summary); gap(sheet, 16);
        add(sheet, "The exact amount and any remaining-time upgrade appear on the payment page. " +
            "No automatic charge.", 13, color(0xffbacbc3), false); gap(sheet, 16);
        // The review closes and rebuilds before the host is asked for a quote, using the captured
        // plan id and period.
        sheet.addView(button("Continue to payment", color(0xffe2f6ed), 44, () -> {
            state.review = ""; rebuild(); actions.quote(plan.id, period); }));
        // The sheet is moved into a wrapper so the close icon can sit at its top right corner; the
        // wrapper reuses the bottom-gravity params the sheet had.
        overlay.removeView(sheet); wrap.addView(sheet, new FrameLayout.LayoutParams(-1, -2));
        wrap.addView(close, closeParams); overlay.addView(wrap, sheetParams);
        return overlay;
    }

    /**
     * Refreshes the countdown text and schedules the next tick; it does nothing when detached,
     * hidden, without a label, or without a trial end.
     */
    private void updateTrialRemaining() {
        removeCallbacks(trialTick);
        if (!isAttachedToWindow() || getWindowVisibility() != View.VISIBLE
            || trialRemaining == null || model.trialEnd <= 0) {
            return;
        }
        long now = System.currentTimeMillis() / 1000; long remaining = model.trialEnd - now;
        trialRemaining.setText(SubscriptionPresentation.trialRemaining(model.trialEnd, now));
        if (remaining > 0) {
            long hours = remaining / 3600;
            // Ticks land just past each hour boundary while an hour or more remains; with 7265 s
            // left, hours = 2 and the delay is 65 + 1 = 66 s, leaving 7199 s. Under an hour, it
            // waits the full remainder; 1800 s left gives one tick at the trial end.
            long delay = hours >= 1 ? remaining % 3600 + 1 : remaining;
            postDelayed(trialTick, delay * 1000);
        }
    }

    /**
     * Back first closes the review, then the plans sheet, rebuilding after either; it returns
     * false only when no overlay was open, so the host handles navigation itself.
     */
    public boolean handleBack() {
        if (!state.review.isEmpty()) state.review = "";
        else if (state.plans) state.plans = false;
        else return false; rebuild(); return true;
    }

    /**
     * True while either overlay flag is set, including in early-access mode where rebuild() does
     * not draw them.
     */
    public boolean hasOverlay() { return state.plans || !state.review.isEmpty(); }

    @Override protected void onAttachedToWindow() {
        super.onAttachedToWindow(); updateTrialRemaining();
    }

    /**
     * Cancels pending ticks before detaching so no tick runs against a detached view.
     */
    @Override protected void onDetachedFromWindow() {
        removeCallbacks(trialTick); super.onDetachedFromWindow();
    }

    /**
     * Ticking pauses while the window is hidden and resumes with a fresh reading when it becomes
     * visible again.
     */
    @Override protected void onWindowVisibilityChanged(int visibility) {
        super.onWindowVisibilityChanged(visibility);
        if (visibility == VISIBLE) updateTrialRemaining(); else removeCallbacks(trialTick);
    }
}
