package com.ralravik.clientgs;

import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Color;
import android.net.Uri;
import android.os.Looper;

import com.ralravik.clientgs.account.RanGoogleSignIn;
import com.ralravik.clientgs.account.RanSecureStore;
import com.ralravik.clientgs.display.RanImmersive;
import com.ralravik.clientgs.net.RanKeepOnline;
import com.ralravik.clientgs.photo.RanImagePicker;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.GraphicsMode;
import org.robolectric.shadows.ShadowLooper;

import java.io.File;
import java.io.FileOutputStream;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.security.Security;
import java.time.Duration;
import java.util.Base64;
import java.util.concurrent.CountDownLatch;
import java.util.concurrent.TimeUnit;

import keystore.AndroidKeyStoreStandIn;
import signin.SignInSheetStandIn;

/**
 * Plays the game's part under Robolectric: shows an Activity and calls each job as the game does,
 * printing what it gives back. Run it with: mvn test -Dtest=GameHostExample
 */
@RunWith(RobolectricTestRunner.class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
public class GameHostExample {
    @Test
    public void play() throws Exception {
        Activity activity = Robolectric.buildActivity(Activity.class).setup().visible().get();
        // Robolectric's main looper is paused here: posted work runs only when idle() or idleFor()
        // is called, which is why each step idles before its outcome is read.
        ShadowLooper main = shadowOf(Looper.getMainLooper());

        RanImmersive.hide(activity);
        main.idle();
        System.out.println("immersive: hiddenCount=" + RanImmersive.hiddenCount());

        // The device has its keystore and Google's sign-in; here their stand-ins play them.
        Security.addProvider(new AndroidKeyStoreStandIn());
        boolean wrote = RanSecureStore.write(activity, "saved sign-in");
        System.out.println("secure store: write=" + wrote + " read=" + RanSecureStore.read(activity));
        Security.removeProvider("AndroidKeyStore");

        SignInSheetStandIn.install(activity, SignInSheetStandIn.class);
        // Set after install and before signIn, because the sheet reads chosenAccount when it is
        // asked; null there would count as a dismissal.
        SignInSheetStandIn.chosenAccount = "player@example.com";
        // On success the token is a JWT, and its second dot-separated part is the payload,
        // base64url-decoded to JSON. On cancel or failure the token is empty, so the split is
        // skipped.
        RanGoogleSignIn.signIn(activity, "example-web-client", "nonce-1", (code, token, detail) ->
            System.out.println("sign-in: code=" + code + " detail=" + detail + " payload=" + (token.isEmpty() ? ""
                : new String(Base64.getUrlDecoder().decode(token.split("\\.")[1]), StandardCharsets.UTF_8))));
        // Runs the sheet's answer and the callback, which are posted rather than called on this
        // stack.
        main.idle();

        RanKeepOnline.start(activity, "Still connected", "Online while away");
        // start only asks for the service. The Intent it sent is taken and used to build the
        // service, as the system would, so that create and onStartCommand run.
        Intent asked = shadowOf(activity.getApplication()).getNextStartedService();
        Robolectric.buildService(RanKeepOnline.class, asked).create().startCommand(0, 1);
        System.out.println("keep online: isRunning=" + RanKeepOnline.isRunning());
        // The second argument is the away time in seconds (RanKeepOnlineTest sees 2 run out after
        // 2000 ms), so idling one second lets it run out and raises timeUpCount.
        RanKeepOnline.paused(true, 1);
        main.idleFor(Duration.ofSeconds(1));
        System.out.println("keep online: timeUpCount=" + RanKeepOnline.timeUpCount());

        File photo = new File(activity.getFilesDir(), "camera.png");
        // A 1600x1200 solid green PNG plays the camera photo. With maxSide 0, the picker test sees
        // 2000x1000 come back as 512x256, so by the same rule this should print 512x384.
        Bitmap camera = Bitmap.createBitmap(1600, 1200, Bitmap.Config.ARGB_8888);
        camera.eraseColor(Color.GREEN);
        try (FileOutputStream out = new FileOutputStream(photo)) {
            camera.compress(Bitmap.CompressFormat.PNG, 100, out);
        }
        CountDownLatch picked = new CountDownLatch(1);
        // The callback reads back the PNG at path and decodes it to print its size; a read or
        // decode error is printed in place of the size.
        RanImagePicker.pick(activity, 0, (code, path, msg) -> {
            String size = "";
            if (code == RanImagePicker.PICKED) {
                try {
                    byte[] png = Files.readAllBytes(new File(path).toPath());
                    Bitmap out = BitmapFactory.decodeByteArray(png, 0, png.length);
                    size = " " + out.getWidth() + "x" + out.getHeight();
                } catch (Exception e) {
                    size = " " + e;
                }
            }
            System.out.println("photo: code=" + code + " msg=" + msg + " path=" + path + size);
            picked.countDown();
        });
        // Lets the picker post its request; only then is there a started activity-for-result to
        // answer.
        main.idle();
        // The system picker's part: the player picks the photo.
        shadowOf(activity).receiveResult(shadowOf(activity).getNextStartedActivityForResult().intent,
            Activity.RESULT_OK, new Intent().setData(Uri.fromFile(photo)));
        // Waits up to ten seconds for the callback. The result of await is not checked, so a
        // timeout ends the example without the photo line.
        picked.await(10, TimeUnit.SECONDS);
    }
}
