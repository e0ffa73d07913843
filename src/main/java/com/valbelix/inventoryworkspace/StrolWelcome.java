/*
 * Builds a welcome or unlock screen as a FrameLayout with two children: an Art view that paints a
 * 390-unit-wide animated artboard, and a vertical column of controls on top of it. A StrolTimeline
 * clock drives everything. running(true) posts the tick runnable, which advances the clock, calls
 * updateFrame to fade in and enable the controls and invalidate the artwork, and runs the settled
 * listener once. onMeasure works out a scale and a horizontal offset for the artboard, and a
 * StrolLayout then gives the view its height and the top edge that onLayout uses for the controls.
 * Locked mode shows a fingerprint button and the settings link, while welcome mode shows a Google
 * button, legal links and help. Bitmaps are decoded at half resolution into a static cache that
 * all instances share.
 */
package com.valbelix.inventoryworkspace;

import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.BlurMaskFilter;
import android.graphics.Canvas;
import android.graphics.ColorFilter;
import android.graphics.Paint;
import android.graphics.Path;
import android.graphics.PixelFormat;
import android.graphics.PorterDuff;
import android.graphics.PorterDuffXfermode;
import android.graphics.RadialGradient;
import android.graphics.Rect;
import android.graphics.RectF;
import android.graphics.Shader;
import android.graphics.Typeface;
import android.graphics.drawable.BitmapDrawable;
import android.graphics.drawable.Drawable;
import android.graphics.drawable.GradientDrawable;
import android.os.SystemClock;
import android.provider.Settings;
import android.text.SpannableString;
import android.text.Spanned;
import android.text.style.DynamicDrawableSpan;
import android.text.style.ImageSpan;
import android.view.Gravity;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.FrameLayout;
import android.widget.LinearLayout;
import android.widget.TextView;

import java.io.IOException;
import java.io.InputStream;
import java.util.HashMap;
import java.util.Map;

/**
 * Welcome and unlock screen with the animated STROL artwork and the sign-in controls.
 */
public final class StrolWelcome extends FrameLayout {
    /**
     * Artboard width in design units; onMeasure maps it onto the view width, and every Art
     * coordinate is in this space.
     */
    private static final float CANVAS_WIDTH = 390f;
    private static final float ARTBOARD_HEIGHT = 765f;
    private static final float CONTROLS_WIDTH = 336f;
    /**
     * Decoded bitmaps keyed by asset file name and shared by all instances; only asset() reads or
     * fills it, under that method's class lock.
     */
    private static final Map<String, Bitmap> ASSETS = new HashMap<>();

    private final Runnable settled;
    private final StrolTimeline clock;
    /**
     * True only when the system animator duration scale is exactly 0; it disables the repeating
     * tick and finishes the clock at once.
     */
    private final boolean reduced;
    private final Art art;
    private final LinearLayout controls;
    private final Button action;
    private final TextView notice;
    private final Button settings;
    /**
     * Created only in welcome mode, so it stays null when locked; updateFrame checks for that.
     */
    private LinearLayout legalGroup;
    private final Button terms, privacy;
    private final boolean locked;
    private final Typeface normalFont;
    private final Typeface boldFont;
    /**
     * Last value passed to running(); the tick and window-visibility handling do nothing further
     * while it is false.
     */
    private boolean visible;
    /**
     * Assigned in onMeasure; onLayout reads actionTop from it, so layout depends on a prior
     * measure pass.
     */
    private StrolLayout geometry;
    private float scale = 1f;
    /**
     * Horizontal inset, in pixels, that centres the scaled artboard inside the view width.
     */
    private float offset;
    /**
     * Last disableActions flag from notice(); updateFrame keeps the action disabled while it is
     * set, even after the reveal has finished.
     */
    private boolean busy;
    /**
     * Guards the settled listener so that it runs at most once for each instance.
     */
    private boolean notified;

    public StrolWelcome(
        Context context,
        boolean drawLock,
        long startAt,
        Runnable settledListener,
        Runnable onAction,
        Runnable onSettings,
        Runnable openLegal
    ) {
        // A single legal runnable serves the terms, privacy and help buttons alike.
        this(context, drawLock, startAt, settledListener, onAction, onSettings,
            openLegal, openLegal, openLegal);
    }

