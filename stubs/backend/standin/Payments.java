// Stand-in for the app's backend server: plan catalog, subscription orders, receipts, the payment QR and cancellation at period
// end (/v1/subscription/...); in-memory, for tests and the start command; not part of the app.
package standin;

import static standin.Backend.DAY;
import static standin.Backend.fail;
import static standin.Backend.now;
import static standin.Backend.o;
import static standin.Backend.put;

import java.awt.image.BufferedImage;
import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.util.Arrays;
import java.util.Base64;
import java.util.LinkedHashMap;
import java.util.Map;
import java.util.UUID;
import java.util.WeakHashMap;

import javax.imageio.ImageIO;

import org.json.JSONArray;
import org.json.JSONObject;

/**
 * Payments answer unpaid: an order waits for a receipt, then for the owner's review, which only a test's call
 * ({@link #review}) gives; approval is the one thing here that marks an account paid.
 */
public final class Payments {
  private Payments() {}

  /** Monthly prices in centavos; annual is ten months. Enterprise is quoted, never sold here. */
  static final long[] MONTHLY = {29_900, 59_900, 129_900};
  /** Per running backend: order id -> {id, owner_account_id, plan_id, period, currency, amount_minor, status, revision, ...}. */
  private static final Map<Backend, Map<String, JSONObject>> ALL = new WeakHashMap<>();

  /** Answers method and path for the signed-in account a, or null when the path isn't one of these. */
  static Object route(Backend backend, JSONObject a, String method, String path, Map<String, String> q, JSONObject b) {
    Map<String, JSONObject> orders = ALL.computeIfAbsent(backend, key -> new LinkedHashMap<>());
    String owner = a.optString("id");
    switch (method + " " + path) {
      case "GET /v1/subscription/plans": {
        JSONArray plans = new JSONArray();
        for (int i = 0; i < Backend.PLANS.length; i++) {
          long[] limits = Backend.LIMITS[i];
          JSONObject plan = o("id", Backend.PLANS[i], "currency", "PHP", "purchasable", i < MONTHLY.length,
              "limits", o("stores", limits[0], "products_per_store", limits[1], "staff", limits[2]));
          if (i < MONTHLY.length) put(put(plan, "monthly_amount_minor", MONTHLY[i]), "annual_amount_minor", MONTHLY[i] * 10);
          plans.put(plan);
        }
        return o("plans", plans);
      }
      case "GET /v1/subscription/orders": {
        JSONArray rows = new JSONArray();
        for (JSONObject order : orders.values()) if (owner.equals(order.optString("owner_account_id"))) rows.put(order);
        return o("orders", rows);
      }
      case "POST /v1/subscription/orders": return o("order", create(backend, orders, owner, b.optString("request_id"),
          b.optString("plan_id"), b.optString("period")));
      case "POST /v1/subscription/orders/receipt": {
        JSONObject order = owned(orders, owner, b.optString("order_id"));
        if (!"awaiting_receipt".equals(order.optString("status"))) throw fail(409, "subscription_order_not_awaiting_receipt");
        byte[] image;
        try { image = Base64.getDecoder().decode(b.optString("base64")); } catch (IllegalArgumentException bad) { image = new byte[0]; }
        boolean png = image.length > 8 && (image[0] & 255) == 0x89 && image[1] == 'P',
            jpeg = image.length > 3 && (image[0] & 255) == 0xff && (image[1] & 255) == 0xd8;
        if (!("image/png".equals(b.optString("content_type")) ? png
            : "image/jpeg".equals(b.optString("content_type")) && jpeg)) throw fail(400, "invalid_receipt");
        return o("order", next(order, "pending_review", "receipt_submitted", true));
      }
      case "POST /v1/subscription/orders/cancel": {
        JSONObject order = owned(orders, owner, b.optString("order_id"));
        if (!Arrays.asList("awaiting_receipt", "pending_review").contains(order.optString("status")))
          throw fail(409, "subscription_order_finished");
        if (order.optLong("revision") != b.optLong("revision")) throw fail(409, "stale_revision");
        return o("order", next(order, "cancelled"));
      }
      case "GET /v1/subscription/qr": return qr();
      case "POST /v1/subscription/cancel": {
        // Body {revision}: the owner's trial or paid period ends without renewal; access runs to its end.
        JSONObject current = backend.entitlement(owner, null), plan = backend.plan(owner);
        if (!Arrays.asList("trial", "active").contains(current.optString("status"))) throw fail(409, "subscription_not_cancellable");
        if (current.optLong("revision") != b.optLong("revision")) throw fail(409, "stale_revision");
        if (!plan.optBoolean("cancel_at_period_end"))
          put(put(put(plan, "cancel_at_period_end", true), "cancellation_requested_at", now()), "revision", plan.optLong("revision") + 1);
        return o("subscription", backend.entitlement(owner, null));
      }
      default: return null;
    }
  }

