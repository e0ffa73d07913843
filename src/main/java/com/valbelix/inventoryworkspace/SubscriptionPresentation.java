/*
 * Turns a subscription record and a plan catalog, both JSON, into display text for the
 * subscription screen, and holds the screen's own UI state. State keeps the chosen billing period
 * for each plan and resets itself whenever it is bound to a different scope. Model checks the
 * current record through SubscriptionPolicy.validate and derives the title, description, limit
 * texts and trial end from it. It then parses each catalog entry into a Plan, skipping entries
 * that fail and later duplicates of an id. The static helpers format plan names, minor-unit prices
 * and the remaining trial time.
 */
package com.valbelix.inventoryworkspace;

import java.util.ArrayList;
import java.util.Collections;
import java.util.HashMap;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;

import org.json.JSONArray;
import org.json.JSONObject;

/** Subscription state and plan catalog presentation. */
public final class SubscriptionPresentation {
    private SubscriptionPresentation() {}

    public static final class State {
        /**
         * Compared by bind; any change of scope clears every other field of this state.
         */
        private String scope = "";
        /**
         * Maps a plan id to "monthly" or "annual". Values only arrive through select, so no other
         * period can be stored, and a plan with no entry reads as monthly in period.
         */
        private final Map<String, String> periods = new HashMap<>();
        public boolean plans;
        public int scroll;
        public String review = "";
        public String notice = "";

        /**
         * Binding the same scope again returns early, so scroll position, the open plan list and
         * the chosen periods survive repeated binds.
         */
        public void bind(String nextScope) {
            if (scope.equals(nextScope)) return;
            scope = nextScope;
            plans = false;
            scroll = 0;
            review = "";
            notice = "";
            periods.clear();
        }

        public String period(String plan) {
            return periods.containsKey(plan) ? periods.get(plan) : "monthly";
        }

        /**
         * Only basic, standard and business accept a period, so enterprise and unknown ids are
         * rejected. The exception message is user-facing, and periods is left unchanged when it is
         * thrown.
         */
        public void select(String plan, String value) {
            if (!java.util.Arrays.asList("basic", "standard", "business").contains(plan)
                    || !java.util.Arrays.asList("monthly", "annual").contains(value))
                throw new IllegalArgumentException("Choose an available billing period.");
            periods.put(plan, value);
        }
    }

    /**
     * Holds one display-ready catalog entry. The constructor throws IllegalArgumentException for
     * an unknown id, a currency other than PHP, or missing limits, and Model catches this to drop
     * the entry.
     */
    public static final class Plan {
        public final String id, title, description, monthly, annual, saving;
        public final String stores, staff, products;
        public final boolean purchasable;

