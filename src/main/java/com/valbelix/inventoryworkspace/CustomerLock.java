/*
 * Decides whether a linked account's data may be shown, by asking for a biometric prompt or the
 * device credential screen and tracking the outcome. An empty account scope means public access
 * with no lock; a non-empty scope makes the lock apply, and a scope change revokes any unlock. The
 * activity drives it through resume and pause, hands credential results to result, reports user
 * activity to interaction, and reads the state through unlocked. Each prompt captures a generation
 * ticket; revoke, close, a new request and a switch to the credential screen bump the counter, so
 * callbacks from older prompts are ignored. When CustomerIdle and Runtime are supplied, an unlock
 * lasts only while idle reports it valid, and an expiry callback is scheduled for the remaining
 * time.
 */
package com.valbelix.inventoryworkspace;

import android.Manifest;
import android.app.Activity;
import android.app.KeyguardManager;
import android.content.Context;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.hardware.biometrics.BiometricManager;
import android.hardware.biometrics.BiometricPrompt;
import android.os.Build;
import android.os.CancellationSignal;

public final class CustomerLock {

    /**
     * Request code passed to startActivityForResult for the credential screen; result acts only on
     * this value.
     */
    public static final int REQUEST = 7121;

    /**
     * Clock and scheduler supplied by the caller. now feeds the timestamps given to CustomerIdle,
     * and schedule and cancel manage the single expiry callback. The two-argument constructor
     * leaves it null.
     */
    public interface Runtime {
        long now();

        void schedule(Runnable callback, long delay);

        void cancel(Runnable callback);
    }

    private final Activity activity;
    private final Runnable changed;
    /**
     * One fixed Runnable instance, so runtime.cancel(expiry) removes exactly what schedule queued.
     */
    private final Runnable expiry = this::expire;
    private CustomerIdle idle;
    private Runtime runtime;
    /**
     * When no idle is supplied, account compares against this value, so the first non-empty scope
     * counts as a change.
     */
    private String accountScope = "";
    private CancellationSignal cancel;
    // Bumped to invalidate callbacks of earlier unlock prompts.
    private int generation;
    /**
     * active follows resume and pause. linked is true exactly when the last account scope was
     * non-empty.
     */
    private boolean active;
    private boolean linked;
    /**
     * unlocked() reports this only together with linked.
     */
    private boolean unlocked;
    /**
     * Set while a prompt or credential screen is open; it blocks a second request.
     */
    private boolean pending;
    /**
     * Set while the credential screen is awaiting its result. Biometric callbacks are ignored
     * while it is set, and pause leaves prompt state alone so the result can still be accepted.
     */
    private boolean credential;
    /**
     * Records a successful credential result that arrived while paused; resume turns it into an
     * unlock.
     */
    private boolean deferred;
    /**
     * Stops resume from prompting again on its own after an attempt. revoke, and a pause outside
     * the credential screen, clear it.
     */
    private boolean attempted;
    private String message = "Unlock with fingerprint or your device screen lock.";

    public CustomerLock(Activity activity, Runnable changed) {
        this.activity = activity;
        this.changed = changed;
    }

    public CustomerLock(Activity activity, Runnable changed, CustomerIdle idle, Runtime runtime) {
        this(activity, changed);
        this.idle = idle;
        this.runtime = runtime;
    }

    /**
     * The time is recorded with idle before unlocked is set, so scheduleExpiry sees a valid grant
     * and can arm the timer.
     */
    private void authenticated() {
        if (idle != null) {
            idle.authenticated(runtime.now());
        }
        unlocked = true;
        scheduleExpiry();
    }

