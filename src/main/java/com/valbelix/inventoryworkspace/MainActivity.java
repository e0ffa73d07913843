package com.valbelix.inventoryworkspace;

import android.app.Activity;
import android.os.Bundle;
import android.widget.Button;
import android.widget.EditText;
import android.widget.TextView;

import java.io.IOException;
import java.util.function.Supplier;

import org.json.JSONArray;
import org.json.JSONObject;

/** The launcher: creates the app's parts, sets them going and shows their screens. */
public final class MainActivity extends Activity {
    private StrolWelcome welcome;

    @Override
    protected void onCreate(Bundle state) {
        super.onCreate(state);
        // Opening the local stores runs their start-up migration and retries their cleanup.
        try (LocalStores stores = new LocalStores(this)) { stores.pendingCleanup(); }
        retryPurges();
        showWelcome(false);
    }

    /** Retries every store erasure that an earlier run confirmed but did not finish. */
    private void retryPurges() {
        JSONArray pending;
        try (StoreDirectory directory = new StoreDirectory(this)) { pending = directory.pending(); }
        for (int index = 0; index < pending.length(); index++) {
            JSONObject target = Json.at(pending, index);
            try {
                Store.eraseConfirmed(this, target.optString("origin"), target.optString("account"),
                        target.optString("workspace"));
            } catch (IOException | RuntimeException kept) {
                // The purge entry stays and is retried at the next start.
            }
        }
    }

    private void showWelcome(boolean locked) {
        welcome = new StrolWelcome(this, locked, 0L, () -> {}, () -> {}, () -> {}, () -> {});
        setContentView(welcome);
    }

    @Override
    protected void onResume() {
        super.onResume();
        if (welcome != null) welcome.running(true);
    }

    @Override
    protected void onPause() {
        if (welcome != null) welcome.running(false);
        super.onPause();
    }

    public void lambdaOrderLineDialog(String label, TextView summary, Supplier valueSupplier, EditText input,
            TextView total, JSONObject item, Button[] buttons) {
    }
}