    public StrolWelcome(
        Context context,
        boolean drawLock,
        long startAt,
        Runnable settledListener,
        Runnable onAction,
        Runnable onSettings,
        Runnable openTerms,
        Runnable openPrivacy,
        Runnable openHelp
    ) {
        super(context);
        // The fonts must be loaded before any control is built, because control() applies boldFont
        // to each button it creates.
        normalFont = Typeface.createFromAsset(context.getAssets(), "fonts/LiberationSans-Regular.ttf");
        boldFont = Typeface.createFromAsset(context.getAssets(), "fonts/LiberationSans-Bold.ttf");
        locked = drawLock;
        settled = settledListener;
        clock = new StrolTimeline(startAt);
        // If the setting is missing, it is read as 1f, which counts as normal animation.
        reduced = Settings.Global.getFloat(
            context.getContentResolver(),
            Settings.Global.ANIMATOR_DURATION_SCALE,
            1f
        ) == 0f;
        // With animations off, the clock is finished up front instead of being advanced by the
        // tick loop, which does not repost in this mode.
        if (reduced) clock.finish();
        setBackgroundColor(0xFF191C1E);

        art = new Art(context);
        addView(art, new LayoutParams(LayoutParams.MATCH_PARENT, LayoutParams.MATCH_PARENT));

        controls = new LinearLayout(context);
        controls.setOrientation(LinearLayout.VERTICAL);
        controls.setGravity(Gravity.CENTER_HORIZONTAL);
        action = control(locked ? "Unlock STROL" : "Continue with Google", onAction);
        action.setContentDescription(locked
            ? "Unlock STROL. Tap to unlock using fingerprint or phone screen lock"
            : "Continue with Google");
        action.setTextColor(locked ? 0xFF91E9FA : 0xFF202628);
        if (locked) action.setBackground(null);
        else action.setBackground(shape(0xFFF4F6F6, 13, 0xFFF4F6F6));
        // The locked button carries no visible text, only the Fingerprint drawable set as its top
        // compound drawable; the content description above still gives screen readers the label.
        if (locked) {
            action.setText("");
            action.setCompoundDrawables(null, new Fingerprint(), null, null);
            action.setCompoundDrawablePadding(0);
        }
        // Locked mode makes the action a 72 dp square icon button; welcome mode makes it full
        // width and 53 dp tall.
        LinearLayout.LayoutParams actionParams = new LinearLayout.LayoutParams(
            locked ? dp(72f) : LinearLayout.LayoutParams.MATCH_PARENT,
            dp(locked ? 72f : 53f)
        );
        controls.addView(action, actionParams);
        TextView helperText = new TextView(context);
        helperText.setText(locked ? "Tap to unlock" : "Your workspace starts with you.");
        helperText.setGravity(Gravity.CENTER);
        helperText.setTextSize(locked ? 13f : 10f);
        helperText.setTextColor(locked ? 0xFFC5E5EC : 0xFF6F8086);
        helperText.setPadding(0, dp(12f), 0, dp(locked ? 8f : 0f));
        controls.addView(helperText);
        if (locked) {
            TextView lockPrompt = new TextView(context);
            lockPrompt.setText("Use your phone’s fingerprint or screen lock.\nPIN or password is available as a fallback.");
            lockPrompt.setGravity(Gravity.CENTER);
            lockPrompt.setTextSize(10f);
            lockPrompt.setTextColor(0xFF7F979F);
            lockPrompt.setLineSpacing(dp(3f), 1f);
            controls.addView(lockPrompt);
        }
        notice = new TextView(context);
        notice.setTextColor(0xFFA5C3CC);
        notice.setGravity(Gravity.CENTER);
        notice.setTextSize(12f);
        // A polite live region, so that screen readers announce text set later through notice().
        notice.setAccessibilityLiveRegion(View.ACCESSIBILITY_LIVE_REGION_POLITE);
        notice.setPadding(dp(5f), dp(8f), dp(5f), 0);
        controls.addView(notice);
        settings = control("Device screen-lock settings", onSettings);
        settings.setTextSize(12f);
        settings.setTextColor(0xFF91D0DD);
        settings.setBackgroundColor(0);
        controls.addView(settings, new LinearLayout.LayoutParams(LinearLayout.LayoutParams.MATCH_PARENT, dp(48f)));
        // Stays hidden until notice() is called in locked mode.
        settings.setVisibility(GONE);
        // Because terms and privacy are final, each branch must assign them, so the locked branch
        // sets both to null.
        if (!locked) {
            legalGroup = new LinearLayout(context);
            legalGroup.setOrientation(LinearLayout.VERTICAL);
            legalGroup.setPadding(0, dp(28f), 0, 0);
            LinearLayout legalRow = new LinearLayout(context);
            legalRow.setGravity(Gravity.CENTER);
            terms = control("Terms of Service", openTerms);
            privacy = control("Privacy Policy", openPrivacy);
            for (Button legalButton : new Button[] { terms, privacy }) {
                legalButton.setTextSize(9f);
                legalButton.setTextColor(0xFF8D9BA0);
                legalButton.setPaintFlags(legalButton.getPaintFlags() | Paint.UNDERLINE_TEXT_FLAG);
                legalButton.setBackgroundColor(0);
                // setMinWidth on TextView and setMinimumWidth on View are separate floors; both
                // must be zeroed for the links to wrap their text tightly.
                legalButton.setMinWidth(0);
                legalButton.setMinimumWidth(0);
                legalButton.setPadding(dp(3f), 0, dp(3f), 0);
            }
            legalRow.addView(terms, new LinearLayout.LayoutParams(
                ViewGroup.LayoutParams.WRAP_CONTENT,
                dp(48f)
            ));
            TextView legalAnd = new TextView(context);
            legalAnd.setText("and");
            legalAnd.setTextSize(9f);
            legalAnd.setTextColor(0xFF64747A);
            legalAnd.setGravity(Gravity.CENTER);
            legalAnd.setPadding(dp(2f), 0, dp(2f), 0);
            legalRow.addView(legalAnd, new LinearLayout.LayoutParams(
                ViewGroup.LayoutParams.WRAP_CONTENT,
                dp(48f)
            ));
            legalRow.addView(privacy, new LinearLayout.LayoutParams(
                ViewGroup.LayoutParams.WRAP_CONTENT,
                dp(48f)
            ));
            legalGroup.addView(legalRow);
            Button helpButton = control("Help & account data requests", openHelp);
            helpButton.setTextSize(10f);
            helpButton.setTextColor(0xFF8D9BA0);
            helpButton.setBackgroundColor(0);
            legalGroup.addView(helpButton, new LinearLayout.LayoutParams(LinearLayout.LayoutParams.MATCH_PARENT, dp(48f)));
            controls.addView(legalGroup);
        } else {
            terms = null;
            privacy = null;
        }
        // Added after the art view, so the controls draw above the artwork.
        addView(controls, new LayoutParams(LayoutParams.MATCH_PARENT, LayoutParams.WRAP_CONTENT));
        // fonts() sets normalFont on every TextView beneath the controls, buttons included, which
        // overrides control()'s bold; only the action is switched back to bold on the next line.
        fonts(controls);
        action.setTypeface(boldFont);
        // Replaces the plain label set by control() with the spanned label that carries the Google
        // mark.
        if (!locked) googleLabel(false);
        // Lets child views draw outside the bounds of this layout.
        setClipChildren(false);
        // Applies the current clock state once, so alpha, visibility and enabled state are correct
        // before the first tick.
        updateFrame();
    }

