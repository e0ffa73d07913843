package com.valbelix.inventoryworkspace;

import android.app.AlertDialog;
import android.content.Intent;

import org.json.JSONArray;
import org.json.JSONObject;

/** The store's plan: the plan screen and the free trial. */
final class PlanScreens {
    private final MainActivity activity;

    PlanScreens(MainActivity activity) { this.activity = activity; }

    /** The plan screen, from the cached entitlement of the open activity.store. */
    void open() {
        JSONObject session = activity.session();
        JSONObject entry = CustomerAccess.entry(activity, activity.store.origin, activity.store.accountId, activity.store.workspaceId);
        SubscriptionPresentation.Model model = new SubscriptionPresentation.Model(
                entry == null ? null : entry.optJSONObject("projection"), new JSONArray(),
                "owner".equals(activity.store.meta("role", "member")), !activity.store.blocked(), false, entry == null, false,
                System.currentTimeMillis() / 1000);
        SubscriptionPresentation.State state = new SubscriptionPresentation.State();
        state.bind(MainActivity.scope(session));
        SubscriptionScreen.Actions actions = new SubscriptionScreen.Actions() {
            @Override public void back() { activity.home(); }
            @Override public void opened() {}
            @Override public void retry() { activity.sync(); open(); }
            @Override public void history() {}
            @Override public void recovery() {}
            @Override public void trial() { startTrial(); }
            @Override public void unsubscribe() {}
            @Override public void quote(String plan, String period) {}
        };
        activity.page = "plan";
        activity.setContentView(new SubscriptionScreen(activity, model, state, true, "classic", actions));
    }

    /** The owner confirms, then the service starts the free trial and its entitlement is cached. */
    void startTrial() {
        new AlertDialog.Builder(activity).setTitle("Start your 30-day trial?")
                .setMessage("Store writes are allowed until the trial ends.")
                .setPositiveButton("Start trial", (dialog, which) -> activity.background(() -> {
                    JSONObject answer = activity.api().post("/v1/subscription/trial", new JSONObject());
                    CustomerAccess.cache(activity, activity.session(), answer.optJSONObject("subscription"), null);
                    return answer;
                }, (answer, error) -> {
                    if (error != null) activity.toast(error.getMessage());
                    activity.sync();
                    open();
                })).setNegativeButton("Cancel", null).show();
    }

    /** Answers the activity results this part started; false for any other. */
    boolean result(int request, int result, Intent data) { return false; }
}
