// Stand-in for the app's backend server: staff invitations (/v1/invitations, /cancel, /respond); in-memory, for tests and the start
// command; not part of the app.
package standin;

import static standin.Backend.fail;
import static standin.Backend.o;
import static standin.Backend.put;

import java.util.Arrays;
import java.util.LinkedHashMap;
import java.util.Map;
import java.util.WeakHashMap;

import org.json.JSONArray;
import org.json.JSONObject;

final class Invitations {
  private Invitations() {}

  /** Per running backend: invitation id -> {id, workspace_id, workspace_name, email, permissions, status, revision, invited_by}. */
  private static final Map<Backend, Map<String, JSONObject>> ALL = new WeakHashMap<>();

  /** Answers method and path for the signed-in account a, or null when the path isn't one of these. */
  static Object route(Backend backend, JSONObject a, String method, String path, Map<String, String> q, JSONObject b) {
    Map<String, JSONObject> all = ALL.computeIfAbsent(backend, key -> new LinkedHashMap<>());
    switch (method + " " + path) {
      case "GET /v1/invitations": {
        // With workspace_id: the owner's pending invitations of that store; without: those sent to this account.
        String store = q.get("workspace_id");
        if (store != null) owned(backend, a, store, false);
        JSONArray rows = new JSONArray();
        for (JSONObject i : all.values())
          if ("pending".equals(i.optString("status")) && (store != null ? store.equals(i.optString("workspace_id"))
              : a.optString("email").equalsIgnoreCase(i.optString("email")))) rows.put(i);
        return o("invitations", rows);
      }
      case "POST /v1/invitations": return create(backend, all, a, b);
      case "POST /v1/invitations/cancel": {
        owned(backend, a, b.optString("workspace_id"), true);
        JSONObject i = all.get(b.optString("invitation_id"));
        if (i == null || !b.optString("workspace_id").equals(i.optString("workspace_id"))) throw fail(404, "invitation_not_found");
        return o("invitation", decide(i, b, "cancelled"));
      }
      case "POST /v1/invitations/respond": {
        JSONObject i = all.get(b.optString("invitation_id"));
        if (i == null || !a.optString("email").equalsIgnoreCase(i.optString("email"))) throw fail(404, "invitation_not_found");
        String action = b.optString("action"), status = "accept".equals(action) ? "accepted" : "declined";
        if (!Arrays.asList("accept", "decline").contains(action)) throw fail(400, "invalid_action");
        Workspaces.W w = backend.stores.all.get(i.optString("workspace_id"));
        if (w.deletedAt > 0) throw fail(410, "workspace_deleted", "workspace_id", w.id, "deleted_at", w.deletedAt);
        if (w.owner.equals(a.optString("id"))) throw fail(409, "already_member");
        boolean pending = "pending".equals(i.optString("status"));
        decide(i, b, status);
        if (pending && "accepted".equals(status)) backend.stores.member(w.id, a.optString("id"), i.optJSONObject("permissions"));
        return o("status", status, "workspace_id", w.id, "invitation", i);
      }
      default: return null;
    }
  }

  /** Body {workspace_id, invitation_id, email, permissions}: the owner invites an e-mail address; a repeat answers the same invitation. */
  private static JSONObject create(Backend backend, Map<String, JSONObject> all, JSONObject a, JSONObject b) {
    Workspaces.W w = owned(backend, a, b.optString("workspace_id"), true);
    String id = b.optString("invitation_id"), email = b.optString("email");
    JSONObject asked = b.optJSONObject("permissions"), rights = new JSONObject();
    boolean valid = id.matches(Workspaces.UUID_RE) && email.length() <= 254 && email.matches("[^\\s@]+@[^\\s@]+\\.[^\\s@]+");
    for (String section : Workspaces.SECTIONS) {
      put(rights, section, asked == null ? "none" : asked.optString(section, "none"));
      valid &= Arrays.asList("none", "view", "edit").contains(rights.optString(section));
    }
    if (!valid) throw fail(400, "invalid_invitation");
    JSONObject prior = all.get(id);
    if (prior != null) {
      if (!w.id.equals(prior.optString("workspace_id")) || !email.equals(prior.optString("email"))
          || !Workspaces.canonical(rights).equals(Workspaces.canonical(prior.optJSONObject("permissions")))) throw fail(409, "invitation_id_reused");
      return o("invitation", prior);
    }
    for (String member : w.members.keySet())
      if (email.equalsIgnoreCase(backend.accounts.get(member).optString("email"))) throw fail(409, "already_member");
    long staff = w.members.size() - 1 + all.values().stream()
        .filter(i -> w.id.equals(i.optString("workspace_id")) && "pending".equals(i.optString("status"))).count();
    if (staff >= backend.entitlement(w.owner, w.id).optJSONObject("limits").optLong("staff")) throw fail(403, "subscription_staff_limit");
    JSONObject invitation = o("id", id, "workspace_id", w.id, "workspace_name", Workspaces.name(w),
        "email", email, "permissions", rights, "status", "pending", "revision", 1, "invited_by", a.optString("name"));
    all.put(id, invitation);
    return o("invitation", invitation);
  }

  /** A pending invitation at the body's revision moves to status; the same decision repeated answers it again. */
  private static JSONObject decide(JSONObject i, JSONObject b, String status) {
    long revision = b.optLong("revision");
    if (status.equals(i.optString("status")) && i.optLong("revision") == revision + 1) return i;
    if (!"pending".equals(i.optString("status"))) throw fail(409, "invitation_not_pending");
    if (i.optLong("revision") != revision) throw fail(409, "stale_revision");
    return put(put(i, "status", status), "revision", revision + 1);
  }

  /** The store, when a is its owner; writes also need the owner's write entitlement. */
  private static Workspaces.W owned(Backend backend, JSONObject a, String workspaceId, boolean write) {
    Workspaces.W w = backend.stores.all.get(workspaceId);
    if (w == null || !w.members.containsKey(a.optString("id"))) throw fail(404, "workspace_not_found");
    if (w.deletedAt > 0) throw fail(410, "workspace_deleted", "workspace_id", w.id, "deleted_at", w.deletedAt);
    if (!w.owner.equals(a.optString("id"))) throw fail(403, "owner_required");
    if (write && !backend.entitlement(w.owner, w.id).optBoolean("write_allowed")) throw fail(403, "subscription_read_only");
    return w;
  }
}
