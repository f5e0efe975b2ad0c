package com.ralravik.clientgs.account;

import android.app.Activity;
import android.os.CancellationSignal;
import android.os.Handler;
import android.os.Looper;

import androidx.credentials.Credential;
import androidx.credentials.CredentialManager;
import androidx.credentials.CredentialManagerCallback;
import androidx.credentials.CustomCredential;
import androidx.credentials.GetCredentialRequest;
import androidx.credentials.GetCredentialResponse;
import androidx.credentials.exceptions.GetCredentialCancellationException;
import androidx.credentials.exceptions.GetCredentialException;

import com.google.android.libraries.identity.googleid.GetSignInWithGoogleOption;
import com.google.android.libraries.identity.googleid.GoogleIdTokenCredential;

import java.util.concurrent.Executor;

/**
 * The native Google sign-in ceremony. It runs the Credential Manager
 * ceremony and hands back Google's id token through the callback; it makes
 * no network calls of its own.
 */
public final class RanGoogleSignIn {
    /**
     * Result codes passed as the first argument of Callback.onResult.
     */
    public static final int CANCELLED = 1;
    public static final int DONE = 0;
    public static final int FAILED = 2;

    private RanGoogleSignIn() {}

    /** Receives the outcome once, on the UI thread, when the ceremony ends. */
    public interface Callback {
        /**
         * code is DONE, CANCELLED or FAILED. token is the empty string unless code is DONE. detail
         * is "" on DONE and otherwise a short single-line description.
         */
        void onResult(int code, String token, String detail);
    }

    /**
     * Start the sign-in ceremony.
     *
     * @param webClientId the web client id the id token is requested for
     * @param nonce       passed into the token request
     */
    public static void signIn(final Activity activity,
                              final String webClientId,
                              final String nonce,
                              final Callback callback) {
        // Callers may call from any thread; the ceremony is always started from the UI thread.
        activity.runOnUiThread(new Runnable() {
            public void run() {
                // Failures are reported through the callback instead of
                // being thrown on the UI thread.
                try {
                    start(activity, webClientId, nonce, callback);
                } catch (RuntimeException failure) {
                    callback.onResult(FAILED, "", describe(failure));
                }
            }
        });
    }

    private static void start(final Activity activity,
                              final String webClientId,
                              final String nonce,
                              final Callback callback) {
        GetSignInWithGoogleOption option =
            new GetSignInWithGoogleOption.Builder(webClientId)
                .setNonce(nonce)
                .build();

        GetCredentialRequest request = new GetCredentialRequest.Builder()
            .addCredentialOption(option)
            .build();

        // Credential Manager delivers its results through this executor. Posting to the main
        // looper keeps the Callback promise that results arrive on the UI thread.
        final Handler main = new Handler(Looper.getMainLooper());
        Executor executor = new Executor() {
            public void execute(Runnable runnable) {
                main.post(runnable);
            }
        };

        // No reference to the CancellationSignal is kept, so the ceremony ends only through the
        // user or an error, never from here.
        CredentialManager.create(activity).getCredentialAsync(
            activity,
            request,
            new CancellationSignal(),
            executor,
            new CredentialManagerCallback<GetCredentialResponse,
                                          GetCredentialException>() {

                public void onResult(GetCredentialResponse response) {
                    Credential credential = response.getCredential();
                    // Only a Google id token credential is accepted. Any other credential is
                    // reported as FAILED with "unexpected credential".
                    if (credential instanceof CustomCredential
                        && GoogleIdTokenCredential.TYPE_GOOGLE_ID_TOKEN_CREDENTIAL
                            .equals(credential.getType())) {
                        try {
                            GoogleIdTokenCredential google =
                                GoogleIdTokenCredential.createFrom(
                                    credential.getData());
                            callback.onResult(DONE, google.getIdToken(), "");
                        } catch (RuntimeException e) {
                            // Here detail carries only the exception's class name, not its
                            // message.
                            callback.onResult(FAILED, "",
                                e.getClass().getSimpleName());
                        }
                    } else {
                        callback.onResult(FAILED, "",
                            "unexpected credential");
                    }
                }

                public void onError(GetCredentialException failure) {
                    // A user dismissal maps to CANCELLED so callers can tell it apart from real
                    // errors.
                    if (failure instanceof GetCredentialCancellationException) {
                        callback.onResult(CANCELLED, "",
                            describe(failure));
                    } else {
                        callback.onResult(FAILED, "", describe(failure));
                    }
                }
            });
    }

    /**
     * Exception type and message on a single line: CR/LF are flattened to
     * spaces and the message is cut to 200 characters.
     */
    private static String describe(Exception failure) {
        String name = failure.getClass().getSimpleName();
        String message = failure.getMessage();
        if (message == null || message.length() == 0) {
            return name;
        }
        String singleLine = message.replace('\r', ' ').replace('\n', ' ');
        // For example, a 500-character message keeps its first 200 characters.
        if (singleLine.length() > 200) {
            singleLine = singleLine.substring(0, 200);
        }
        return name + ": " + singleLine;
    }
}