  /** An unfinished order for the owner at the quoted price; a repeated request_id answers the same order. */
  private static JSONObject create(Backend backend, Map<String, JSONObject> orders, String owner, String id, String plan, String period) {
    int index = Arrays.asList(Backend.PLANS).indexOf(plan);
    if (!id.matches(Workspaces.UUID_RE) || index < 0 || index >= MONTHLY.length || !Arrays.asList("monthly", "annual").contains(period))
      throw fail(400, "invalid_order");
    JSONObject prior = orders.get(id);
    if (prior != null) {
      if (!owner.equals(prior.optString("owner_account_id")) || !plan.equals(prior.optString("plan_id"))
          || !period.equals(prior.optString("period"))) throw fail(409, "request_id_reused");
      return prior;
    }
    for (JSONObject order : orders.values())
      if (owner.equals(order.optString("owner_account_id"))
          && Arrays.asList("awaiting_receipt", "pending_review").contains(order.optString("status")))
        throw fail(409, "subscription_order_pending");
    Object paid = backend.entitlement(owner, null).opt("paid_until");
    long start = paid instanceof Number ? Math.max(now(), ((Number) paid).longValue()) : now();
    boolean annual = "annual".equals(period);
    JSONObject order = o("id", id, "request_id", id, "owner_account_id", owner, "plan_id", plan, "period", period, "currency", "PHP",
        "amount_minor", MONTHLY[index] * (annual ? 10 : 1), "status", "awaiting_receipt", "revision", 1, "receipt_submitted", false,
        "created_at", now(), "quote_expires_at", now() + DAY, "current_paid_until", paid,
        "paid_until", start + (annual ? 365 : 30) * DAY);
    orders.put(id, order);
    return order;
  }

  private static JSONObject owned(Map<String, JSONObject> orders, String owner, String id) {
    JSONObject order = orders.get(id);
    if (order == null || !owner.equals(order.optString("owner_account_id"))) throw fail(404, "subscription_order_not_found");
    return order;
  }

  /** The order moved to status at the next revision, with any extra key/value pairs. */
  private static JSONObject next(JSONObject order, String status, Object... extra) {
    for (int i = 0; i < extra.length; i += 2) put(order, (String) extra[i], extra[i + 1]);
    return put(put(order, "status", status), "revision", order.optLong("revision") + 1);
  }

  /** The receiving QR: a PNG of dark and light modules. */
  private static byte[] qr() {
    BufferedImage image = new BufferedImage(29, 29, BufferedImage.TYPE_INT_RGB);
    for (int x = 0; x < 29; x++)
      for (int y = 0; y < 29; y++) image.setRGB(x, y, (x * 7 + y * 13) % 3 == 0 ? 0 : 0xffffff);
    ByteArrayOutputStream out = new ByteArrayOutputStream();
    try {
      ImageIO.write(image, "png", out);
    } catch (IOException error) {
      throw new IllegalStateException(error);
    }
    return out.toByteArray();
  }

  // ---- Test-only calls -------------------------------------------------------------------

  /** Saves an unfinished payment request (awaiting a receipt) for the owner (email or account id); returns its id. */
  public static String request(String account, String plan, String period) {
    synchronized (Backend.class) {
      Backend backend = Backend.start();
      String owner = backend.find(account).optString("id");
      return create(backend, ALL.computeIfAbsent(backend, key -> new LinkedHashMap<>()), owner,
          UUID.randomUUID().toString(), plan, period).optString("id");
    }
  }

  /** The owner's review of a receipt: approval extends the paid period on the order's plan; otherwise it is rejected. */
  public static void review(String orderId, boolean approve) {
    synchronized (Backend.class) {
      Backend backend = Backend.start();
      JSONObject order = ALL.computeIfAbsent(backend, key -> new LinkedHashMap<>()).get(orderId);
      if (order == null || !"pending_review".equals(order.optString("status"))) throw new IllegalArgumentException("No receipt to review");
      next(order, approve ? "approved" : "rejected");
      if (!approve) return;
      JSONObject plan = backend.plan(order.optString("owner_account_id"));
      put(put(put(put(put(plan, "plan_id", order.optString("plan_id")), "paid_until", order.optLong("paid_until")),
          "cancel_at_period_end", false), "cancellation_requested_at", null), "revision", plan.optLong("revision") + 1);
    }
  }
}
