/*
 * Stand-in for the device's Google sign-in: the account sheet and Google's service behind it,
 * which are not rebuilt here. It is the credential provider that the real androidx.credentials
 * library finds in the app's package, as it finds Play services' on a device; install(...)
 * puts it there. chosenAccount is the account that the user picks, null unless a test's or the
 * example's own call sets it; null means the user dismisses the sheet. Its id token is unsigned.
 */
package signin;

import android.content.Context;
import android.content.pm.ServiceInfo;
import android.os.Bundle;
import android.os.CancellationSignal;

import androidx.credentials.ClearCredentialStateRequest;
import androidx.credentials.CreateCredentialRequest;
import androidx.credentials.CreateCredentialResponse;
import androidx.credentials.CredentialManagerCallback;
import androidx.credentials.CredentialOption;
import androidx.credentials.CredentialProvider;
import androidx.credentials.GetCredentialRequest;
import androidx.credentials.GetCredentialResponse;
import androidx.credentials.exceptions.ClearCredentialException;
import androidx.credentials.exceptions.CreateCredentialException;
import androidx.credentials.exceptions.GetCredentialCancellationException;
import androidx.credentials.exceptions.GetCredentialException;
import androidx.credentials.exceptions.NoCredentialException;

import com.google.android.libraries.identity.googleid.GetSignInWithGoogleOption;
import com.google.android.libraries.identity.googleid.GoogleIdTokenCredential;

import org.json.JSONObject;
import org.robolectric.Shadows;
import org.robolectric.shadows.ShadowServiceManager;

import java.nio.charset.StandardCharsets;
import java.util.Base64;
import java.util.LinkedHashMap;
import java.util.Map;
import java.util.concurrent.Executor;

public final class SignInSheetStandIn implements CredentialProvider {
    /** The e-mail address of the account that the user picks; null dismisses the sheet. */
    public static volatile String chosenAccount;

    public SignInSheetStandIn(Context context) {}

    /**
     * Makes the app's device one whose sign-in goes through the given provider (this one, or any
     * with a Context constructor), as through Play services': the framework's credential service is
     * off (as below Android 14), and the provider is listed among the app's services, as the merged
     * manifest of a device build lists Play services'.
     */
    public static void install(Context context, Class<? extends CredentialProvider> provider) {
        ShadowServiceManager.setServiceAvailability(Context.CREDENTIAL_SERVICE, false);
        ServiceInfo holder = new ServiceInfo();
        holder.packageName = context.getPackageName();
        holder.name = "signin.ProviderMetadataHolder";
        holder.metaData = new Bundle();
        holder.metaData.putString("androidx.credentials.CREDENTIAL_PROVIDER_KEY", provider.getName());
        Shadows.shadowOf(context.getPackageManager()).addOrUpdateService(holder);
    }

    @Override public boolean isAvailableOnDevice() { return true; }

    @Override
    public void onGetCredential(Context context, GetCredentialRequest request,
                                final CancellationSignal cancel, Executor executor,
                                final CredentialManagerCallback<GetCredentialResponse, GetCredentialException> callback) {
        final String account = chosenAccount;
        GetSignInWithGoogleOption google = null;
        for (CredentialOption option : request.getCredentialOptions()) {
            if (option instanceof GetSignInWithGoogleOption) google = (GetSignInWithGoogleOption) option;
        }
        final GetSignInWithGoogleOption asked = google;
        // The sheet answers later, through the caller's executor, never on the caller's stack.
        executor.execute(new Runnable() {
            public void run() {
                if (account == null || cancel.isCanceled()) {
                    callback.onError(new GetCredentialCancellationException("the user dismissed the sheet"));
                } else if (asked == null) {
                    callback.onError(new NoCredentialException("no Google sign-in was asked for"));
                } else {
                    // The other fields of the credential are null in this stub, whereas a real
                    // Google sign-in also gives the account's name and profile picture.
                    callback.onResult(new GetCredentialResponse(new GoogleIdTokenCredential(
                        account, idToken(account, asked), null, null, null, null, null)));
                }
            }
        });
    }

    /** An unsigned JWT: header.payload. with the account, the client id and the nonce. */
    private static String idToken(String account, GetSignInWithGoogleOption option) {
        Map<String, String> claims = new LinkedHashMap<>();
        claims.put("email", account);
        claims.put("aud", option.getServerClientId());
        claims.put("nonce", option.getNonce());
        // The payload carries only these three claims; a real Google ID token also has iss, sub,
        // iat and exp.
        return base64Url("{\"alg\":\"none\",\"typ\":\"JWT\"}") + "."
            + base64Url(new JSONObject(claims).toString()) + ".";
    }

    private static String base64Url(String text) {
        return Base64.getUrlEncoder().withoutPadding().encodeToString(text.getBytes(StandardCharsets.UTF_8));
    }

    @Override
    public void onCreateCredential(Context context, CreateCredentialRequest request, CancellationSignal cancel,
                                   Executor executor,
                                   CredentialManagerCallback<CreateCredentialResponse, CreateCredentialException> callback) {
        // Creating and clearing throw in this stub, where a real provider answers through the
        // callback.
        throw new UnsupportedOperationException("not used by this project");
    }

    @Override
    public void onClearCredential(ClearCredentialStateRequest request, CancellationSignal cancel, Executor executor,
                                  CredentialManagerCallback<Void, ClearCredentialException> callback) {
        throw new UnsupportedOperationException("not used by this project");
    }
}
