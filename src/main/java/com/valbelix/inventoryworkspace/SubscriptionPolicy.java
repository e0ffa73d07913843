/*
 * Validates a server subscription projection and decides whether a cached copy still allows writes
 * while offline. accept validates a payload, rejects one older than the cached projection for the
 * same origin, account and workspace, and stores it with wall, elapsed and boot clock readings.
 * writable later revalidates that cache and advances verified_at by the monotonic time elapsed
 * since those readings to check the offline, trial and paid deadlines. integer and time enforce
 * exact whole numbers within ranges for the numeric fields.
 */
package com.valbelix.inventoryworkspace;

import java.math.BigDecimal;
import java.util.Arrays;
import java.util.Objects;

import org.json.JSONObject;

public final class SubscriptionPolicy {

    /**
     * Seconds in seven days; the largest allowed gap between verified_at and offline_until.
     */
    public static final long WEEK = 604_800;

    private SubscriptionPolicy() {}

    /**
     * A null workspace is stored and compared as an empty string.
     */
    public static JSONObject accept(JSONObject cached, JSONObject payload, String endpoint,
                             String account, String workspace,
                             long wall, long elapsed, long boot) {
        JSONObject projection = validate(payload, workspace);
        if (cached != null && cached.optJSONObject("projection") != null
                && endpoint.equals(cached.optString("origin"))
                && account.equals(cached.optString("account"))
                && Objects.equals(
                        workspace == null ? "" : workspace,
                        cached.optString("workspace"))) {
            // Older means a lower revision, or the same revision with an earlier verified_at; an
            // identical revision and verified_at is accepted.
            JSONObject previous = cached.optJSONObject("projection");
            if (projection.optLong("revision") < previous.optLong("revision")
                    || (projection.optLong("revision") == previous.optLong("revision")
                    && projection.optLong("verified_at") < previous.optLong("verified_at")))
                throw new IllegalArgumentException("An older subscription response was ignored.");
        }
        // Keep the original clock anchors unless the projection is newer.
        if (cached != null && endpoint.equals(cached.optString("origin"))
                && account.equals(cached.optString("account"))
                && Objects.equals(
                        workspace == null ? "" : workspace,
                        cached.optString("workspace"))
                && cached.optJSONObject("projection") != null
                && projection.optLong("verified_at") <= cached.optJSONObject("projection").optLong("verified_at")) {
            // Keeping the anchors for an equal verified_at stops a repeated response from
            // restarting the elapsed-time count that writable adds to verified_at.
            wall = cached.optLong("wall");
            elapsed = cached.optLong("elapsed");
            boot = cached.optLong("boot");
        }
        return Json.make(
                "origin", endpoint,
                "account", account,
                "owner", projection.optString("owner_account_id"),
                "workspace", workspace == null ? "" : workspace,
                "projection", projection,
                "wall", wall,
                "elapsed", elapsed,
                "boot", boot);
    }

    /**
     * Accepts only Number values whose decimal form is an exact long within [minimum, maximum].
     * 2.0 passes as 2, while 2.5, values beyond long and a string such as "5" all fail with
     * IllegalArgumentException.
     */
    public static long integer(Object value, long minimum, long maximum) {
        if (!(value instanceof Number))
            throw new IllegalArgumentException("Subscription number is missing.");
        try {
            long result = new BigDecimal(value.toString()).longValueExact();
            if (result < minimum || result > maximum) throw new ArithmeticException();
            return result;
        } catch (ArithmeticException failure) {
            throw new IllegalArgumentException("Subscription number is invalid.");
        }
    }

