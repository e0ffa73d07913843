/*
 * Runs a guided tour inside an Android window by moving the window's existing content views into a
 * new host, which dims everything except a highlighted anchor view and docks a coach panel with
 * text and two buttons below the content. show installs the host the first time, or again whenever
 * the window changes or the host has been detached, and then updates the text, button callbacks
 * and highlight. hide removes the host and puts the children back in their original order with
 * their original layout params, and it also restores the window size, soft input mode, window
 * callback and focus. A pre-draw listener recomputes the spotlight and the pointing finger before
 * each frame. Inset and global-layout callbacks recompute the safe bounds that drive the host's
 * measure and layout. While blockBack returns true, back presses are redirected to backInput
 * through a proxy window callback and, on API 33 and later, an overlay-priority back callback.
 */
package com.valbelix.inventoryworkspace;

import android.animation.ValueAnimator;
import android.app.Activity;
import android.content.Context;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Insets;
import android.graphics.Paint;
import android.graphics.Path;
import android.graphics.Rect;
import android.graphics.RectF;
import android.os.Build;
import android.text.TextUtils;
import android.util.DisplayMetrics;
import android.util.TypedValue;
import android.view.DisplayCutout;
import android.view.Gravity;
import android.view.KeyEvent;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.view.ViewTreeObserver;
import android.view.Window;
import android.view.WindowInsets;
import android.view.WindowManager;
import android.view.accessibility.AccessibilityManager;
import android.view.accessibility.AccessibilityNodeInfo;
import android.view.animation.DecelerateInterpolator;
import android.widget.AbsListView;
import android.widget.Button;
import android.widget.FrameLayout;
import android.widget.LinearLayout;
import android.widget.ScrollView;
import android.widget.TextView;
import android.window.OnBackInvokedCallback;
import android.window.OnBackInvokedDispatcher;

import java.lang.reflect.InvocationTargetException;
import java.lang.reflect.Proxy;
import java.util.ArrayList;
import java.util.List;
import java.util.function.BooleanSupplier;

public final class NativeTourOverlay {
    private final Activity activity;
    /**
     * Read on every back event, so whether back is blocked can change while the tour is showing.
     */
    private final BooleanSupplier blockBack;
    /**
     * Run in place of the normal back handling whenever blockBack returns true.
     */
    private final Runnable backInput;
    /**
     * Registered on the host's tree in install and removed in detach; it recomputes the safe
     * insets after each global layout.
     */
    private final ViewTreeObserver.OnGlobalLayoutListener safeTracker = this::updateSafeBounds;

    /**
     * Finger motion is turned off when touch exploration is on or the system has disabled
     * animators; updatePosition checks this again on every frame, so a settings change takes
     * effect while the tour is showing.
     */
    private boolean animationsEnabled() {
        AccessibilityManager accessibility = (AccessibilityManager) activity.getSystemService(Context.ACCESSIBILITY_SERVICE);
        if (accessibility != null && accessibility.isTouchExplorationEnabled()) {
            return false;
        }
        return ValueAnimator.areAnimatorsEnabled();
    }

    /**
     * Viewport from the previous updatePosition pass; it is emptied when the anchor changes so
     * that the first pass never counts as a viewport change.
     */
    private final Rect lastViewport = new Rect();
    /**
     * Original children of the content parent, kept in index order next to their layout params at
     * the same index, so detach can put each one back where it was.
     */
    private final List<View> originalChildren = new ArrayList<>();
    private final List<ViewGroup.LayoutParams> originalParams = new ArrayList<>();
    /**
     * Screen location of the layer or host, filled in just before use; viewport depends on the
     * value that updatePosition wrote here.
     */
    private final int[] decorLocation = new int[2];
    private final int[] rootLocation = new int[2];
    private final Rect visible = new Rect();
    private final Rect anchorRect = new Rect();
    private final RectF spot = new RectF();

    private Window window;
    private ViewGroup contentParent;
    private FrameLayout nativeContent;
    private FrameLayout contentSlot;
    private ScrollView instructionScroll;
    private View nativeFocus;
    private TourLayer layer;
    private LinearLayout coach;
    private LinearLayout textColumn;
    private LinearLayout actions;
    private TourHost host;
    private TextView chapterText;
    private TextView titleText;
    private TextView messageText;
    private TextView forwardButton;
    private TextView skipButton;
    private ValueAnimator hover;
    private ValueAnimator glide;
    private View anchor;
    private ViewTreeObserver safeObserver;
    /**
     * Window attributes captured in install and written back in detach.
     */
    private int originalWidth;
    private int originalHeight;
    private int originalSoftInput;
    /**
     * Pixel insets from each host edge, computed by updateSafeBounds and applied in TourHost's
     * measure and layout; detach resets them to zero.
     */
    private int safeLeft;
    private int safeTop;
    private int safeRight;
    private int safeBottom;
    /**
     * True once the finger has a position to draw; the first position is placed directly instead
     * of gliding there.
     */
    private boolean hasFinger;
    /**
     * Set when the overlay is reinstalled, so the next updatePosition can turn the saved screen
     * position into coordinates local to the new layer.
     */
    private boolean pendingFinger;
    private boolean scrollRequested;
    /**
     * True while views are being moved between parents, as reported by isReparenting.
     */
    private boolean reparenting;
    private boolean targetWasVisible;
    private boolean lightCoach;
    private float pendingScreenX;
    private float pendingScreenY;
    /**
     * Finger position in layer-local pixels, which is where onDraw translates the finger path.
     */
    private float fingerX;
    private float fingerY;
    private float targetX;
    private float targetY;
    private float hoverOffset;
    private int hostBackground;
    /**
     * The last insets given to the host's listener; updateSafeBounds prefers them over reading the
     * root insets.
     */
    private WindowInsets latestInsets;
    private Window.Callback originalCallback;
    private Window.Callback backCallback;
    private Runnable removeModernBack;

