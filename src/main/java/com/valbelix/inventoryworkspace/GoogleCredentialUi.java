/*
 * Asks Credential Manager for a Google ID token for a given client id and nonce, and hands either
 * the token or a mapped error to the Selection completion. It can also clear the provider's
 * credential state and report the outcome to a cleanup completion. Both kinds of callback run on
 * the activity's UI thread. The cancellation field holds the signal of the one chooser request
 * that can be pending. choose, clear and cancel all cancel that signal first, so starting anything
 * new aborts an earlier selection.
 */
package com.valbelix.inventoryworkspace;

import android.app.Activity;
import android.os.CancellationSignal;

import androidx.credentials.ClearCredentialStateRequest;
import androidx.credentials.Credential;
import androidx.credentials.CredentialManager;
import androidx.credentials.CredentialManagerCallback;
import androidx.credentials.CustomCredential;
import androidx.credentials.GetCredentialRequest;
import androidx.credentials.GetCredentialResponse;
import androidx.credentials.exceptions.ClearCredentialException;
import androidx.credentials.exceptions.GetCredentialException;
import androidx.credentials.exceptions.NoCredentialException;

import com.google.android.libraries.identity.googleid.GetSignInWithGoogleOption;
import com.google.android.libraries.identity.googleid.GoogleIdTokenCredential;

/** Bridges only Credential Manager's cancellable activity-bound UI and callback to the core link owner. */
public final class GoogleCredentialUi implements NativeGoogleUi {
    private final Activity activity;
    private final CredentialManager manager;
    private CancellationSignal cancellation;

    public GoogleCredentialUi(Activity activity) {
        this.activity = activity;
        manager = CredentialManager.create(activity);
    }

    @Override
    public void choose(String clientId, String nonce, NativeGoogleLink.Selection completion) {
        // Cancel the earlier chooser before the field is replaced, because once it is overwritten
        // that request could no longer be cancelled.
        cancel();
        cancellation = new CancellationSignal();
        // The nonce is passed into the Google ID option so that it is bound into the token the
        // request returns.
        GetSignInWithGoogleOption option = new GetSignInWithGoogleOption.Builder(clientId).setNonce(nonce).build();
        GetCredentialRequest request = new GetCredentialRequest.Builder().addCredentialOption(option).build();
        // This executor posts each callback onto the activity's UI thread, so the completion
        // always runs there.
        manager.getCredentialAsync(activity, request, cancellation, runnable -> activity.runOnUiThread(runnable),
                new CredentialManagerCallback<GetCredentialResponse, GetCredentialException>() {
                    @Override public void onResult(GetCredentialResponse result) {
                        try {
                            Credential credential = result.getCredential();
                            // Any credential that is not a CustomCredential of the Google ID token
                            // type is rejected here. The throw lands in the catch below, so it
                            // surfaces as the same invalid-response error as a parse failure in
                            // createFrom.
                            if (!(credential instanceof CustomCredential)
                                    || !GoogleIdTokenCredential.TYPE_GOOGLE_ID_TOKEN_CREDENTIAL
                                    .equals(credential.getType()))
                                throw new IllegalArgumentException();
                            GoogleIdTokenCredential typed = GoogleIdTokenCredential.createFrom(credential.getData());
                            completion.complete(typed.getIdToken(), null);
                        } catch (Exception x) {
                            completion.complete(null, new IllegalStateException("Google credential response is invalid."));
                        }
                    }

                    // NoCredentialException becomes NoGoogleCredential, which callers can tell
                    // apart. User cancellation and every other failure collapse into one
                    // IllegalStateException.
                    @Override public void onError(GetCredentialException x) {
                        completion.complete(null, x instanceof NoCredentialException
                                ? new NativeGoogleLink.NoGoogleCredential()
                                : new IllegalStateException("Google sign-in cancelled or unavailable."));
                    }
                });
    }

    /**
     * Clearing uses the caller's signal, not the chooser field. The cancel call only aborts a
     * pending choose.
     */
    @Override public void clear(CancellationSignal signal, NativeGoogleCleanup.Completion completion) {
        cancel();
        manager.clearCredentialStateAsync(new ClearCredentialStateRequest(), signal,
                runnable -> activity.runOnUiThread(runnable),
                new CredentialManagerCallback<Void, ClearCredentialException>() {
                    @Override public void onResult(Void result) { completion.complete(null); }
                    @Override public void onError(ClearCredentialException x) {
                        completion.complete(new IllegalStateException("Google provider cleanup unavailable."));
                    }
                });
    }

    /**
     * A second call finds the field null and does nothing. Clearing it means a later choose starts
     * with nothing pending.
     */
    @Override public void cancel() {
        if (cancellation != null) cancellation.cancel();
        cancellation = null;
    }
}
