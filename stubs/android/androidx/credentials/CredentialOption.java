// Stand-in for androidx.credentials.CredentialOption: base type of the options added to a
// GetCredentialRequest.
package androidx.credentials;

public abstract class CredentialOption {
  /**
   * Takes no type or request data here, unlike androidx.credentials, whose options carry both.
   */
  protected CredentialOption() {
  }
}