    public NativeTourOverlay(Activity activity, BooleanSupplier blockBack, Runnable backInput) {
        this.activity = activity;
        this.blockBack = blockBack;
        this.backInput = backInput;
    }

    public boolean isShowing() {
        // False after detach and also when something outside this class has removed the host from
        // the content parent.
        return host != null && host.getParent() == contentParent;
    }

    public boolean isReparenting() {
        return reparenting;
    }

    /**
     * A null window only hides the tour. The text, buttons and callbacks are replaced on every
     * call, and the call ends by placing the spotlight right away.
     */
    public void show(Window target, View nextAnchor, String chapter, String title, String message,
            String next, Runnable onNext, Runnable onSkip) {
        if (target == null) {
            hide();
            return;
        }
        // A full reinstall is needed when the window changes, when there is no host yet, or when
        // the host is no longer under the content parent.
        boolean teardownRequired = window != target
                || host == null
                || host.getParent() != contentParent;
        if (teardownRequired) {
            // The finger is carried across the reinstall in screen coordinates: a finger at x 200
            // in a layer that sits at screen x 40 is saved as 240, and if the new layer is at 0,
            // updatePosition places it at 240.
            float inheritedX = fingerX;
            float inheritedY = fingerY;
            boolean inheritedFingerVisible = hasFinger;
            if (layer != null) {
                layer.getLocationOnScreen(decorLocation);
                inheritedX += decorLocation[0];
                inheritedY += decorLocation[1];
            }
            detach();
            if (!install(target)) {
                return;
            }
            hasFinger = inheritedFingerVisible;
            pendingFinger = inheritedFingerVisible;
            pendingScreenX = inheritedX;
            pendingScreenY = inheritedY;
            // NaN targets make the closeness test in moveFinger fail, so the first position after
            // a reinstall is always applied.
            targetX = Float.NaN;
            targetY = Float.NaN;
            startHover();
        }

        // A new anchor clears the scroll and visibility history that updatePosition uses to decide
        // whether to scroll the anchor into view.
        if (anchor != nextAnchor) {
            anchor = nextAnchor;
            scrollRequested = false;
            lastViewport.setEmpty();
            targetWasVisible = false;
        }

        // The non-short-circuit | makes sure all three labels are updated even after one of them
        // reports a change.
        boolean changed = setText(chapterText, chapter)
                | setText(titleText, title)
                | setText(messageText, message);
        // With no next action the forward button is both hidden and disabled; the click lambdas
        // still check for null because they capture the runnables passed in.
        forwardButton.setVisibility(onNext == null ? View.GONE : View.VISIBLE);
        setText(forwardButton, next);
        forwardButton.setEnabled(onNext != null);
        forwardButton.setOnClickListener(view -> {
            if (onNext != null) {
                onNext.run();
            }
        });
        skipButton.setOnClickListener(view -> {
            if (onSkip != null) {
                onSkip.run();
            }
        });
        // New text starts reading from the top of the instruction scroll.
        if (changed) {
            instructionScroll.scrollTo(0, 0);
        }
        // A layout is needed because the coach's natural height, and so the split between content
        // and dock, depends on the text.
        if (teardownRequired || changed) {
            host.requestLayout();
        }
        updatePosition();
    }

    /**
     * Unlike detach, this also forgets the finger and the anchor, so the next show places the
     * finger directly instead of gliding it.
     */
    public void hide() {
        detach();
        hasFinger = false;
        pendingFinger = false;
        anchor = null;
    }

    public void close() {
        hide();
    }

