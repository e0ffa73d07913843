// Stand-in for androidx.credentials.GetCredentialRequest: the list of options from its builder,
// read by the stand-in CredentialManager.
package androidx.credentials;

import java.util.ArrayList;
import java.util.List;

public final class GetCredentialRequest {
  private final List<CredentialOption> options;

  private GetCredentialRequest(List<CredentialOption> options) {
    this.options = options;
  }

  List<CredentialOption> options() {
    return options;
  }

  public static final class Builder {
    private final List<CredentialOption> options = new ArrayList<>();

    public Builder() {
    }

    public Builder addCredentialOption(CredentialOption option) {
      options.add(option);
      return this;
    }

    public GetCredentialRequest build() {
      // An empty option list builds without error here, while androidx.credentials rejects a
      // request with no options.
      return new GetCredentialRequest(List.copyOf(options));
    }
  }
}
