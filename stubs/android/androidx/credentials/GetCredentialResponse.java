// Stand-in for androidx.credentials.GetCredentialResponse: wraps the credential that was chosen.
package androidx.credentials;

public final class GetCredentialResponse {
  private final Credential credential;

  /**
   * This constructor is package-private here; androidx.credentials makes it public.
   */
  GetCredentialResponse(Credential credential) {
    this.credential = credential;
  }

  public Credential getCredential() {
    return credential;
  }
}