    /**
     * Returns a validated copy. offline_until must lie within [verified_at, verified_at + WEEK];
     * for example, verified_at 1000 allows offline_until up to 605800. A trial needs
     * trial_ends_at, and an active subscription needs paid_until, at or after offline_until.
     */
    public static JSONObject validate(JSONObject payload, String workspace) {
        if (payload == null) throw new IllegalArgumentException("Reconnect to verify the subscription.");
        JSONObject value = Json.copy(payload);
        SubscriptionCancellation.validate(value);
        String ownerId = NotePolicy.optionalIdentity(value, "owner_account_id");
        String status = value.optString("status");
        if (ownerId.isEmpty() || !Arrays.asList(
                "private_test", "needs_trial", "trial", "active", "expired").contains(status))
            throw new IllegalArgumentException("Subscription identity/status is invalid.");
        if (workspace != null && !workspace.equals(NotePolicy.optionalIdentity(value, "workspace_id")))
            throw new IllegalArgumentException("Subscription belongs to a different store.");
        String plan = NotePolicy.optionalIdentity(value, "plan_id");
        if (!plan.isEmpty() && !Arrays.asList(
                "basic", "standard", "business", "enterprise").contains(plan))
            throw new IllegalArgumentException("Subscription plan is invalid.");
        if ((Arrays.asList("trial", "active").contains(status) && plan.isEmpty()))
            throw new IllegalArgumentException("Subscription plan is missing.");
        integer(value.opt("revision"), 0, 9_000_000_000_000L);
        long verified = time(value, "verified_at", false);
        long offline = time(value, "offline_until", false);
        if (offline < verified || offline > verified + WEEK)
            throw new IllegalArgumentException("Offline verification exceeds seven days.");
        long trialStart = time(value, "trial_started_at", true);
        long trialEnd = time(value, "trial_ends_at", true);
        long paid = time(value, "paid_until", true);
        // time returns 0 for a null timestamp, so a positive trialStart means the field is
        // present.
        if (trialStart > 0 && trialEnd <= trialStart)
            throw new IllegalArgumentException("Trial dates are invalid.");
        if (("trial".equals(status) && (trialEnd == 0 || offline > trialEnd))
                || ("active".equals(status) && (paid == 0 || offline > paid)))
            throw new IllegalArgumentException("Subscription expiry is invalid.");
        if (!(value.opt("write_allowed") instanceof Boolean)
                || !(value.opt("ads_required") instanceof Boolean))
            throw new IllegalArgumentException("Subscription access flags missing.");
        if (value.optBoolean("ads_required") && !"trial".equals(status))
            throw new IllegalArgumentException("Only trial access may require ads.");
        JSONObject limits = value.optJSONObject("limits");
        if (limits == null) throw new IllegalArgumentException("Subscription limits missing.");
        integer(limits.opt("stores"), 0, 5_000);
        integer(limits.opt("products_per_store"), 0, 5_000);
        // Only private_test may leave the staff limit null.
        if (limits.isNull("staff") && !"private_test".equals(status))
            throw new IllegalArgumentException("Staff limit missing.");
        if (!limits.isNull("staff")) integer(limits.opt("staff"), 0, 5_000);
        return value;
    }

    public static boolean recoverable(String code) {
        return Arrays.asList("subscription_read_only", "subscription_store_limit",
                "subscription_staff_limit", "subscription_product_limit")
                .contains(code);
    }

    /**
     * Null yields 0 only when nullable; present values must be at least 1, so 0 always means
     * absent.
     */
    private static long time(JSONObject value, String key, boolean nullable) {
        if (value.isNull(key)) {
            if (!nullable)
                throw new IllegalArgumentException("Subscription verification time missing.");
            return 0;
        }
        return integer(value.opt(key), 1, 9_000_000_000_000L);
    }

    /**
     * Any exception, including a validation failure, yields false.
     */
    public static boolean writable(JSONObject cached, String endpoint, String account, String workspace,
                             long wall, long elapsed, long boot) {
        try {
            if (cached == null || !endpoint.equals(cached.optString("origin"))
                    || !account.equals(cached.optString("account"))
                    || !workspace.equals(cached.optString("workspace"))) return false;
            JSONObject projection = validate(cached.optJSONObject("projection"),
                    workspace.isEmpty() ? null : workspace);
            if (!projection.optString("owner_account_id").equals(cached.optString("owner"))
                    || !Arrays.asList("trial", "active").contains(projection.optString("status"))
                    || !projection.optBoolean("write_allowed")) return false;
            // Judging by the division at delta / 1_000, wall and elapsed use units a thousand
            // times finer than the projection's timestamps.
            long oldWall = integer(cached.opt("wall"), 0, Long.MAX_VALUE);
            long oldElapsed = integer(cached.opt("elapsed"), 0, Long.MAX_VALUE);
            // Reject reboots and wall-clock changes that disagree with the monotonic clock.
            if (integer(cached.opt("boot"), 0, Long.MAX_VALUE) != boot
                    || elapsed < oldElapsed || wall < oldWall - 2_000)
                return false;
            // For example, an old elapsed of 10_000 and a new one of 70_000 give a delta of
            // 60_000. Wall must also have advanced by 60_000, within 120_000, and effective is
            // then verified_at + 60.
            long delta = elapsed - oldElapsed;
            if (Math.abs(wall - oldWall - delta) > 120_000) return false;
            long effective = projection.optLong("verified_at") + delta / 1_000;
            long boundary = "trial".equals(projection.optString("status"))
                    ? projection.optLong("trial_ends_at")
                    : projection.optLong("paid_until");
            return effective < projection.optLong("offline_until") && effective < boundary;
        } catch (Exception ignored) {
            return false;
        }
    }
}