    /**
     * Returns false, leaving every field unchanged, when the window has no ViewGroup with the
     * content id.
     */
    private boolean install(Window target) {
        View content = target.findViewById(android.R.id.content);
        if (!(content instanceof ViewGroup)) {
            return false;
        }
        window = target;
        contentParent = (ViewGroup) content;
        // Raised while the children move, so isReparenting reports true during the detach and
        // attach events those moves cause.
        reparenting = true;
        originalWidth = target.getAttributes().width;
        originalHeight = target.getAttributes().height;
        originalSoftInput = target.getAttributes().softInputMode;
        nativeFocus = target.getCurrentFocus();

        nativeContent = new FrameLayout(activity);
        // Children are collected before removeAllViews, because removing them while walking by
        // index would skip views.
        for (int i = 0; i < contentParent.getChildCount(); i++) {
            View child = contentParent.getChildAt(i);
            originalChildren.add(child);
            originalParams.add(child.getLayoutParams());
        }
        contentParent.removeAllViews();
        for (int i = 0; i < originalChildren.size(); i++) {
            nativeContent.addView(originalChildren.get(i), originalParams.get(i));
        }

        contentSlot = new FrameLayout(activity);
        // The activity window, or content that already holds a visible ScrollView or list, goes in
        // as it is; other content, such as a dialog, is wrapped in a fill-viewport ScrollView so
        // it can still scroll when the coach takes part of the height.
        if (target == activity.getWindow() || nativeScrollable(nativeContent)) {
            contentSlot.addView(nativeContent, new FrameLayout.LayoutParams(-1, -1));
        } else {
            ScrollView scroll = new ScrollView(activity);
            scroll.setFillViewport(true);
            scroll.setNestedScrollingEnabled(true);
            scroll.addView(nativeContent, new FrameLayout.LayoutParams(-1, -2));
            contentSlot.addView(scroll, new FrameLayout.LayoutParams(-1, -1));
        }
        if (target != activity.getWindow()) {
            // A dialog window is stretched to full height while the tour is showing.
            target.setLayout(originalWidth, -1);
        }
        // Only the adjust bits are replaced with ADJUST_RESIZE, so the other soft-input bits are
        // kept; detach restores the full original value.
        target.setSoftInputMode(
                (originalSoftInput & ~WindowManager.LayoutParams.SOFT_INPUT_MASK_ADJUST)
                        | WindowManager.LayoutParams.SOFT_INPUT_ADJUST_RESIZE);
        buildCoach();
        layer = new TourLayer();
        contentSlot.addView(layer, new FrameLayout.LayoutParams(-1, -1));
        host = new TourHost();
        host.addView(contentSlot, new ViewGroup.LayoutParams(-1, -1));
        host.addView(coach, new ViewGroup.LayoutParams(-1, -2));
        contentParent.addView(host, new ViewGroup.LayoutParams(-1, -1));
        // The pre-draw tracker runs updatePosition before every frame, so the spotlight follows
        // scrolling and layout changes of the anchor.
        layer.getViewTreeObserver().addOnPreDrawListener(tracker);
        safeObserver = host.getViewTreeObserver();
        safeObserver.addOnGlobalLayoutListener(safeTracker);
        // Moving the views can drop focus, so the view that had focus before is asked to take it
        // again.
        if (nativeFocus != null && nativeFocus.isAttachedToWindow()) {
            nativeFocus.requestFocus();
        }
        reparenting = false;
        installBack();
        // Current insets are read right away so safe bounds do not wait for dispatch;
        // updateSafeBounds still returns early until the host has a size.
        host.requestApplyInsets();
        WindowInsets current = host.getRootWindowInsets();
        if (current != null) {
            latestInsets = current;
            updateSafeBounds();
        }
        return true;
    }