    private void credential() {
        if (!active || !linked) {
            return;
        }
        // Bumping the generation and cancelling the biometric signal first makes any outstanding
        // biometric callback stale, so only the credential result can finish this attempt.
        generation++;
        if (cancel != null) {
            cancel.cancel();
        }
        cancel = null;
        KeyguardManager keyguard =
                (KeyguardManager) activity.getSystemService(Context.KEYGUARD_SERVICE);
        Intent intent =
                keyguard == null
                        ? null
                        : keyguard.createConfirmDeviceCredentialIntent(
                                "Unlock STROL", "Use your device PIN, pattern or password");
        // A null intent, whether there is no keyguard service or keyguard returns none, ends the
        // attempt with a message instead of launching anything.
        if (intent == null) {
            pending = false;
            message = "Device screen lock is required.";
            changed.run();
            return;
        }
        // The flags are set before launching so result can match the reply; if launching throws,
        // they are rolled back and an error message is shown.
        credential = true;
        pending = true;
        try {
            activity.startActivityForResult(intent, REQUEST);
        } catch (Exception error) {
            credential = false;
            pending = false;
            message = "Device screen-lock prompt unavailable.";
            changed.run();
        }
    }

    /**
     * When idle still reports a valid grant, for example because interaction extended it, the
     * timer is re-armed for the new remaining time instead of locking.
     */
    private void expire() {
        if (!active || !unlocked) {
            return;
        }
        if (grant()) {
            scheduleExpiry();
            return;
        }
        revoke();
    }

    /**
     * False whenever no idle is supplied, so without idle the expiry timer is never scheduled.
     */
    private boolean grant() {
        return idle != null && idle.valid(runtime.now());
    }

    /**
     * Returns to the locked state: it cancels the timer and any prompt, invalidates idle, clears
     * every attempt flag including attempted so the next resume may prompt again, resets the
     * message, and notifies.
     */
    private void revoke() {
        if (runtime != null) {
            runtime.cancel(expiry);
        }
        if (idle != null) {
            idle.invalidate();
        }
        generation++;
        if (cancel != null) {
            cancel.cancel();
        }
        cancel = null;
        pending = false;
        credential = false;
        deferred = false;
        attempted = false;
        unlocked = false;
        message = "Unlock with fingerprint or your device screen lock.";
        changed.run();
    }

    /**
     * The callback is cancelled first, so at most one expiry is queued. A new one is scheduled
     * only while active, unlocked and granted; grant() also ensures idle is non-null before
     * remaining is read.
     */
    private void scheduleExpiry() {
        if (runtime == null) {
            return;
        }
        runtime.cancel(expiry);
        if (active && unlocked && grant()) {
            runtime.schedule(expiry, idle.remaining(runtime.now()));
        }
    }

    /**
     * Null counts as empty. With idle, idle.account decides whether the scope changed; without it
     * the strings are compared. Example without idle: moving from scope a to b compares unequal,
     * so revoke locks and notifies, while calling again with b does nothing.
     */
    public void account(String accountScope) {
        if (accountScope == null) {
            accountScope = "";
        }
        linked = !accountScope.isEmpty();
        boolean changed =
                idle != null
                        ? idle.account(accountScope)
                        : !this.accountScope.equals(accountScope);
        this.accountScope = accountScope;
        if (changed) {
            revoke();
        }
    }

    /**
     * Same as close(false), which also invalidates idle.
     */
    public void close() {
        close(false);
    }

    /**
     * Tears down the timer and any prompt without notifying. retainIdle keeps the idle record, so
     * a later resume can restore the unlock through grant() without prompting.
     */
    public void close(boolean retainIdle) {
        if (runtime != null) {
            runtime.cancel(expiry);
        }
        if (idle != null && !retainIdle) {
            idle.invalidate();
        }
        generation++;
        if (cancel != null) {
            cancel.cancel();
        }
        pending = false;
        credential = false;
        deferred = false;
        unlocked = false;
    }

    /**
     * Does nothing while paused, locked or without idle. Otherwise idle decides whether the grant
     * is still valid, which either re-arms the timer or locks.
     */
    public void interaction() {
        if (!active || !unlocked || idle == null) {
            return;
        }
        if (idle.interaction(runtime.now())) {
            scheduleExpiry();
        } else {
            revoke();
        }
    }