    /**
     * Each run samples uptime into the clock and repaints. It reposts about every 16 ms (roughly
     * 62 frames a second) only while visible and not reduced, so in reduced mode each
     * running(true) yields one frame.
     */
    private final Runnable tick = new Runnable() {
        @Override public void run() {
            // Stops the loop when paused or when the window is hidden; onWindowVisibilityChanged
            // posts it again later.
            if (!visible || getWindowVisibility() != View.VISIBLE) return;
            clock.frame(SystemClock.uptimeMillis());
            updateFrame();
            if (!notified && clock.settled()) {
                notified = true;
                settled.run();
            }
            if (visible && !reduced) postDelayed(this, 16);
        }
    };

    /**
     * Returns a cached bitmap or decodes it from the strol/ asset folder. Being static
     * synchronized, concurrent first loads decode only once.
     */
    private static synchronized Bitmap asset(Context context, String name) {
        Bitmap cached = ASSETS.get(name);
        if (cached != null) return cached;
        try (InputStream input = context.getAssets().open("strol/" + name)) {
            BitmapFactory.Options options = new BitmapFactory.Options();
            // Sample size 2 halves both dimensions, so a 1536-pixel-wide file decodes to 768
            // pixels; callers still draw into full-size rectangles, so on-screen layout is
            // unchanged.
            options.inSampleSize = 2;
            options.inPreferredConfig = Bitmap.Config.ARGB_8888;
            cached = BitmapFactory.decodeStream(input, null, options);
            // A null decode is treated like a missing file, and both end up as an
            // IllegalStateException, so a missing artwork asset fails construction of the view.
            if (cached == null) throw new IOException(name);
            ASSETS.put(name, cached);
            return cached;
        } catch (IOException error) {
            throw new IllegalStateException("Bundled STROL artwork unavailable", error);
        }
    }

    /**
     * Paints the artboard in design units after applying the outer offset and scale. The emblem,
     * cube, eye and electricity coordinates are in the bitmap spaces set up by the transforms in
     * onDraw.
     */
    private final class Art extends View {
        private final Paint paint = new Paint(Paint.ANTI_ALIAS_FLAG | Paint.FILTER_BITMAP_FLAG);
        private final RectF rectangle = new RectF();
        /**
         * Eye region in the 1024×1536 body bitmap space; it bounds both blink layers so that
         * offscreen compositing stays small.
         */
        private final RectF eyesBounds = new RectF(260f, 370f, 670f, 600f);
        private final Path emblem = new Path();
        private final Path cube = new Path();
        private final Path arc = new Path();
        /**
         * Scratch polyline of seven points (start, five jittered midpoints, end), reused for each
         * arc and then read again to place the travelling dot.
         */
        private final float[][] points = new float[7][2];
        /**
         * End points of the three arcs, in body bitmap space; every arc starts at (850, 670).
         */
        private final float[][] targets = {
            {761f, 604f},
            {944f, 591f},
            {929f, 735f}
        };
        private final RadialGradient background;
        private final RadialGradient halo;
        private final String[] nameLetters = { "S", "T", "R", "O", "L" };
        private final BlurMaskFilter feather = new BlurMaskFilter(
            3f,
            BlurMaskFilter.Blur.NORMAL
        );
        /**
         * DST_IN keeps the layer beneath only where the source being composited is opaque, which
         * turns the ovals into a mask.
         */
        private final PorterDuffXfermode maskMode =
            new PorterDuffXfermode(PorterDuff.Mode.DST_IN);
        private final Bitmap brand, word, body, core, blink;

