/*
 * Validates subscription JSON for cancellation at the end of the billing period and derives what
 * the screen should show. `response` checks a cancellation reply: the owner must match the
 * authenticated account, the subscription must pass `SubscriptionPolicy.validate` and then
 * `validate`, and the flag must be true. `validate` enforces that the flag and the request time
 * appear together and agree. `State` reruns the same checks on a stored subscription and turns
 * failures into a neutral, unsupported state instead of an exception.
 */
package com.valbelix.inventoryworkspace;

import java.time.Instant;
import java.time.ZoneOffset;
import java.time.format.DateTimeFormatter;
import java.util.Arrays;
import java.util.Locale;

import org.json.JSONObject;

/** Pure validation for the end-of-period cancellation contract. */
public final class SubscriptionCancellation {
    /**
     * Only static members and the nested class are used, so the outer class is never instantiated.
     */
    private SubscriptionCancellation() { }

    /** Validates a cancellation response against the authenticated account. */
    public static JSONObject response(JSONObject body, JSONObject authenticatedAccount) {
        JSONObject subscription = body == null ? null : body.optJSONObject("subscription");
        if (subscription == null || authenticatedAccount == null
                || !authenticatedAccount.optString("account_id").equals(
                subscription.optString("owner_account_id"))) {
            throw new IllegalArgumentException("Subscription account identity differs.");
        }
        // Passes null as the workspace argument, whereas `State` passes the body's workspace_id
        // when one is present.
        JSONObject value = SubscriptionPolicy.validate(subscription, null);
        validate(value);
        // A reply that validates but leaves the flag false or absent is still refused, because the
        // cancellation was not confirmed.
        if (!value.has("cancel_at_period_end") || !value.optBoolean("cancel_at_period_end")) {
            throw new IllegalArgumentException("Unsubscribe has not been confirmed by the service. Check status before trying again.");
        }
        return value;
    }

    /** Checks the cancellation fields; a subscription without either field is accepted. */
    public static void validate(JSONObject subscription) {
        boolean flag = subscription.has("cancel_at_period_end");
        boolean time = subscription.has("cancellation_requested_at");
        if (!flag && !time) return;
        // Both fields must be present and the flag must be a JSON boolean. For example, the string
        // "true" fails here.
        if (!flag || !time
                || !(subscription.opt("cancel_at_period_end") instanceof Boolean)) {
            throw new IllegalArgumentException(
                    "Subscription cancellation state is invalid.");
        }
        // A true flag needs an integer timestamp between 1 and 9000000000000. A false flag needs
        // JSON null, so false with a number throws.
        if (subscription.optBoolean("cancel_at_period_end")) {
            SubscriptionPolicy.integer(subscription.opt("cancellation_requested_at"),
                    1L, 9000000000000L);
        } else if (!subscription.isNull("cancellation_requested_at")) {
            throw new IllegalArgumentException(
                    "Subscription cancellation timestamp is invalid.");
        }
    }

    /** Immutable presentation decision derived from one validated subscription. */
    public static final class State {
        public final long revision;
        public final long end;
        public final boolean supported;
        public final boolean cancelled;
        public final boolean available;
        public final String until;

        public State(JSONObject raw, boolean currentServer, boolean owner, boolean drawerBusy,
                boolean cancellationBusy, long nowSeconds) {
            // Any RuntimeException during validation leaves `valid` null, which gives revision -1,
            // end 0, `supported` false and an empty `until`.
            JSONObject valid = null;
            if (raw != null) {
                try {
                    JSONObject checked = SubscriptionPolicy.validate(raw,
                            raw.has("workspace_id") ? raw.optString("workspace_id") : null);
                    validate(checked);
                    valid = checked;
                } catch (RuntimeException ignored) {
                }
            }
            revision = valid == null ? -1L : valid.optLong("revision");
            // A "trial" status reads trial_ends_at, and any other status reads paid_until.
            end = valid == null ? 0L : valid.optLong("trial".equals(
                    valid.optString("status")) ? "trial_ends_at" : "paid_until");
            // Requires both cancellation fields, a "trial" or "active" status, and an end after
            // `nowSeconds`. An end equal to now is not supported.
            supported = valid != null && currentServer && valid.has("cancel_at_period_end")
                    && valid.has("cancellation_requested_at")
                    && Arrays.asList("trial", "active").contains(valid.optString("status"))
                    && end > nowSeconds;
            cancelled = supported && valid.optBoolean("cancel_at_period_end");
            available = supported && !cancelled && owner && !drawerBusy && !cancellationBusy;
            // When end is 0, nothing is formatted and `until` stays "".
            until = end > 0L
                    ? DateTimeFormatter.ofPattern("d MMM uuuu, HH:mm 'UTC'", Locale.ENGLISH)
                    .withZone(ZoneOffset.UTC).format(Instant.ofEpochSecond(end)) : "";
        }
    }
}