        Plan(JSONObject plan) {
            id = plan.optString("id");
            if (!java.util.Arrays.asList("basic", "standard", "business", "enterprise").contains(id)
                    || !"PHP".equals(plan.optString("currency")))
                throw new IllegalArgumentException("Plan catalog unavailable.");
            title = SubscriptionPresentation.name(id);
            description = "basic".equals(id) ? "A simple start for your store"
                    : "standard".equals(id) ? "More room to grow"
                    : "business".equals(id) ? "For a growing operation" : "A plan tailored to your business";
            // Enterprise is never purchasable, whatever its flag says, and a missing flag reads as
            // false.
            purchasable = !"enterprise".equals(id) && plan.optBoolean("purchasable");
            JSONObject limits = plan.optJSONObject("limits");
            // Limits must be present even for entries that are not purchasable, although they are
            // only read when the plan is purchasable.
            if (limits == null) throw new IllegalArgumentException("Plan limits unavailable.");
            // Non-purchasable plans get empty price and limit texts, so their amounts and limits
            // are never checked.
            if (!purchasable) monthly = annual = saving = stores = staff = products = "";
            else {
                // Amounts are in minor units, bounded to 1 through 9,000,000,000,000. This keeps
                // amount * 12 and annualAmount * 100 well inside the long range.
                long amount = SubscriptionPolicy.integer(plan.opt("monthly_amount_minor"), 1, 9_000_000_000_000L);
                long annualAmount = SubscriptionPolicy.integer(plan.opt("annual_amount_minor"), 1, 9_000_000_000_000L);
                monthly = price(amount);
                annual = price(annualAmount);
                // Worked example with a monthly amount of 50000: an annual amount of 500000 is
                // exactly 10 times, giving "2 months included". An annual amount of 540000 gives
                // 100 - 54000000/600000 = "Save 10%". An annual amount of 550000 gives 100 - 91 =
                // "Save 9%", because the division truncates. An annual amount of 600000 or more
                // gives no saving text.
                saving = annualAmount == amount * 10 ? "2 months included"
                        : annualAmount < amount * 12
                        ? "Save " + (100 - (annualAmount * 100 / (amount * 12))) + "%" : "";
                // Stores and products per store must be at least 1, while staff may be 0. All
                // three are capped at 5000.
                long store = SubscriptionPolicy.integer(limits.opt("stores"), 1, 5000);
                long seat = SubscriptionPolicy.integer(limits.opt("staff"), 0, 5000);
                long item = SubscriptionPolicy.integer(limits.opt("products_per_store"), 1, 5000);
                // The singular form is used only for exactly 1, so zero staff reads "0 staff
                // members across subscription".
                stores = NumberText.integer(store) + (store == 1 ? " store" : " stores");
                staff = NumberText.integer(seat) + (seat == 1 ? " staff member" : " staff members")
                        + " across subscription";
                products = NumberText.integer(item) + " active products per store";
            }
        }
    }

    /**
     * An immutable snapshot for one render, built from the current subscription record, the plan
     * catalog, connection flags and the current time.
     */
    public static final class Model {
        public final String title, description, products, staff, stores;
        public final boolean owner, trialEligible, loading, failed, recovery;
        public final List<Plan> plans;
        /** End of the running trial for a connected owner, or 0. */
        public final long trialEnd;
        public final SubscriptionCancellation.State cancellation;