        Art(Context context) {
            super(context);
            setImportantForAccessibility(View.IMPORTANT_FOR_ACCESSIBILITY_YES);
            setContentDescription(
                "STROL by Kestrelworks. A little order. A lot more possibility. Your store. " +
                "Under control. A clear view of your inventory. More room for what comes next."
            );
            brand = asset(context, "valbelix_brand.png");
            word = asset(context, "valbelix_wordmark.png");
            body = asset(context, "valbelix-coherent-left-palm-v4.png");
            core = asset(context, "valbelix-power-core-v5.png");
            blink = asset(context, "valbelix-coherent-blink-v4.png");
            background = new RadialGradient(
                CANVAS_WIDTH / 2f,
                200f,
                CANVAS_WIDTH,
                new int[] { 0xFF1E2D32, 0xFF1A2023, 0xFF191C1E },
                new float[] { 0f, .50f, 1f },
                Shader.TileMode.CLAMP
            );
            halo = new RadialGradient(
                CANVAS_WIDTH / 2f,
                217f,
                120f,
                new int[] { 0x1456D5E6, 0x0742BDD1, 0x00000000 },
                null,
                Shader.TileMode.CLAMP
            );

            // Emblem outline in brand bitmap space: a 780×680 block from x 400 to 1180, with a tab
            // from x 600 to 900 that extends down to y 730; onDraw clips the brand image to it.
            emblem.moveTo(400f, 0f);
            emblem.lineTo(1180f, 0f);
            emblem.lineTo(1180f, 680f);
            emblem.lineTo(900f, 680f);
            emblem.lineTo(900f, 730f);
            emblem.lineTo(600f, 730f);
            emblem.lineTo(600f, 680f);
            emblem.lineTo(400f, 680f);
            emblem.close();

            // Six-sided outline in body bitmap space; the power core image and the electricity are
            // clipped to it.
            cube.moveTo(748f, 580f);
            cube.lineTo(801f, 554f);
            cube.lineTo(962f, 564f);
            cube.lineTo(962f, 738f);
            cube.lineTo(918f, 772f);
            cube.lineTo(747f, 750f);
            cube.close();
        }

            /**
             * Clears the shader and restores full alpha so that leftovers from earlier paint use
             * do not tint the bitmap, then stretches the whole bitmap into the given rectangle.
             */
            private void image(Canvas canvas, Bitmap source, float x, float y, float width, float height) {
            paint.setShader(null);
            paint.setAlpha(255);
            rectangle.set(x, y, x + width, y + height);
            canvas.drawBitmap(source, null, rectangle, paint);
        }

            /**
             * Draws three jittered arcs with a dot travelling along each. Each midpoint lies on
             * the straight line to its target, offset by sine waves scaled by sin(amount·π); that
             * factor is 0 at both ends and 1 at step 3, so the jitter peaks at ±9 and ±8 units
             * mid-arc. The phase completes one cycle every 1500 ms.
             */
            private void electricity(Canvas canvas, long at) {
            double phase = (at / 1500.0) * Math.PI * 2.0;
            for (int i = 0; i < 3; i++) {
                points[0][0] = 850f;
                points[0][1] = 670f;
                points[6][0] = targets[i][0];
                points[6][1] = targets[i][1];
                arc.reset();
                arc.moveTo(points[0][0], points[0][1]);
                for (int step = 1; step < 6; step++) {
                    float amount = step / 6f;
                    float spreadX = (float) (Math.sin(phase + step * 2.3 + i * 2)
                        * 9.0 * Math.sin(amount * Math.PI));
                    float spreadY = (float) (Math.cos(phase * .999 + step * 1.8 + i)
                        * 8.0 * Math.sin(amount * Math.PI));
                    points[step][0] = points[0][0]
                        + (targets[i][0] - points[0][0]) * amount + spreadX;
                    points[step][1] = points[0][1]
                        + (targets[i][1] - points[0][1]) * amount + spreadY;
                    arc.lineTo(points[step][0], points[step][1]);
                }
                arc.lineTo(targets[i][0], targets[i][1]);

                // Each arc is stroked twice: a 13-unit translucent glow first, then a 4-unit
                // bright core over it.
                paint.setStyle(Paint.Style.STROKE);
                paint.setStrokeJoin(Paint.Join.ROUND);
                paint.setStrokeCap(Paint.Cap.ROUND);
                paint.setColor(0x6645DDFF);
                paint.setStrokeWidth(13f);
                canvas.drawPath(arc, paint);
                paint.setColor(0xFFE3FCFF);
                paint.setStrokeWidth(4f);
                canvas.drawPath(arc, paint);

                paint.setStyle(Paint.Style.FILL);
                // travel lies in [0, 6), so segment is 0–5 and segment + 1 stays within points.
                // The i/3 term staggers the three dots by a third of a cycle. For example, at 750
                // ms with i = 0, travel is 3.0, which places the dot exactly on points[3].
                float travel = (at / 1500f + i / 3f) % 1f * 6f;
                int segment = (int) travel;
                float fraction = travel - segment;
                paint.setColor(0xFFEFFFFF);
                float dotX = points[segment][0]
                    + (points[segment + 1][0] - points[segment][0]) * fraction;
                float dotY = points[segment][1]
                    + (points[segment + 1][1] - points[segment][1]) * fraction;
                canvas.drawCircle(dotX, dotY, i == 0 ? 5f : 4f, paint);
            }
        }

