// Stand-in for androidx.credentials.ClearCredentialStateRequest: an empty request.
package androidx.credentials;

public final class ClearCredentialStateRequest {
  public ClearCredentialStateRequest() {
  }
}
