/*
 * Plays a user against MainActivity for the tests. device, launch, account, owner and trialOwner
 * build up from a booted device to a signed-in owner with a store and trial, each using the one
 * before. until is the single waiting mechanism: it alternates advancing the main looper's clock
 * with real sleeps, so background threads can post their results. click and dialogButton idle the
 * looper after each press so that posted work runs before the next step. The static current and
 * shown persist across tests in one JVM: launch sets current, and until reads it for its failure
 * message.
 */
package com.valbelix.inventoryworkspace;

import static org.junit.Assert.assertNotNull;
import static org.robolectric.Shadows.shadowOf;

import android.app.AlertDialog;
import android.app.Dialog;
import android.os.Looper;
import android.provider.Settings;
import android.view.View;
import android.view.ViewGroup;
import android.widget.EditText;
import android.widget.TextView;

import java.time.Duration;
import java.util.UUID;
import java.util.function.BooleanSupplier;

import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowDialog;

/** Test helper: runs MainActivity as a user does, against the backend stand-in. */
final class Run {
    private Run() {}

    /** Starts the backend stand-in and plays the device's part: a booted device has a boot count. */
    static void device() {
        // Boot count 1 is written to Settings.Global for the app to read.
        standin.Backend.start();
        Settings.Global.putInt(RuntimeEnvironment.getApplication().getContentResolver(), "boot_count", 1);
    }

    /** The last activity launched, whose screen a timed-out wait reports. */
    static String shown = "";
    /**
     * Set by launch. type falls back on its window when no dialog shows, so launch must have run
     * first.
     */
    static MainActivity current;