    /**
     * Must run after window is set; it saves the current callback so removeBack can put it back.
     */
    private void installBack() {
        originalCallback = window.getCallback();
        Window.Callback previous = originalCallback;
        // Wraps the window callback so back key presses can be redirected while the tour blocks back.
        backCallback = (Window.Callback) Proxy.newProxyInstance(
                Window.Callback.class.getClassLoader(),
                new Class<?>[] { Window.Callback.class },
                (proxy, method, args) -> {
                    // Only back key events are intercepted, and only while blockBack is true. Both
                    // the down and the up event are consumed, and the up event alone runs the back
                    // action. Every other call is forwarded unchanged to the callback that was
                    // installed before.
                    if ("dispatchKeyEvent".equals(method.getName())
                            && args != null
                            && args[0] instanceof KeyEvent
                            && ((KeyEvent) args[0]).getKeyCode() == KeyEvent.KEYCODE_BACK
                            && blockBack.getAsBoolean()) {
                        // The down event is consumed as well, so the wrapped callback never sees a
                        // back press without its matching release.
                        if (((KeyEvent) args[0]).getAction() == KeyEvent.ACTION_UP) backInput.run();
                        return Boolean.TRUE;
                    }
                    try {
                        return method.invoke(previous, args);
                    } catch (InvocationTargetException error) {
                        // Unwrapping the reflection exception means callers of the proxy get the
                        // exception the wrapped callback itself threw.
                        throw error.getCause();
                    }
                });
        window.setCallback(backCallback);
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.TIRAMISU) {
            // When back arrives while blockBack is false, the overlay callback unregisters itself
            // and restores the window callback, so later back presses reach the app's normal
            // handling.
            removeModernBack = BackApi33.install(window, () -> {
                if (blockBack.getAsBoolean()) {
                    backInput.run();
                } else {
                    removeBack();
                }
            });
        }
    }

    /**
     * Can be called more than once; each part is skipped once it has been removed.
     */
    private void removeBack() {
        if (removeModernBack != null) {
            removeModernBack.run();
            removeModernBack = null;
        }
        // The original callback is restored only if the proxy is still the window's callback, so a
        // callback installed later by other code is not overwritten.
        if (window != null && backCallback != null && window.getCallback() == backCallback) {
            window.setCallback(originalCallback);
        }
        backCallback = null;
        originalCallback = null;
    }

    /**
     * Safe to call with nothing installed, since every step checks for null. Animators stop first
     * so their listeners cannot touch views that are being released.
     */
    private void detach() {
        if (glide != null) {
            glide.cancel();
            glide = null;
        }
        if (hover != null) {
            hover.cancel();
            hover = null;
        }
        // Raised before the back and listener teardown and lowered only after all the views are
        // back in place.
        reparenting = true;
        removeBack();
        if (safeObserver != null && safeObserver.isAlive()) {
            safeObserver.removeOnGlobalLayoutListener(safeTracker);
        }
        safeObserver = null;
        Window target = window;
        // Focus is saved only if it is inside the moved content, so focus on a coach button is
        // never restored into the app.
        View currentFocus = target == null ? null : target.getCurrentFocus();
        if (currentFocus != null && descendant(currentFocus, nativeContent)) {
            nativeFocus = currentFocus;
        }
        if (layer != null) {
            ViewTreeObserver observer = layer.getViewTreeObserver();
            if (observer.isAlive()) {
                observer.removeOnPreDrawListener(tracker);
            }
        }
        // The views are moved back only if the host is still attached where install put it.
        if (host != null && contentParent != null && host.getParent() == contentParent) {
            contentParent.removeView(host);
            for (int i = 0; i < originalChildren.size(); i++) {
                View child = originalChildren.get(i);
                nativeContent.removeView(child);
                // After the host is removed the parent is empty, so inserting at index i in
                // ascending order rebuilds the original order.
                contentParent.addView(child, i, originalParams.get(i));
            }
            if (nativeFocus != null && nativeFocus.isAttachedToWindow()) {
                nativeFocus.requestFocus();
            }
        }
        // The layout and soft-input mode are written back only while the window's decor is
        // attached.
        if (target != null && target.getDecorView().isAttachedToWindow()) {
            target.setLayout(originalWidth, originalHeight);
            target.setSoftInputMode(originalSoftInput);
        }
        originalChildren.clear();
        originalParams.clear();
        host = null;
        layer = null;
        window = null;
        // Asks for insets to be dispatched again, so the restored children receive the unconsumed
        // insets the host had been zeroing out.
        if (contentParent != null) {
            contentParent.requestApplyInsets();
        }
        contentParent = null;
        nativeContent = null;
        contentSlot = null;
        nativeFocus = null;
        hoverOffset = 0f;
        spot.setEmpty();
        reparenting = false;
        latestInsets = null;
        safeLeft = safeTop = safeRight = safeBottom = 0;
        lastViewport.setEmpty();
        targetWasVisible = false;
    }

    /**
     * Reads the theme background once per install; that colour fills the host and sets whether the
     * coach uses dark or light text.
     */
    private void buildCoach() {
        TypedValue background = new TypedValue();
        activity.getTheme().resolveAttribute(android.R.attr.colorBackground, background, true);
        hostBackground = background.data;
        // For example, a white background has luminance 1.0, which gives dark text with white
        // shadows; a dark theme gives light text with black shadows.
        lightCoach = Color.luminance(hostBackground) > 0.5d;
        coach = new LinearLayout(activity);
        coach.setOrientation(LinearLayout.VERTICAL);
        coach.setTag("strol-native-tour-overlay");
        coach.setBackgroundColor(Color.TRANSPARENT);
        coach.setPadding(dp(12), dp(6), dp(12), dp(6));

        instructionScroll = new ScrollView(activity);
        instructionScroll.setFillViewport(false);
        textColumn = new LinearLayout(activity);
        textColumn.setOrientation(LinearLayout.VERTICAL);
        chapterText = label(10, lightCoach ? 0xff73510f : 0xfff0ca7c, true);
        titleText = label(15, lightCoach ? 0xff14244b : 0xfffffaf0, true);
        messageText = label(13, lightCoach ? 0xff24334a : 0xffeee8dd, false);
        messageText.setAccessibilityLiveRegion(View.ACCESSIBILITY_LIVE_REGION_POLITE);
        textColumn.addView(chapterText);
        textColumn.addView(titleText);
        textColumn.addView(messageText);
        instructionScroll.addView(textColumn, new FrameLayout.LayoutParams(-1, -2));
        // A height of zero with weight 1 lets the instruction scroll take whatever height is left
        // above the actions when the coach is measured exactly.
        coach.addView(instructionScroll, new LinearLayout.LayoutParams(-1, 0, 1));

        actions = new LinearLayout(activity);
        actions.setGravity(Gravity.CENTER_VERTICAL);
        forwardButton = button("");
        skipButton = button("Skip tour");
        actions.addView(forwardButton);
        // The weighted spacer pushes the skip button to the far end of the row.
        actions.addView(new View(activity), new LinearLayout.LayoutParams(0, 1, 1));
        actions.addView(skipButton);
        coach.addView(actions, new LinearLayout.LayoutParams(-1, -2));
    }

    private TextView label(int size, int color, boolean bold) {
        TextView view = new TextView(activity);
        view.setTextSize(size);
        view.setTextColor(color);
        if (bold) {
            view.setTypeface(null, android.graphics.Typeface.BOLD);
        }
        view.setShadowLayer(dp(lightCoach ? 2 : 4), 0, dp(1),
                lightCoach ? Color.WHITE : Color.BLACK);
        return view;
    }

    private TextView button(String text) {
        TextView view = label(14, lightCoach ? 0xff73510f : 0xfff5d899, true);
        view.setText(text);
        view.setGravity(Gravity.CENTER);
        view.setMinHeight(dp(48));
        view.setMinWidth(dp(72));
        view.setPadding(dp(8), 0, dp(8), 0);
        view.setClickable(true);
        view.setFocusable(true);
        // These views are plain TextViews, so accessibility services are told they are buttons.
        view.setAccessibilityDelegate(new View.AccessibilityDelegate() {
            @Override
            public void onInitializeAccessibilityNodeInfo(View host, AccessibilityNodeInfo info) {
                super.onInitializeAccessibilityNodeInfo(host, info);
                info.setClassName(Button.class.getName());
            }
        });
        return view;
    }

    /**
     * Null becomes an empty string, and the return value reports whether the shown text actually
     * changed; setting null on an empty label returns false.
     */
    private static boolean setText(TextView view, String text) {
        String next = text == null ? "" : text;
        if (TextUtils.equals(view.getText(), next)) {
            return false;
        }
        view.setText(next);
        return true;
    }

    /**
     * Rounds the scaled value, so at density 2.75 dp(12) is 33 and dp(3) is round(8.25), which is
     * 8.
     */
    private int dp(float value) {
        return Math.round(value * activity.getResources().getDisplayMetrics().density);
    }

    /**
     * Children get system-bar, cutout and IME insets of zero, because the host already keeps its
     * children inside the safe bounds and the content must not add that padding a second time.
     */
    private WindowInsets childInsets(WindowInsets source) {
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.R) {
            Insets empty = Insets.NONE;
            return new WindowInsets.Builder(source)
                    .setInsets(WindowInsets.Type.systemBars()
                            | WindowInsets.Type.displayCutout()
                            | WindowInsets.Type.ime(), empty)
                    .setInsetsIgnoringVisibility(WindowInsets.Type.systemBars()
                            | WindowInsets.Type.displayCutout(), empty)
                    .setDisplayCutout(null)
                    .build();
        }
        // Before API 30 the same effect comes from zeroing the system window insets and consuming
        // the stable insets, plus the cutout from API 28 on.
        WindowInsets consumed = source
                .replaceSystemWindowInsets(0, 0, 0, 0)
                .consumeStableInsets();
        return Build.VERSION.SDK_INT >= Build.VERSION_CODES.P
                ? consumed.consumeDisplayCutout()
                : consumed;
    }

    /**
     * Returns without doing anything until the host has a size; onSizeChanged calls it again once
     * the host does.
     */
    private void updateSafeBounds() {
        if (host == null || host.getWidth() == 0 || host.getHeight() == 0) {
            return;
        }
        // System-bar and cutout insets are read ignoring visibility, so hiding the bars does not
        // move the content; the IME inset and its visibility are read separately.
        WindowInsets insets = latestInsets != null ? latestInsets : host.getRootWindowInsets();
        int left = 0, top = 0, right = 0, bottom = 0, imeBottom = 0;
        boolean imeVisible = false;
        if (insets != null) {
            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.R) {
                Insets bars = insets.getInsetsIgnoringVisibility(
                        WindowInsets.Type.systemBars() | WindowInsets.Type.displayCutout());
                left = bars.left;
                top = bars.top;
                right = bars.right;
                bottom = bars.bottom;
                imeBottom = insets.getInsets(WindowInsets.Type.ime()).bottom;
                imeVisible = insets.isVisible(WindowInsets.Type.ime());
            } else {
                left = insets.getStableInsetLeft();
                top = insets.getStableInsetTop();
                right = insets.getStableInsetRight();
                bottom = insets.getStableInsetBottom();
                // Before API 30 each side takes the larger of the stable inset and the cutout's
                // safe inset.
                if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.P
                        && insets.getDisplayCutout() != null) {
                    DisplayCutout cutout = insets.getDisplayCutout();
                    left = Math.max(left, cutout.getSafeInsetLeft());
                    top = Math.max(top, cutout.getSafeInsetTop());
                    right = Math.max(right, cutout.getSafeInsetRight());
                    bottom = Math.max(bottom, cutout.getSafeInsetBottom());
                }
            }
        }
        // Display bounds, the host's screen position and size, the insets and the visible-frame
        // bottom all go to TutorialControls.safe, whose result gives the left, top, right and
        // bottom insets.
        Rect display = new Rect();
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.R) {
            display.set(activity.getWindowManager().getCurrentWindowMetrics().getBounds());
        } else {
            DisplayMetrics metrics = new DisplayMetrics();
            activity.getWindowManager().getDefaultDisplay().getRealMetrics(metrics);
            display.set(0, 0, metrics.widthPixels, metrics.heightPixels);
        }
        host.getLocationOnScreen(decorLocation);
        host.getWindowVisibleDisplayFrame(visible);
        int[] values = TutorialControls.safe(
                decorLocation[0], decorLocation[1], host.getWidth(), host.getHeight(),
                display.left, display.top, display.right, display.bottom,
                left, top, right, bottom, imeBottom, imeVisible, visible.bottom);
        // Layout is requested only when a value changes; without this check, the global-layout
        // listener would request layout after every layout without end.
        if (safeLeft != values[0] || safeTop != values[1]
                || safeRight != values[2] || safeBottom != values[3]) {
            safeLeft = values[0];
            safeTop = values[1];
            safeRight = values[2];
            safeBottom = values[3];
            host.requestLayout();
        }
    }

    /**
     * Does nothing while animations are off; updatePosition starts the hover later if they become
     * enabled again.
     */
    private void startHover() {
        if (!animationsEnabled()) {
            return;
        }
        // The offset moves from dp(4) to 0 and back over 1800 ms and repeats; at density 2 the
        // finger bobs through 8 pixels, and onDraw adds the offset to the finger's y.
        hover = ValueAnimator.ofFloat(dp(4f), 0f, dp(4f));
        hover.setDuration(1800);
        hover.setRepeatCount(ValueAnimator.INFINITE);
        hover.addUpdateListener(animation -> {
            hoverOffset = (float) animation.getAnimatedValue();
            if (layer != null) {
                layer.invalidate();
            }
        });
        hover.start();
    }

    /**
     * Returning true lets each frame draw after the position has been updated.
     */
    private final ViewTreeObserver.OnPreDrawListener tracker = () -> {
        updatePosition();
        return true;
    };

    private static float clamp(float value, float minimum, float maximum) {
        return Math.max(minimum, Math.min(maximum, value));
    }

    /**
     * Counts the candidate itself as a match and walks up until a parent is not a View.
     */
    private static boolean descendant(View candidate, View possibleAncestor) {
        View current = candidate;
        while (current != null) {
            if (current == possibleAncestor) {
                return true;
            }
            current = current.getParent() instanceof View ? (View) current.getParent() : null;
        }
        return false;
    }

    /**
     * Skips any subtree whose root is not VISIBLE, so a scrolling view inside a gone container
     * does not count.
     */
    private static boolean nativeScrollable(View view) {
        if (view.getVisibility() != View.VISIBLE) {
            return false;
        }
        if (view instanceof ScrollView || view instanceof AbsListView) {
            return true;
        }
        if (view instanceof ViewGroup) {
            ViewGroup group = (ViewGroup) view;
            for (int i = 0; i < group.getChildCount(); i++) {
                if (nativeScrollable(group.getChildAt(i))) {
                    return true;
                }
            }
        }
        return false;
    }

    /**
     * The tracker calls this every frame, so a target within one pixel of the current one is
     * ignored, which keeps a running glide from restarting.
     */
    private void moveFinger(float x, float y) {
        if (hasFinger && Math.abs(x - targetX) < 1f && Math.abs(y - targetY) < 1f) {
            return;
        }
        targetX = x;
        targetY = y;
        if (glide != null) {
            glide.cancel();
            glide = null;
        }
        // The first placement, or any placement while animations are off, jumps straight to the
        // target.
        if (!hasFinger || !animationsEnabled()) {
            fingerX = x;
            fingerY = y;
            hasFinger = true;
            layer.invalidate();
            return;
        }
        // The glide runs from the finger's current spot to the target over 580 ms with
        // deceleration; for example, from x 100 to x 300, an animated value of 0.5 gives 200.
        float startX = fingerX;
        float startY = fingerY;
        glide = ValueAnimator.ofFloat(0f, 1f);
        glide.setDuration(580);
        glide.setInterpolator(new DecelerateInterpolator());
        glide.addUpdateListener(animation -> {
            float value = (float) animation.getAnimatedValue();
            fingerX = startX + (targetX - startX) * value;
            fingerY = startY + (targetY - startY) * value;
            if (layer != null) {
                layer.invalidate();
            }
        });
        glide.start();
    }

    /**
     * Must be called after updatePosition has stored the layer's screen location in decorLocation.
     * The result is the layer bounds, cut down to the first ScrollView between the anchor and the
     * moved content, or empty if the two do not overlap.
     */
    private Rect viewport() {
        Rect result = new Rect(0, 0, layer.getWidth(), layer.getHeight());
        Rect clip = new Rect();
        View ancestor = anchor;
        while (ancestor != null && ancestor != nativeContent) {
            if (ancestor instanceof ScrollView && ancestor.getGlobalVisibleRect(clip)) {
                ancestor.getRootView().getLocationOnScreen(rootLocation);
                TourGeometry.Box clipBox = TourGeometry.local(
                        clip.left, clip.top, clip.right, clip.bottom,
                        rootLocation[0], rootLocation[1],
                        decorLocation[0], decorLocation[1]);
                // Rect.intersect leaves result unchanged when there is no overlap, so the empty
                // case is set explicitly.
                if (!result.intersect(Math.round(clipBox.left), Math.round(clipBox.top),
                        Math.round(clipBox.right), Math.round(clipBox.bottom))) {
                    result.setEmpty();
                    return result;
                }
                // Only the closest visible ScrollView clips the viewport.
                break;
            }
            ancestor = ancestor.getParent() instanceof View
                    ? (View) ancestor.getParent()
                    : null;
        }
        return result;
    }

    /**
     * Does nothing until the layer has a size. Otherwise it syncs the animators with the animation
     * setting, places the spotlight and finger, scrolls the anchor into view when that is needed,
     * and redraws.
     */
    private void updatePosition() {
        if (layer == null || layer.getWidth() == 0 || layer.getHeight() == 0) {
            return;
        }
        // With animations off, the hover stops at offset 0 and any glide jumps to its target.
        if (!animationsEnabled()) {
            if (hover != null) {
                hover.cancel();
                hover = null;
                hoverOffset = 0f;
            }
            if (glide != null) {
                glide.cancel();
                glide = null;
                fingerX = targetX;
                fingerY = targetY;
            }
        } else if (hover == null) {
            startHover();
        }
        layer.getLocationOnScreen(decorLocation);
        layer.getWindowVisibleDisplayFrame(visible);
        // Turns the screen position saved across a reinstall into coordinates local to the new
        // layer.
        if (pendingFinger) {
            fingerX = pendingScreenX - decorLocation[0];
            fingerY = pendingScreenY - decorLocation[1];
            pendingFinger = false;
        }
        // The visible band in layer coordinates; for example, a frame top of 80 with the layer at
        // y 0 gives visibleTop 80, and a frame bottom of 1500 in a 2000-pixel layer gives
        // visibleBottom 1500.
        int visibleTop = Math.max(0, visible.top - decorLocation[1]);
        int visibleBottom = Math.min(layer.getHeight(), visible.bottom - decorLocation[1]);

        RectF previous = new RectF(spot);
        // The anchor is highlighted only while it is attached, inside the moved content, in the
        // same window as the layer, and at least partly visible on screen.
        boolean targetVisible = anchor != null
                && anchor.isAttachedToWindow()
                && descendant(anchor, nativeContent)
                && anchor.getRootView() == layer.getRootView()
                && anchor.getWindowToken() == layer.getWindowToken()
                && anchor.getGlobalVisibleRect(anchorRect)
                && !anchorRect.isEmpty();
        if (targetVisible) {
            anchor.getRootView().getLocationOnScreen(rootLocation);
            TourGeometry.Box box = TourGeometry.local(
                    anchorRect.left, anchorRect.top, anchorRect.right, anchorRect.bottom,
                    rootLocation[0], rootLocation[1],
                    decorLocation[0], decorLocation[1]);
            // The spotlight extends dp(3) beyond the anchor on each side.
            spot.set(box.left - dp(3), box.top - dp(3),
                    box.right + dp(3), box.bottom + dp(3));
            // RectF.intersect returns false and leaves spot unchanged when the anchor lies outside
            // the visible band, which is why spot is cleared below in that case.
            targetVisible = spot.intersect(
                    0, visibleTop, layer.getWidth(), visibleBottom);
            if (targetVisible) {
                // The finger points near the spotlight's right edge and vertical centre, clamped
                // so its dp(34)-by-dp(46) drawing stays inside the layer. At density 3 with a
                // 1080-pixel layer, a spot right edge of 500 gives x = 500 - 63 = 437, inside the
                // range 0 to 978.
                moveFinger(
                        clamp(spot.right - dp(21), 0, Math.max(0, layer.getWidth() - dp(34))),
                        clamp(spot.centerY(), visibleTop, Math.max(
                                visibleTop, visibleBottom - dp(46))));
            }
        }
        if (!targetVisible) {
            spot.setEmpty();
        }

        Rect currentViewport = viewport();
        // The first pass after an anchor change never counts as a viewport change, because
        // lastViewport starts out empty.
        boolean viewportChanged = !lastViewport.isEmpty() && !lastViewport.equals(currentViewport);
        // An anchor whose visible part is shorter than its full height counts as hidden, even
        // though it is still highlighted.
        boolean targetHidden = !targetVisible
                || anchor != null && anchorRect.height() < anchor.getHeight();
        // A scroll is requested only while the anchor has a size and the host has no pending
        // layout, and only when TutorialControls.reveal approves the step based on whether a
        // scroll was already requested, whether the viewport moved, and whether the anchor was and
        // is fully visible.
        if (anchor != null && anchor.isAttachedToWindow() && anchor.getWidth() > 0
                && anchor.getHeight() > 0
                && !host.isLayoutRequested()
                && TutorialControls.reveal(
                        !scrollRequested, viewportChanged, targetWasVisible,
                        !targetHidden)) {
            scrollRequested = true;
            anchor.requestRectangleOnScreen(
                    new Rect(0, 0, anchor.getWidth(), anchor.getHeight()), false);
        }
        lastViewport.set(currentViewport);
        // Saves the state the next pass compares against.
        targetWasVisible = !targetHidden;
        // The spotlight is redrawn only when it moves, since the animators invalidate the layer by
        // themselves.
        if (!previous.equals(spot)) {
            layer.invalidate();
        }
    }

    /**
     * Sits above the content in the content slot and draws the dim, the spotlight outline and the
     * finger. It returns false from onTouchEvent so touches fall through to the views beneath, and
     * it is hidden from accessibility services.
     */
    private final class TourLayer extends FrameLayout {
        private final Paint paint = new Paint(Paint.ANTI_ALIAS_FLAG);
        private final Path path = new Path();

        TourLayer() {
            super(activity);
            setTag("strol-native-tour-overlay");
            setWillNotDraw(false);
            setClipChildren(false);
            setImportantForAccessibility(View.IMPORTANT_FOR_ACCESSIBILITY_NO);
        }

        @Override
        protected void onDraw(Canvas canvas) {
            super.onDraw(canvas);
            // Nothing is drawn, not even the dim, when there is no visible anchor.
            if (spot.isEmpty()) {
                return;
            }

            path.reset();
            // With even-odd filling, the full-size rectangle minus the rounded spotlight leaves
            // the anchor undimmed while everything else is darkened.
            path.setFillType(Path.FillType.EVEN_ODD);
            path.addRect(0, 0, getWidth(), getHeight(), Path.Direction.CW);
            path.addRoundRect(spot, dp(10), dp(10), Path.Direction.CW);
            paint.setStyle(Paint.Style.FILL);
            paint.setColor(0xaa000000);
            canvas.drawPath(path, paint);

            paint.setStyle(Paint.Style.STROKE);
            paint.setStrokeWidth(dp(2));
            paint.setColor(0xfff4cf78);
            canvas.drawRoundRect(spot, dp(10), dp(10), paint);
            if (!hasFinger) {
                return;
            }

            canvas.save();
            canvas.translate(fingerX, fingerY + hoverOffset);
            // The finger path is written in a 34-by-46 unit box; at density 3 both scale factors
            // are 3, so it is drawn 102 by 138 pixels.
            canvas.scale(dp(34) / 34f, dp(46) / 46f);
            path.reset();
            path.moveTo(14, 43);
            path.cubicTo(11, 40, 9, 36, 7, 32);
            path.lineTo(3, 25);
            path.cubicTo(2, 22, 5, 20, 7, 22);
            path.lineTo(12, 27);
            path.lineTo(12, 5);
            path.cubicTo(12, 1, 18, 1, 18, 5);
            path.lineTo(18, 18);
            path.cubicTo(19, 15, 23, 16, 23, 19);
            path.cubicTo(25, 17, 28, 18, 28, 21);
            path.cubicTo(30, 20, 32, 21, 32, 24);
            path.lineTo(32, 33);
            path.cubicTo(32, 38, 30, 41, 27, 43);
            path.close();
            paint.setStyle(Paint.Style.FILL);
            paint.setColor(0xfff7d3ad);
            paint.setShadowLayer(4, 0, 3, 0xaa000000);
            canvas.drawPath(path, paint);
            // The shadow is cleared because the same paint is reused for the outline and on the
            // next frame.
            paint.clearShadowLayer();
            paint.setStyle(Paint.Style.STROKE);
            paint.setStrokeWidth(1.5f);
            paint.setStrokeJoin(Paint.Join.ROUND);
            paint.setColor(0xff533f30);
            canvas.drawPath(path, paint);
            canvas.restore();
        }

        @Override
        public boolean onTouchEvent(MotionEvent event) {
            return false;
        }
    }

    /**
     * Lays out the content slot above the coach dock, both inside the safe insets. Its insets
     * listener stores each dispatch, recomputes the safe bounds and passes zeroed insets on to its
     * children.
     */
    private final class TourHost extends ViewGroup {
        private TutorialLayout.Regions regions;

        TourHost() {
            super(activity);
            setBackgroundColor(hostBackground);
            setOnApplyWindowInsetsListener((view, insets) -> {
                latestInsets = insets;
                updateSafeBounds();
                return childInsets(insets);
            });
        }

        @Override
        protected void onMeasure(int widthSpec, int heightSpec) {
            int width = MeasureSpec.getSize(widthSpec);
            int height = MeasureSpec.getSize(heightSpec);
            // When the height is unconstrained, such as inside a scrolling parent, the display
            // height is used instead.
            if (MeasureSpec.getMode(heightSpec) == MeasureSpec.UNSPECIFIED) {
                height = activity.getResources().getDisplayMetrics().heightPixels;
            }
            // Never lower than one pixel; for example, a height of 2400 with safe top 100 and safe
            // bottom 150 leaves 2150.
            int innerWidth = Math.max(1, width - safeLeft - safeRight);
            int innerHeight = Math.max(1, height - safeTop - safeBottom);
            // The first pass, with unbounded height, gives the coach's natural height; the coach
            // is measured again below at the exact dock height.
            coach.measure(
                    MeasureSpec.makeMeasureSpec(innerWidth, MeasureSpec.EXACTLY),
                    MeasureSpec.makeMeasureSpec(0, MeasureSpec.UNSPECIFIED));
            // The available height, the coach's natural height, the action row height plus the
            // coach's vertical padding, and dp(180) go to TutorialLayout.reserve, which returns
            // the content bottom and the dock top and bottom measured from the safe top.
            regions = TutorialLayout.reserve(innerHeight,
                    coach.getMeasuredHeight(),
                    actions.getMeasuredHeight() + coach.getPaddingTop() + coach.getPaddingBottom(),
                    dp(180));
            contentSlot.measure(
                    MeasureSpec.makeMeasureSpec(innerWidth, MeasureSpec.EXACTLY),
                    MeasureSpec.makeMeasureSpec(regions.contentBottom, MeasureSpec.EXACTLY));
            coach.measure(
                    MeasureSpec.makeMeasureSpec(innerWidth, MeasureSpec.EXACTLY),
                    MeasureSpec.makeMeasureSpec(regions.dockBottom - regions.dockTop,
                            MeasureSpec.EXACTLY));
            setMeasuredDimension(width, height);
        }

        @Override
        protected void onSizeChanged(int width, int height, int oldWidth, int oldHeight) {
            super.onSizeChanged(width, height, oldWidth, oldHeight);
            // Safe bounds could not be computed while the host had no size, so they are computed
            // again now that it has one.
            updateSafeBounds();
        }

        @Override
        protected void onLayout(boolean changed, int left, int top, int right, int bottom) {
            // No regions exist until the first measure, so nothing is placed before then.
            if (regions == null) {
                return;
            }
            // Positions are relative to the host, and the right edge is moved in by the safe
            // inset.
            contentSlot.layout(safeLeft, safeTop, right - left - safeRight,
                    safeTop + regions.contentBottom);
            coach.layout(safeLeft, safeTop + regions.dockTop,
                    right - left - safeRight, safeTop + regions.dockBottom);
        }
    }

    /**
     * Returns a runnable that unregisters the callback, or null when the window has no dispatcher
     * or registration throws IllegalStateException.
     */
    private static final class BackApi33 {
        static Runnable install(Window window, Runnable action) {
            OnBackInvokedDispatcher dispatcher = window.getOnBackInvokedDispatcher();
            if (dispatcher == null) {
                return null;
            }
            OnBackInvokedCallback callback = action::run;
            try {
                dispatcher.registerOnBackInvokedCallback(OnBackInvokedDispatcher.PRIORITY_OVERLAY, callback);
            } catch (IllegalStateException ignored) {
                return null;
            }
            // Unregistering that fails with IllegalStateException is ignored, which lets
            // removeBack run during teardown without throwing.
            return () -> {
                try {
                    dispatcher.unregisterOnBackInvokedCallback(callback);
                } catch (IllegalStateException ignored) {
                }
            };
        }
    }
}