        /**
         * Draws centred text. Sizes 8 and 43 get manual letter spacing of +1.6 and −1.6 per gap;
         * every other size uses plain centred drawing. The sizes are compared with exact float
         * equality against the literals that the callers pass.
         */
        private void label(
            Canvas canvas,
            String text,
            float centerX,
            float baseline,
            float size,
            int color,
            boolean bold
        ) {
            paint.setShader(null);
            paint.setAlpha(255);
            paint.setColor(color);
            paint.setTypeface(bold ? boldFont : normalFont);
            paint.setTextSize(size);
            // Letter spacing for the small caption and the large headline sizes.
            float tracking = size == 8f
                ? 1.6f
                : (size == 43f ? -1.6f : 0f);
            if (tracking == 0f) {
                paint.setTextAlign(Paint.Align.CENTER);
                canvas.drawText(text, centerX, baseline, paint);
                return;
            }
            // The spaced width is the measured width plus (n − 1)·tracking. For "Your store." that
            // is 10 gaps at −1.6, or 16 units narrower, and half of the total is subtracted from
            // the centre to find the start x.
            float x = centerX - (paint.measureText(text) + (text.length() - 1) * tracking) / 2f;
            paint.setTextAlign(Paint.Align.LEFT);
            for (int i = 0; i < text.length(); i++) {
                canvas.drawText(text, i, i + 1, x, baseline, paint);
                x += paint.measureText(text, i, i + 1) + tracking;
            }
        }

