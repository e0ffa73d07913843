// Stand-in for the Google ID library's GoogleIdTokenCredential: a CustomCredential of type
// TYPE_GOOGLE_ID_TOKEN_CREDENTIAL whose Bundle holds the ID token; createFrom(Bundle) reads it back.
package com.google.android.libraries.identity.googleid;

import android.os.Bundle;

import androidx.credentials.CustomCredential;

public final class GoogleIdTokenCredential extends CustomCredential {
  public static final String TYPE_GOOGLE_ID_TOKEN_CREDENTIAL =
      "com.google.android.libraries.identity.googleid.TYPE_GOOGLE_ID_TOKEN_CREDENTIAL";

  private static final String ID_TOKEN_KEY =
      "com.google.android.libraries.identity.googleid.BUNDLE_KEY_ID_TOKEN";

  private final String idToken;

  /** Used by the stand-in CredentialManager to hand out a token. */
  public GoogleIdTokenCredential(String idToken) {
    super(TYPE_GOOGLE_ID_TOKEN_CREDENTIAL, bundle(idToken));
    this.idToken = idToken;
  }

  private static Bundle bundle(String idToken) {
    Bundle data = new Bundle();
    data.putString(ID_TOKEN_KEY, idToken);
    return data;
  }

  public static GoogleIdTokenCredential createFrom(Bundle data) {
    String idToken = data == null ? null : data.getString(ID_TOKEN_KEY);
    if (idToken == null || idToken.isEmpty()) {
      // A missing or empty token throws IllegalArgumentException here, where the Google ID library
      // throws GoogleIdTokenParsingException.
      throw new IllegalArgumentException("Bundle holds no Google ID token.");
    }
    return new GoogleIdTokenCredential(idToken);
  }

  public String getIdToken() {
    return idToken;
  }
}