    /** Lets the UI thread and the app's background work run until condition holds. */
    static void until(BooleanSupplier condition) {
        // 600 steps of 20 ms looper time plus at least 10 ms of real sleep give 12 s of looper
        // time and at least 6 s of wall time before timing out.
        for (int step = 0; step < 600; step++) {
            if (condition.getAsBoolean()) return;
            // The screen's text is captured on every step so that a timeout reports what was last
            // shown.
            if (current != null) shown = Screens.texts(current.getWindow().getDecorView());
            // idleFor advances the looper clock by 20 ms and runs main-thread tasks that fall due
            // in that time.
            shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(20));
            // The real sleep gives background threads time to work. An interrupt is flagged again,
            // after which later sleeps return at once.
            try { Thread.sleep(10); } catch (InterruptedException stop) { Thread.currentThread().interrupt(); }
        }
        throw new AssertionError("Timed out waiting for the screen to change; it shows: " + shown);
    }

    /** Launches MainActivity and waits for the welcome intro to enable its action. */
    static ActivityController<MainActivity> launch() {
        device();
        // An earlier test's sync may still be finishing; Sync lets one run at a time.
        until(() -> !new Sync(RuntimeEnvironment.getApplication()).busy());
        // setup takes the activity through create, start, resume and visible.
        ActivityController<MainActivity> controller = Robolectric.buildActivity(MainActivity.class).setup();
        current = controller.get();
        // Three seconds of looper time let the intro's delayed work finish before the test acts.
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(3000));
        return controller;
    }

    /** A new Google account on the sign-in stand-in; returns its e-mail. */
    static String account() {
        // Eight characters of a random UUID make each account's e-mail and subject unique, so
        // successive owners are distinct accounts.
        String id = UUID.randomUUID().toString().substring(0, 8);
        String email = "owner-" + id + "@example.com";
        System.setProperty("standin.google.email", email);
        System.setProperty("standin.google.subject", "sub-" + id);
        return email;
    }

    /** Signs a new owner in with Google, creates the own store and waits for its Home page. */
    static MainActivity owner() {
        account();
        MainActivity activity = launch().get();
        signInOwnStore(activity);
        return activity;
    }

    /** From the welcome screen: Google sign-in, the own store created, and its first sync done. */
    static void signInOwnStore(MainActivity activity) {
        click(activity, "Continue with Google");
        // The next button appears only after sign-in has answered, which happens asynchronously.
        until(() -> find(activity, "Continue to create store") != null);
        click(activity, "Continue to create store");
        // Home shows once the store opens; its first sync then runs to the end.
        until(() -> "home".equals(activity.page) && !activity.store.meta("last_sync", "").isEmpty()
                && !new Sync(activity).busy());
    }

    /** Signs out from Home and waits for the welcome screen's Google sign-in. */
    static void signOut(MainActivity activity) {
        click(activity, "Sign out");
        until(() -> find(activity, "Continue with Google") != null);
    }

    /** The signed-in account, added to the shared store as staff, switches to it from the store list. */
    static void switchToShared(MainActivity activity, String shared, String staff) {
        // The staff member gets view permission on inventory in the shared store.
        standin.Backend.addMember(shared, staff, Json.make("inventory", "view"));
        click(activity, "Stores");
        click(activity, "Refresh stores");
        // Waits for Home with a store open before opening the store list again.
        until(() -> "home".equals(activity.page) && activity.store != null);
        click(activity, "Stores");
        // An exact match is used because find's substring match could pick another text containing
        // "My store".
        Screens.exact(activity.getWindow().getDecorView(), "My store").performClick();
        // The switch is done once the open store's workspaceId is the shared one and no sync runs.
        until(() -> activity.store != null && shared.equals(activity.store.workspaceId) && !new Sync(activity).busy());
    }

    /** An owner whose free trial has started from the plan screen, back on Home. */
    static MainActivity trialOwner() {
        MainActivity activity = owner();
        startTrial(activity);
        return activity;
    }

    /** From Home: the owner starts the free trial on the plan screen, then is back on Home. */
    static void startTrial(MainActivity activity) {
        click(activity, "Plan");
        click(activity, "Review 30-day trial");
        dialogButton(AlertDialog.BUTTON_POSITIVE);
        // The trial's answer caches write access first, then reopens the plan screen and syncs.
        until(() -> CustomerAccess.write(activity, activity.store) && find(activity, "Review 30-day trial") == null
                && !new Sync(activity).busy());
        // Goes Home explicitly because the trial's answer reopens the plan screen.
        activity.home();
    }

    static TextView find(MainActivity activity, String text) {
        return Screens.find(activity.getWindow().getDecorView(), text);
    }

    /**
     * Matches by substring, so the first view in layout order containing the text is clicked.
     */
    static void click(MainActivity activity, String text) {
        TextView view = find(activity, text);
        assertNotNull("No control shows " + text, view);
        view.performClick();
        shadowOf(Looper.getMainLooper()).idle();
    }

    /** The dialog on top of those that show, or null. */
    static AlertDialog dialog() {
        AlertDialog top = null;
        // Walks every dialog shown so far; the last one in the list that still shows and is an
        // AlertDialog wins.
        for (Dialog dialog : ShadowDialog.getShownDialogs()) if (dialog.isShowing() && dialog instanceof AlertDialog) top = (AlertDialog) dialog;
        return top;
    }

    /** Presses a button of the dialog on top. */
    static void dialogButton(int which) {
        AlertDialog dialog = dialog();
        assertNotNull("No dialog shows", dialog);
        dialog.getButton(which).performClick();
        shadowOf(Looper.getMainLooper()).idle();
    }

    /** Types into the field with this hint, in the dialog on top, else on the page. */
    static void type(String hint, String text) {
        EditText field = hinted((dialog() != null ? dialog().getWindow() : current.getWindow()).getDecorView(), hint);
        assertNotNull("No field " + hint, field);
        field.setText(text);
    }

    private static EditText hinted(View root, String hint) {
        // The hint must match as a whole, not as a substring.
        if (root instanceof EditText && hint.contentEquals(((EditText) root).getHint())) return (EditText) root;
        for (int index = 0; root instanceof ViewGroup && index < ((ViewGroup) root).getChildCount(); index++) {
            EditText found = hinted(((ViewGroup) root).getChildAt(index), hint);
            if (found != null) return found;
        }
        return null;
    }
}