        public Model(JSONObject current, JSONArray catalog, boolean isOwner, boolean connected,
                boolean verifying, boolean verificationFailed, boolean locallyRecoverable, long now) {
            // Cancellation state gets the raw record before validation, so it is built even when
            // validation fails below.
            this.cancellation = new SubscriptionCancellation.State(current, isOwner, connected,
                    verifying, verificationFailed, now);
            owner = isOwner;
            loading = verifying;
            failed = verificationFailed;
            recovery = locallyRecoverable;
            JSONObject verified = null;
            // Any RuntimeException from validation leaves verified null, the same as a missing
            // record, so the screen shows the checking or unavailable text. A workspace id is
            // passed only when the record has one; otherwise null is passed.
            if (current != null) try {
                verified = SubscriptionPolicy.validate(current, current.has("workspace_id")
                        ? current.optString("workspace_id") : null);
            } catch (RuntimeException ignored) {}
            // Nonzero only for a connected owner whose verified trial ends after now.
            // trial_ends_at and now must be in the same unit.
            trialEnd = verified != null && isOwner && connected && "trial".equals(verified.optString("status"))
                    && verified.optLong("trial_ends_at") > now ? verified.optLong("trial_ends_at") : 0;
            if (verified == null) {
                title = verifying ? "Checking your plan" : "Plan unavailable";
                description = verifying ? "Please wait while we verify your plan."
                        : "Your plan could not be verified. Open plans to try again.";
                // An em dash stands in for all three limit texts while nothing is verified.
                products = staff = stores = "—";
                trialEligible = false;
            } else {
                String status = verified.optString("status");
                String id = verified.optString("plan_id");
                boolean trial = "trial".equals(status);
                // A trial or active plan counts as usable only while connected. Offline, it falls
                // through to the ended or needs-verification descriptions.
                boolean usable = java.util.Arrays.asList("trial", "active").contains(status) && connected;
                title = name(id) + (trial && usable ? " trial" : "");
                // Whole days between trial start and end, divided by 86,400 and truncated. For
                // example, starts 1,209,600 apart give a "14-day trial". With no recorded start
                // the value is 0, which gives "Trial access".
                long trialDays = verified.optLong("trial_started_at") > 0
                        ? (verified.optLong("trial_ends_at") - verified.optLong("trial_started_at")) / 86_400 : 0;
                // Checked in order: non-owners, a usable trial, a usable active plan, an ended
                // plan (expired, or a trial past its end), a plan awaiting a trial, and finally
                // the catch-all verification message.
                description = !isOwner ? "Your store owner manages this plan."
                        : usable && trial ? (trialDays > 0 ? trialDays + "-day trial" : "Trial access")
                        : usable ? "Your current subscription"
                        : "expired".equals(status) || trial && verified.optLong("trial_ends_at") <= now
                        ? "Your plan has ended. Choose a plan to continue."
                        : java.util.Arrays.asList("private_test", "needs_trial").contains(status)
                        ? "Explore plans or start your eligible trial." : "Your plan needs online verification.";
                // count shows "Not specified" for any limit key that is missing or JSON null.
                JSONObject limits = verified.optJSONObject("limits");
                stores = count(limits, "stores");
                staff = count(limits, "staff");
                products = count(limits, "products_per_store");
                // Eligible only for an owner whose status is private_test or needs_trial, with no
                // trial start on record and paid_until missing or not after now.
                trialEligible = isOwner && java.util.Arrays.asList("private_test", "needs_trial").contains(status)
                        && verified.isNull("trial_started_at") && verified.optLong("paid_until", 0) <= now;
            }
            List<Plan> catalogItems = new ArrayList<>();
            Set<String> seen = new HashSet<>();
            // Each entry is parsed on its own, so one bad entry does not hide the rest. Catalog
            // order is kept, and the first entry with a given id wins.
            if (catalog != null) for (int i = 0; i < catalog.length(); i += 1) try {
                Plan plan = new Plan(Json.at(catalog, i));
                if (seen.add(plan.id)) catalogItems.add(plan);
            } catch (RuntimeException ignored) {}
            plans = Collections.unmodifiableList(catalogItems);
        }

        private static String count(JSONObject limits, String key) {
            return limits.isNull(key) ? "Not specified" : NumberText.integer(limits.optLong(key));
        }

        /**
         * Linear search over the parsed catalog. Returns null for an id that is absent or was
         * dropped while parsing.
         */
        public Plan plan(String id) {
            for (Plan plan : plans) if (plan.id.equals(id)) return plan;
            return null;
        }
    }

    /**
     * Any other value, including null, reads as "No active plan".
     */
    public static String name(String plan) {
        return "basic".equals(plan) ? "Basic" : "standard".equals(plan) ? "Standard"
                : "business".equals(plan) ? "Business" : "enterprise".equals(plan) ? "Enterprise" : "No active plan";
    }

    /**
     * Whole amounts drop the decimals: 50000 is formatted as the integer 500, while 50050 goes
     * through NumberText.scaled with two decimal places.
     */
    private static String price(long minor) {
        return "PHP " + (minor % 100 == 0 ? NumberText.integer(minor / 100) : NumberText.scaled(minor, 2));
    }

    /**
     * Both times are in seconds. For example, 90000 seconds remaining gives 25 hours, which reads
     * "1 day, 1 hour". A partial hour is dropped, and anything under 3600 seconds gets its own
     * message.
     */
    public static String trialRemaining(long endAt, long now) {
        long remaining = endAt - now;
        if (remaining <= 0) return "Trial has ended";
        if (remaining < 3600) return "Time remaining: less than 1 hour";
        long hours = remaining / 3600;
        long days = hours / 24;
        long leftover = hours % 24;
        return "Time remaining: " + days + (days == 1 ? " day, " : " days, ")
                + leftover + (leftover == 1 ? " hour" : " hours");
    }
}
