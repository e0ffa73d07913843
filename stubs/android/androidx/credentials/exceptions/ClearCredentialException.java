// Stand-in for androidx.credentials.exceptions.ClearCredentialException: failure of
// clearCredentialStateAsync. The stand-in never clears unsuccessfully, so no subclass exists.
package androidx.credentials.exceptions;

public abstract class ClearCredentialException extends Exception {
  protected ClearCredentialException(String message) {
    super(message);
  }
}