        @Override protected void onDraw(Canvas canvas) {
            super.onDraw(canvas);
            long at = clock.elapsed();
            // The brand argument runs from 0 at 1000 ms to 1 at 2100 ms; the wordmark argument
            // runs from 0 at 1750 ms to 1 at 2200 ms.
            float brandAmount = StrolTimeline.smooth((at - 1000) / 1100.0);
            float wordAmount = StrolTimeline.smooth((at - 1750) / 450.0);
            // The outer save puts everything up to the matching final restore in artboard units.
            canvas.save();
            canvas.translate(offset, 0f);
            canvas.scale(scale, scale);

            paint.setShader(background);
            canvas.drawRect(0f, 0f, CANVAS_WIDTH, ARTBOARD_HEIGHT, paint);
            paint.setShader(null);

            // The brand emblem shrinks and moves up as the intro plays.
            canvas.save();
            // At brandAmount 0 the emblem box is x 120, y 85, 150×128; at 1 it becomes x 108, y
            // 17, 52×44.5.
            float x = 120f - brandAmount * 12f;
            float y = 85f - brandAmount * (128f - 60f);
            float brandWidth = 150f - brandAmount * (248f - 150f);
            float brandHeight = 128f - brandAmount * 83.5f;
            canvas.translate(x, y);
            // Maps an 860×735 window of the brand bitmap, beginning at bitmap x 360 after the
            // translate below, onto the brandWidth × brandHeight box.
            canvas.scale(brandWidth / 860f, brandHeight / 735f);
            canvas.translate(-360f, 0f);
            canvas.clipPath(emblem);
            image(canvas, brand, 0f, 0f, 1536f, 1024f);
            canvas.restore();

            paint.setTypeface(boldFont);
            paint.setTextAlign(Paint.Align.LEFT);
            paint.setTextSize(25f);
            paint.setColor(0xFFF4F6F6);
            // The five letters fade in with wordAmount; each advances by its measured width plus 3
            // units from x 173.
            paint.setAlpha(Math.round(255f * wordAmount));
            float letterX = 173f;
            for (String letter : nameLetters) {
                canvas.drawText(letter, letterX, 43f, paint);
                letterX += paint.measureText(letter) + 3f;
            }
            paint.setTextSize(8f);
            paint.setColor(0xFF8DA3AA);
            // The "by:" caption argument runs from 0 at 1840 ms to 1 at 2100 ms.
            paint.setAlpha(Math.round(255f * StrolTimeline.smooth((at - 1840) / 260.0)));
            canvas.drawText("by:", 173f, 61f, paint);
            paint.setAlpha(255);
            // The wordmark image moves from x 112, y 220, 166×56 at brandAmount 0 to x 190, y 51,
            // about 43×14.3 at 1.
            image(canvas, word, 112f + 78f * brandAmount, 265f - 169f * brandAmount - 45f,
                166f - 123f * brandAmount, 56f - 125f / 3f * brandAmount);

            canvas.save();
            // Translate, scale, translate back: this scales the halo and figure about (195, 233),
            // from 0.86 to 1, while the group starts 180 units lower and rises into place.
            float haloScale = .86f + .14f * brandAmount;
            canvas.translate(195f, 233f + (1f - brandAmount) * 180f);
            canvas.scale(haloScale, haloScale);
            canvas.translate(-195f, -233f);
            paint.setShader(halo);
            canvas.drawCircle(195f, 217f, 120f, paint);
            paint.setShader(null);
            paint.setColor(0x44000000);
            rectangle.set(116f, 359f, 233f, 371f);
            canvas.drawOval(rectangle, paint);
            canvas.save();
            // Maps the 1024×1536 body bitmap to about 203×305 artboard units at (93.3, 81).
            canvas.translate(93.333f, 81f);
            canvas.scale(0.19856738f, 0.1985677f);
            // A vertical bob of ±12 bitmap units (about ±2.4 artboard units) with a period of
            // 2π·1600 ms, roughly 10 s.
            canvas.translate(0f, 12f * (float) Math.sin(at / 1600.0));
            image(canvas, body, 0f, 0f, 1024f, 1536f);
            canvas.save();
            canvas.clipPath(cube);
            image(canvas, core, 0f, 0f, 1024f, 1536f);
            electricity(canvas, at);
            canvas.restore();

            // The blink repeats every 6200 ms. The opening ramp's argument reaches 1 at 2910 ms,
            // and the closing ramp's argument starts at 3060 ms, so the eyes are open around that
            // span of each cycle.
            long point = at % 6200;
            float open = StrolTimeline.smooth((point - 2850) / 60.0)
                * (1f - StrolTimeline.smooth((point - 3060) / 60.0));
            if (open > 0f) {
                // Keep the open-eye frame isolated, then apply a soft catchlight mask.
                int openLayer = canvas.saveLayer(eyesBounds, null);
                paint.setAlpha(Math.round(open * 255f));
                rectangle.set(0f, 0f, 1024f, 1536f);
                canvas.drawBitmap(blink, null, rectangle, paint);
                paint.setAlpha(255);

                // Mask the open-eye frame to two feathered ovals within the eye bounds.
                paint.setXfermode(maskMode);
                // The layer keeps the DST_IN mode it was saved with, so restoring it cuts the
                // open-eye layer down to the two ovals. The shared paint is reset at once so that
                // the ovals themselves draw normally.
                int maskLayer = canvas.saveLayer(eyesBounds, paint);
                paint.setXfermode(null);
                paint.setColor(0xFFFFFFFF);
                paint.setMaskFilter(feather);
                rectangle.set(288f, 395f, 444f, 519f);
                canvas.drawOval(rectangle, paint);
                rectangle.set(498f, 456f, 638f, 576f);
                canvas.drawOval(rectangle, paint);
                paint.setMaskFilter(null);
                canvas.restoreToCount(maskLayer);
                paint.setXfermode(null);
                canvas.restoreToCount(openLayer);
            }
            // These two restores close the body save and then the halo group save; the outer
            // artboard save stays open for the copy below.
            canvas.restore();
            canvas.restore();

            float copyAmount = StrolTimeline.smooth((at - 1800) / 500.0);
            // Saves an alpha layer over the text band (y 380–610, artboard units), so each label
            // fades as a whole group. copyAmount's argument runs from 0 at 1800 ms to 1 at 2300
            // ms.
            int copyLayer = canvas.saveLayerAlpha(0f, 380f, CANVAS_WIDTH, 610f,
                Math.round(copyAmount * 255f));
            // The text starts 16 units low and slides up to its resting place as it fades in.
            float textOffset = (1f - copyAmount) * 16f;
            label(
                canvas,
                "A LITTLE ORDER. A LOT MORE POSSIBILITY.",
                CANVAS_WIDTH / 2f,
                398f + textOffset,
                8f,
                0xFF8BA2A8,
                true
            );
            label(canvas, "Your store.", CANVAS_WIDTH / 2f, 454f + textOffset, 43f, 0xFFF4F6F6, false);
            label(canvas, "Under control.", CANVAS_WIDTH / 2f, 499f + textOffset, 43f, 0xFFF4F6F6, false);
            label(
                canvas,
                "A clear view of your inventory.",
                CANVAS_WIDTH / 2f,
                538f + textOffset,
                13f,
                0xFF9CA9AD,
                false
            );
            label(
                canvas,
                "More room for what comes next.",
                CANVAS_WIDTH / 2f,
                560f + textOffset,
                13f,
                0xFF9CA9AD,
                false
            );
            canvas.restoreToCount(copyLayer);
            canvas.restore();
        }
    }

    public long elapsed() {
        return clock.elapsed();
    }

    /**
     * Stores the busy flag for later frames. The exact revocation-confirmed sign-out message is
     * shown as an empty notice, which hides it. Locked mode always hides the notice.
     */
    public void notice(String text, boolean disableActions) {
        busy = disableActions;
        boolean silentSignout = "Signed out; server session revocation confirmed.".equals(text);
        if (silentSignout) text = "";
        notice.setText(locked ? "" : (text == null ? "" : text));
        notice.setVisibility(locked || text == null || text.isEmpty() ? GONE : VISIBLE);
        // The action is enabled from 2400 ms, the point where updateFrame's reveal argument
        // reaches 1; updateFrame recomputes this on every tick.
        action.setEnabled(!disableActions && clock.elapsed() >= 2400);
        // The locked mode keeps the device screen-lock settings in reach; the welcome never
        // shows them.
        settings.setVisibility(locked ? VISIBLE : GONE);
    }

