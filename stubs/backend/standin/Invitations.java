// Stand-in for the app's backend server: staff invitations (/v1/invitations, /cancel, /respond); in-memory, for tests and the start
// command; not part of the app.
package standin;

import java.util.Map;

import org.json.JSONObject;

final class Invitations {
  private Invitations() {}

  /** Answers method and path for the signed-in account a, or null when the path isn't one of these. */
  static Object route(Backend backend, JSONObject a, String method, String path, Map<String, String> q, JSONObject b) {
    return null;
  }
}
