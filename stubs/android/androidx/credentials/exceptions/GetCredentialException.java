// Stand-in for androidx.credentials.exceptions.GetCredentialException: base failure of
// getCredentialAsync.
package androidx.credentials.exceptions;

public abstract class GetCredentialException extends Exception {
  protected GetCredentialException(String message) {
    super(message);
  }
}