    /**
     * Has no effect in locked mode. While pending, the label is plain text without the Google
     * mark; passing false rebuilds the marked label.
     */
    public void pendingAuth(boolean pending) {
        if (locked) return;
        googleLabel(pending);
        action.setContentDescription(pending
            ? "Resume Google connection. Open browser, check the existing link, or explicitly start a new connection"
            : "Continue with Google");
    }

    /**
     * Removing the callback before posting keeps only one tick in the queue, so repeated calls do
     * not speed up the loop. The clock runs only when the screen is active and animations are on.
     */
    public void running(boolean active) {
        visible = active;
        clock.running(active && !reduced);
        removeCallbacks(tick);
        if (active) post(tick);
    }

    @Override
    protected void onDetachedFromWindow() {
        running(false);
        super.onDetachedFromWindow();
    }

    @Override
    protected void onWindowVisibilityChanged(int visibility) {
        super.onWindowVisibilityChanged(visibility);
        // Guards against this callback arriving before the constructor has assigned clock.
        if (clock == null) return;
        removeCallbacks(tick);
        clock.running(visible && visibility == View.VISIBLE && !reduced);
        // Resumes ticking only if running(true) was the last request and the window is now
        // visible.
        if (visible && visibility == View.VISIBLE) post(tick);
    }

    @Override protected void onMeasure(int widthSpec, int heightSpec) {
        int width = MeasureSpec.getSize(widthSpec);
        float density = getResources().getDisplayMetrics().density;
        // The artboard fills the width but never exceeds one unit per dp. For example, at 1080 px
        // width and density 2.75, 1080/390 ≈ 2.77, so scale is 2.75 and offset is 3.75 px.
        scale = Math.min(width / CANVAS_WIDTH, density);
        offset = (width - CANVAS_WIDTH * scale) / 2f;
        // The controls are given exactly 336 scaled units of width and unlimited height; their
        // measured height then feeds StrolLayout.
        int controlsWidth = Math.round(CONTROLS_WIDTH * scale);
        controls.measure(
            MeasureSpec.makeMeasureSpec(controlsWidth, MeasureSpec.EXACTLY),
            MeasureSpec.makeMeasureSpec(0, MeasureSpec.UNSPECIFIED)
        );
        // Only an exact parent height is passed on; any other mode passes 0.
        int parentHeight = MeasureSpec.getMode(heightSpec) == MeasureSpec.EXACTLY
            ? MeasureSpec.getSize(heightSpec)
            : 0;
        geometry = new StrolLayout(width, density, controls.getMeasuredHeight(), parentHeight);
        setMeasuredDimension(width, geometry.contentHeight);
        art.measure(
            MeasureSpec.makeMeasureSpec(width, MeasureSpec.EXACTLY),
            MeasureSpec.makeMeasureSpec(geometry.contentHeight, MeasureSpec.EXACTLY)
        );
    }

    @Override protected void onLayout(boolean changed, int left, int top, int right, int bottom) {
        art.layout(0, 0, right - left, bottom - top);
        // Center the controls horizontally, starting at the computed action top.
        int width = controls.getMeasuredWidth();
        int height = controls.getMeasuredHeight();
        // The same formula centres the controls and gives their right edge, with the top taken
        // from geometry.
        int x = (right - left - width) / 2;
        int y = geometry.actionTop;
        controls.layout(x, y, (right - left + width) / 2, y + height);
    }

    private void updateFrame() {
        // The reveal argument runs from 0 at 1900 ms to 1 at 2400 ms.
        float reveal = StrolTimeline.smooth((clock.elapsed() - 1900) / 500.0);
        controls.setAlpha(reveal);
        // INVISIBLE rather than GONE, so the controls keep their measured space while they are
        // hidden.
        controls.setVisibility(reveal == 0f ? INVISIBLE : VISIBLE);
        controls.setImportantForAccessibility(reveal < 1f
            ? View.IMPORTANT_FOR_ACCESSIBILITY_NO_HIDE_DESCENDANTS
            : View.IMPORTANT_FOR_ACCESSIBILITY_AUTO);
        // Runs on every frame, overriding the enabled state that notice() set; busy carries
        // notice()'s disable flag through.
        action.setEnabled(reveal >= 1f && !busy);
        // The legal links fade in slightly later; their alpha is relative to the controls' alpha.
        if (legalGroup != null) {
            float secondary = StrolTimeline.smooth((clock.elapsed() - 2000) / 500.0);
            // A child's alpha multiplies with its parent's, so dividing by reveal gives an
            // on-screen alpha of secondary. For example, with reveal 0.8 and secondary 0.6, the
            // group alpha is 0.75 and 0.8 × 0.75 = 0.6.
            legalGroup.setAlpha(reveal == 0f ? 0f : secondary / reveal);
            legalGroup.setImportantForAccessibility(secondary < 1f
                ? View.IMPORTANT_FOR_ACCESSIBILITY_NO_HIDE_DESCENDANTS
                : View.IMPORTANT_FOR_ACCESSIBILITY_AUTO);
        }
        // The artwork is exposed to accessibility only once the intro has settled.
        art.setImportantForAccessibility(clock.settled()
            ? View.IMPORTANT_FOR_ACCESSIBILITY_YES
            : View.IMPORTANT_FOR_ACCESSIBILITY_NO);
        art.invalidate();
    }