    public String message() {
        return message;
    }

    /**
     * Always drops the visible unlock and the timer. While the credential screen is open the
     * prompt state is kept, because launching that screen pauses this activity and its result must
     * still be accepted. Otherwise the biometric attempt is cancelled and attempted is cleared, so
     * the next resume prompts again.
     */
    public void pause() {
        active = false;
        unlocked = false;
        if (runtime != null) {
            runtime.cancel(expiry);
        }
        if (!credential) {
            generation++;
            pending = false;
            attempted = false;
            if (cancel != null) {
                cancel.cancel();
            }
            cancel = null;
        }
        changed.run();
    }

    /**
     * True only for an active lock with no linked account; with a linked account it is false,
     * whether locked or not.
     */
    public boolean publicAccess() {
        return active && !linked;
    }

    public void request() {
        // A pending prompt blocks a new one. Starting a request invalidates idle and cancels the
        // timer, so a fresh authentication is needed even if the old grant was still valid.
        if (!active || !linked || pending) {
            return;
        }
        if (idle != null) {
            idle.invalidate();
        }
        if (runtime != null) {
            runtime.cancel(expiry);
        }
        unlocked = false;
        attempted = true;
        KeyguardManager keyguard =
                (KeyguardManager) activity.getSystemService(Context.KEYGUARD_SERVICE);
        // Without a secure lock screen nothing is prompted; pending stays false and attempted
        // stays true, so resume does not retry on its own.
        if (keyguard == null || !keyguard.isDeviceSecure()) {
            message =
                    "Set a device screen-lock PIN or password in Android settings before"
                            + " opening this customer preview.";
            changed.run();
            return;
        }
        pending = true;
        // The callbacks below capture this ticket, and any later bump makes them return early.
        int ticket = ++generation;
        // BiometricPrompt does not exist below API 28, so the credential screen is used directly;
        // the same happens when USE_BIOMETRIC is not granted.
        if (Build.VERSION.SDK_INT < Build.VERSION_CODES.P) {
            credential();
            return;
        }
        if (activity.checkSelfPermission(Manifest.permission.USE_BIOMETRIC)
                != PackageManager.PERMISSION_GRANTED) {
            credential();
            return;
        }
        try {
            BiometricPrompt.Builder prompt =
                    new BiometricPrompt.Builder(activity)
                            .setTitle("Unlock STROL")
                            .setSubtitle("Fingerprint or device screen lock");
            // API 30 and above combine strong biometrics and the device credential in one prompt,
            // and API 29 uses the older credential flag. API 28 needs a negative button, which
            // hands over to the credential screen only if this attempt is still current.
            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.R) {
                prompt.setAllowedAuthenticators(
                        BiometricManager.Authenticators.BIOMETRIC_STRONG
                                | BiometricManager.Authenticators.DEVICE_CREDENTIAL);
            } else if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.Q) {
                prompt.setDeviceCredentialAllowed(true);
            } else {
                prompt.setNegativeButton(
                        "Use screen lock",
                        activity.getMainExecutor(),
                        (dialog, id) -> {
                            if (ticket == generation && pending && linked) {
                                credential();
                            }
                        });
            }
            // A fresh signal is made for each attempt; other methods cancel it to close the
            // prompt.
            cancel = new CancellationSignal();
            prompt.build()
                    .authenticate(
                            cancel,
                            activity.getMainExecutor(),
                            new BiometricPrompt.AuthenticationCallback() {
                                @Override
                                public void onAuthenticationSucceeded(
                                        BiometricPrompt.AuthenticationResult result) {
                                    // Results are dropped if they are stale or superseded: the
                                    // generation moved on, the attempt switched to the credential
                                    // screen, or nothing is pending.
                                    if (ticket != generation || credential || !pending) {
                                        return;
                                    }
                                    pending = false;
                                    // If the activity is no longer active, the success is not
                                    // applied and the user is asked to unlock again.
                                    if (!active) {
                                        message = "Return and unlock again.";
                                        return;
                                    }
                                    authenticated();
                                    changed.run();
                                }

                                @Override
                                public void onAuthenticationError(int code, CharSequence text) {
                                    if (ticket != generation || credential || !pending) {
                                        return;
                                    }
                                    pending = false;
                                    // Errors that mean biometrics cannot be used (none enrolled,
                                    // no or unavailable hardware, lockout) fall back to the
                                    // credential screen. Any other error, such as the user
                                    // cancelling, bumps the generation and keeps the data locked.
                                    if (code == BiometricPrompt.BIOMETRIC_ERROR_NO_BIOMETRICS
                                            || code == BiometricPrompt.BIOMETRIC_ERROR_HW_NOT_PRESENT
                                            || code == BiometricPrompt.BIOMETRIC_ERROR_HW_UNAVAILABLE
                                            || code == BiometricPrompt.BIOMETRIC_ERROR_LOCKOUT
                                            || code
                                                    == BiometricPrompt
                                                            .BIOMETRIC_ERROR_LOCKOUT_PERMANENT) {
                                        credential();
                                        return;
                                    }
                                    generation++;
                                    message = "Unlock cancelled or unavailable. Your data remains locked.";
                                    changed.run();
                                }
                            });
        } catch (Exception error) {
            // Any exception while building or starting the prompt falls back to the credential
            // screen.
            credential();
        }
    }

    public boolean result(int request, int result) {
        if (request != REQUEST) {
            return false;
        }
        // Every REQUEST result is reported as handled, even when it is ignored because no
        // credential screen was expected or the account is no longer linked.
        if (!linked || !credential) {
            return true;
        }
        credential = false;
        pending = false;
        attempted = true;
        // A success while paused is stored as deferred for resume to apply, with no notification
        // now; a failure notifies with a cancelled message.
        if (result == Activity.RESULT_OK) {
            if (idle != null) {
                idle.authenticated(runtime.now());
            }
            if (active) {
                unlocked = true;
                scheduleExpiry();
            } else {
                deferred = true;
                return true;
            }
        } else {
            unlocked = false;
            message = "Unlock cancelled. Your data remains locked.";
        }
        changed.run();
        return true;
    }

    /**
     * For a linked account, the unlock is restored from a deferred credential success (checked
     * against idle when present) or from a still-valid idle grant. Otherwise it notifies and
     * starts a prompt, unless one is pending or an attempt was already made. Example: close(true)
     * and then resume while idle is still valid restores the unlock without prompting.
     */
    public void resume() {
        active = true;
        if (linked) {
            boolean restored = deferred && (idle == null || grant());
            if (deferred) {
                deferred = false;
            }
            if (!restored && grant()) {
                restored = true;
            }
            if (restored) {
                unlocked = true;
                attempted = true;
                scheduleExpiry();
                changed.run();
                return;
            }
            changed.run();
            if (!pending && !attempted) {
                request();
            }
            return;
        }
        changed.run();
    }

    public boolean unlocked() {
        // Reading the state has a side effect: an expired idle grant while active triggers revoke
        // before false is returned.
        if (active && unlocked && idle != null && !grant()) {
            revoke();
        }
        return linked && unlocked;
    }

    public boolean verifiedGoogle(NativeGoogleLink.Approval proof) {
        // The external approval is accepted only with idle and runtime present and when
        // proof.consume accepts the current scope and time. It then cancels any prompt and unlocks
        // the same way a biometric success does.
        if (!active || !linked || idle == null || runtime == null
                || proof == null
                || !proof.consume(accountScope, runtime.now())) {
            return false;
        }
        generation++;
        if (cancel != null) {
            cancel.cancel();
        }
        cancel = null;
        pending = false;
        credential = false;
        deferred = false;
        attempted = true;
        authenticated();
        changed.run();
        return true;
    }
}
