/*
 * Validates loss and damage input and events by reusing the sales rules. payload checks the form
 * values. validate rewrites a loss event as a sale-shaped movement so that SalesPolicy.validate
 * applies, then checks the loss-only fields.
 */
package com.valbelix.inventoryworkspace;

import java.util.Arrays;
import java.util.Iterator;

import org.json.JSONObject;

public final class LossPolicy {
    private LossPolicy() { }

    /**
     * Rejects any key other than quantity_milli, loss_type and reason. The quantity goes through
     * the sales quantity check, and the reason goes through Rules.text with limit 500.
     */
    public static void payload(JSONObject values) {
        Iterator<String> keys = values.keys();
        while (keys.hasNext()) {
            if (!Arrays.asList(
                "quantity_milli", "loss_type", "reason"
            ).contains(keys.next())) {
                throw new IllegalArgumentException("Unexpected loss property.");
            }
        }
        SalesPolicy.quantity(values.opt("quantity_milli"));
        if (!Arrays.asList("loss", "damage").contains(
            values.optString("loss_type")
        )) {
            throw new IllegalArgumentException(
                "Choose Loss or Damage."
            );
        }
        Rules.text(values.optString("reason"), 500, true);
    }

    public static void validate(JSONObject loss, boolean server) {
        if (loss == null || !Arrays.asList("loss", "undo").contains(
            loss.optString("kind")
        )) {
            throw new IllegalArgumentException("Invalid loss event.");
        }
        // loss_id becomes sale_id, kind loss maps to sale and undo stays undo, so a loss is
        // checked like a sale.
        JSONObject movement = Json.copy(loss);
        Json.put(movement, "sale_id", loss.optString("loss_id"));
        Json.put(
            movement,
            "kind",
            "loss".equals(loss.optString("kind")) ? "sale" : "undo"
        );
        SalesPolicy.validate(movement, server);
        if (!Arrays.asList("loss", "damage").contains(
            loss.optString("loss_type")
        )) {
            throw new IllegalArgumentException(
                "Invalid loss type."
            );
        }
        Rules.text(loss.optString("reason"), 500, true);
    }

}
