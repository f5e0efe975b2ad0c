/*
 * Tests RanGoogleSignIn against the real androidx.credentials library, with SignInSheetStandIn
 * installed as the provider the library finds. The request, the sheet's answer and the mapping to
 * a result code therefore all run. Each test sets what the user does, through chosenAccount or by
 * installing another provider. It then calls signIn, which idles the main looper, and checks the
 * code, token and detail the callback stored in fields.
 */
package com.ralravik.clientgs.account;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Context;
import android.os.CancellationSignal;
import android.os.Looper;

import androidx.credentials.ClearCredentialStateRequest;
import androidx.credentials.CreateCredentialRequest;
import androidx.credentials.CreateCredentialResponse;
import androidx.credentials.CredentialManagerCallback;
import androidx.credentials.CredentialProvider;
import androidx.credentials.GetCredentialRequest;
import androidx.credentials.GetCredentialResponse;
import androidx.credentials.PasswordCredential;
import androidx.credentials.exceptions.ClearCredentialException;
import androidx.credentials.exceptions.CreateCredentialException;
import androidx.credentials.exceptions.GetCredentialException;

import org.json.JSONObject;
import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;

import java.nio.charset.StandardCharsets;
import java.util.Base64;
import java.util.concurrent.Executor;

import signin.SignInSheetStandIn;

@RunWith(RobolectricTestRunner.class)
public class RanGoogleSignInTest {
    private Activity activity;
    /**
     * -1 stays if the callback never ran, so no result code is mistaken for one that arrived.
     */
    private int code = -1;
    private String token;
    private String detail;

    @Before
    public void setUp() {
        activity = Robolectric.buildActivity(Activity.class).setup().get();
        SignInSheetStandIn.install(activity, SignInSheetStandIn.class);
    }

    @After
    public void tearDown() {
        // chosenAccount is static and outlives the test, so it is cleared for the next one; null
        // means a dismissed sheet.
        SignInSheetStandIn.chosenAccount = null;
    }

    private void signIn(String webClientId) {
        RanGoogleSignIn.signIn(activity, webClientId, "nonce-7", (c, t, d) -> {
            // The result must be delivered on the main looper. Since the callback runs during
            // idle() on the test thread, a failed assertion here fails the test.
            assertTrue("on the UI thread", Looper.myLooper() == Looper.getMainLooper());
            code = c;
            token = t;
            detail = d;
        });
        // The sheet answers through an executor, so nothing is stored until the main looper runs
        // the posted work.
        shadowOf(Looper.getMainLooper()).idle();
    }

    @Test
    public void chosenAccountGivesATokenForThatClientAndNonce() throws Exception {
        SignInSheetStandIn.chosenAccount = "player@example.com";
        signIn("web-client-1");

        assertEquals(RanGoogleSignIn.DONE, code);
        assertEquals("", detail);
        // The payload is the second part of the token, base64url JSON. The sheet fills it from the
        // request, so aud and nonce prove the client id and nonce were passed through.
        JSONObject claims = new JSONObject(new String(
            Base64.getUrlDecoder().decode(token.split("\\.")[1]), StandardCharsets.UTF_8));
        assertEquals("web-client-1", claims.getString("aud"));
        assertEquals("nonce-7", claims.getString("nonce"));
        assertEquals("player@example.com", claims.getString("email"));
    }

    @Test
    public void dismissedSheetIsCancelled() {
        // chosenAccount is null here, so the sheet reports a cancellation. That must map to
        // CANCELLED with an empty token, not FAILED.
        signIn("web-client-1");

        assertEquals(RanGoogleSignIn.CANCELLED, code);
        assertEquals("", token);
    }

    @Test
    public void emptyClientIdFailsWithOneLine() {
        SignInSheetStandIn.chosenAccount = "player@example.com";
        // With an empty web client id, detail is expected as the exception's simple class name, a
        // colon and its message.
        signIn("");

        assertEquals(RanGoogleSignIn.FAILED, code);
        assertEquals("", token);
        assertTrue(detail, detail.startsWith("IllegalArgumentException: "));
    }

    @Test
    public void credentialThatIsNoGoogleIdTokenFails() {
        SignInSheetStandIn.install(activity, PasswordSheet.class);
        signIn("web-client-1");

        assertEquals(RanGoogleSignIn.FAILED, code);
        // A credential of another type is a failure with a fixed detail, not a crash or a
        // cancellation.
        assertEquals("unexpected credential", detail);
    }

    /** A sheet that answers with a saved password instead of a Google account. */
    public static final class PasswordSheet implements CredentialProvider {
        /**
         * install takes providers with a constructor that accepts a Context; this one does not use
         * it.
         */
        public PasswordSheet(Context context) {}

        @Override public boolean isAvailableOnDevice() { return true; }

        @Override
        public void onGetCredential(Context context, GetCredentialRequest request, CancellationSignal cancel,
                                    Executor executor,
                                    CredentialManagerCallback<GetCredentialResponse, GetCredentialException> callback) {
            executor.execute(() -> callback.onResult(
                new GetCredentialResponse(new PasswordCredential("player", "secret"))));
        }

        /**
         * Neither create nor clear is reached by these tests; these two callbacks are never
         * called.
         */
        @Override
        public void onCreateCredential(Context context, CreateCredentialRequest request, CancellationSignal cancel,
                                       Executor executor,
                                       CredentialManagerCallback<CreateCredentialResponse, CreateCredentialException> c) {
        }

        @Override
        public void onClearCredential(ClearCredentialStateRequest request, CancellationSignal cancel,
                                      Executor executor, CredentialManagerCallback<Void, ClearCredentialException> c) {
        }
    }
}
