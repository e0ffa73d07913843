// Stand-in for androidx.credentials.exceptions.NoCredentialException: no credential (account) is
// available on the device.
package androidx.credentials.exceptions;

public final class NoCredentialException extends GetCredentialException {
  public NoCredentialException(String message) {
    super(message);
  }
}