    /**
     * Every button built here has a 48 dp minimum height through both the TextView and View
     * minimums, and its click listener runs the given runnable.
     */
    private Button control(String text, Runnable onClick) {
        Button button = new Button(getContext());
        button.setText(text);
        button.setAllCaps(false);
        button.setTextSize(14f);
        button.setTypeface(boldFont);
        button.setMinHeight(dp(48f));
        button.setMinimumHeight(dp(48f));
        button.setPadding(dp(8f), 0, dp(8f), 0);
        // Remove the platform press-shadow animation.
        button.setStateListAnimator(null);
        button.setOnClickListener(view -> onClick.run());
        return button;
    }

    private void googleLabel(boolean resume) {
        if (resume) {
            action.setText("Resume Google connection");
            return;
        }
        // The first of the two leading spaces is replaced by the image span; the second leaves a
        // gap before the label.
        SpannableString decorated = new SpannableString("  Continue with Google");
        BitmapDrawable mark = new BitmapDrawable(getResources(),
            asset(getContext(), "google-g-official.png"));
        int markHeight = dp(20f);
        // The mark is drawn at a 200:204 width-to-height ratio.
        mark.setBounds(0, 0, Math.round(markHeight * 200f / 204f), markHeight);
        decorated.setSpan(new ImageSpan(mark, DynamicDrawableSpan.ALIGN_BASELINE), 0, 1,
            Spanned.SPAN_EXCLUSIVE_EXCLUSIVE);
        action.setText(decorated);
    }

    /**
     * Depth-first walk that sets normalFont on every TextView, which includes Buttons, in the
     * subtree.
     */
    private void fonts(View view) {
        if (view instanceof TextView) ((TextView) view).setTypeface(normalFont);
        if (view instanceof ViewGroup) {
            ViewGroup group = (ViewGroup) view;
            for (int i = 0; i < group.getChildCount(); i++) fonts(group.getChildAt(i));
        }
    }

    /**
     * Draws fingerprint ridges designed in a 64×64 box and scales them to the drawable bounds,
     * which the constructor sets to 43 dp square.
     */
    private final class Fingerprint extends Drawable {
        private final Paint fingerprintPaint = new Paint(Paint.ANTI_ALIAS_FLAG);

        Fingerprint() {
            // setCompoundDrawables uses the bounds that are already set, so the drawable sizes
            // itself here.
            setBounds(0, 0, dp(43f), dp(43f));
        }

        @Override public void draw(Canvas canvas) {
            Rect bounds = getBounds();
            canvas.save();
            canvas.translate(bounds.left, bounds.top);
            canvas.scale(bounds.width() / 64f, bounds.height() / 64f);
            fingerprintPaint.setStyle(Paint.Style.STROKE);
            fingerprintPaint.setStrokeWidth(2.3f);
            fingerprintPaint.setColor(0xFF91E9FA);
            fingerprintPaint.setStrokeCap(Paint.Cap.ROUND);
            // The path is rebuilt on every draw call and stroked as open ridge lines.
            Path marks = new Path();
            marks.moveTo(13, 29); marks.cubicTo(13, 2, 51, 2, 51, 29); marks.lineTo(51, 37);
            marks.moveTo(7, 25); marks.cubicTo(13, -3, 49, -3, 57, 23);
            marks.moveTo(19, 34); marks.lineTo(19, 30); marks.cubicTo(19, 11, 45, 11, 45, 30);
            marks.lineTo(45, 41); marks.cubicTo(45, 48, 43, 54, 40, 59);
            marks.moveTo(25, 58); marks.cubicTo(30, 50, 32, 43, 32, 29);
            marks.moveTo(18, 50); marks.cubicTo(22, 43, 25, 37, 25, 30);
            marks.cubicTo(25, 20, 39, 20, 39, 30); marks.lineTo(39, 41);
            marks.cubicTo(39, 47, 37, 53, 34, 59);
            marks.moveTo(12, 40); marks.cubicTo(12, 46, 10, 50, 8, 54);
            marks.moveTo(51, 46); marks.cubicTo(50, 51, 48, 55, 46, 59);
            canvas.drawPath(marks, fingerprintPaint);
            canvas.restore();
        }

        @Override public int getOpacity() {
            return PixelFormat.TRANSLUCENT;
        }

        @Override public void setAlpha(int alpha) {
            fingerprintPaint.setAlpha(alpha);
        }

        @Override public void setColorFilter(ColorFilter filter) {
            fingerprintPaint.setColorFilter(filter);
        }
    }

    /**
     * Converts dp to whole pixels using the current display density, rounding to the nearest
     * pixel.
     */
    private int dp(float value) {
        return Math.round(value * getResources().getDisplayMetrics().density);
    }

    /**
     * The corner radius is given in dp, and the outline is always 1 dp wide.
     */
    private GradientDrawable shape(int fill, int radius, int stroke) {
        GradientDrawable drawable = new GradientDrawable();
        drawable.setColor(fill);
        drawable.setCornerRadius(dp(radius));
        drawable.setStroke(dp(1f), stroke);
        return drawable;
    }
}
