/*
 * Tests RanImagePicker's whole round trip under Robolectric with native graphics, so PNG and JPEG
 * files are really encoded and decoded. pick starts the picker and returns the Intent it opened.
 * answer plays the system picker's result back to the Activity and waits on the latch. result
 * checks that the outcome is the PNG in the cache directory and decodes it. The test images are
 * half red and half blue, so position and rotation can be read from pixels.
 */
package com.ralravik.clientgs.photo;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Color;
import android.media.ExifInterface;
import android.net.Uri;
import android.os.Looper;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.GraphicsMode;

import java.io.File;
import java.io.FileOutputStream;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.util.concurrent.CountDownLatch;
import java.util.concurrent.TimeUnit;

@RunWith(RobolectricTestRunner.class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
public class RanImagePickerTest {
    private final Activity activity = Robolectric.buildActivity(Activity.class).setup().get();
    /**
     * One pick per test: the callback counts the latch down once, and answer waits on it before
     * the fields are read.
     */
    private final CountDownLatch done = new CountDownLatch(1);
    private int code = -1;
    private String path;
    private String msg;

    /** The game's pick: returns the intent that opened the system picker. */
    private Intent pick(int maxSide) {
        RanImagePicker.pick(activity, maxSide, (c, p, m) -> {
            code = c;
            path = p;
            msg = m;
            done.countDown();
        });
        // Idles so the picker launch posted to the main looper has happened before the started
        // Intent is read.
        shadowOf(Looper.getMainLooper()).idle();
        return shadowOf(activity).getNextStartedActivityForResult().intent;
    }

    /** The picker's part: answers with the given file, or cancels when it is null. */
    private void answer(Intent picker, File picked) throws Exception {
        // A null file plays a cancel, with RESULT_CANCELED and no data Intent; otherwise it
        // answers RESULT_OK with the file's Uri as data.
        shadowOf(activity).receiveResult(picker, picked == null ? Activity.RESULT_CANCELED : Activity.RESULT_OK,
            picked == null ? null : new Intent().setData(Uri.fromFile(picked)));
        // Fails the test if the callback has not run within ten seconds.
        assertTrue(done.await(10, TimeUnit.SECONDS));
    }

    /** Left half red, right half blue. */
    private File image(String name, int width, int height, Bitmap.CompressFormat format) throws Exception {
        Bitmap bitmap = Bitmap.createBitmap(width, height, Bitmap.Config.ARGB_8888);
        bitmap.eraseColor(Color.RED);
        // Columns from width / 2 on are painted blue; for width 2000 that is x = 1000 to 1999.
        for (int x = width / 2; x < width; x++) {
            for (int y = 0; y < height; y++) bitmap.setPixel(x, y, Color.BLUE);
        }
        File file = new File(activity.getFilesDir(), name);
        try (FileOutputStream out = new FileOutputStream(file)) {
            bitmap.compress(format, 100, out);
        }
        return file;
    }

    private Bitmap result() throws Exception {
        assertEquals(msg, RanImagePicker.PICKED, code);
        // Every successful pick is expected at this one fixed path in the cache directory.
        assertEquals(new File(activity.getCacheDir(), "ran_photo_pick.png").getAbsolutePath(), path);
        byte[] png = Files.readAllBytes(new File(path).toPath());
        return BitmapFactory.decodeByteArray(png, 0, png.length);
    }

    @Test
    public void pickedImageComesBackAsASmallerPng() throws Exception {
        Intent picker = pick(0);
        // PICK_IMAGES is the system photo picker's action.
        assertEquals("android.provider.action.PICK_IMAGES", picker.getAction());
        answer(picker, image("wide.png", 2000, 1000, Bitmap.CompressFormat.PNG));

        Bitmap out = result();
        // maxSide 0 gives a longest side of 512 here: 2000x1000 comes back as 512x256, keeping the
        // 2:1 ratio.
        assertEquals(512, out.getWidth());
        assertEquals(256, out.getHeight());
        assertEquals(Color.RED, out.getPixel(10, 128));
        // x = 10 lies in the left, red half and x = 500 in the right, blue half of the 512-wide
        // result; PNG keeps the colors exact.
        assertEquals(Color.BLUE, out.getPixel(500, 128));
    }

    @Test
    public void exifOrientationIsTurnedUpright() throws Exception {
        // JPEG, because the orientation is written as an EXIF tag added after encoding.
        File jpeg = image("turned.jpg", 200, 100, Bitmap.CompressFormat.JPEG);
        ExifInterface exif = new ExifInterface(jpeg.getAbsolutePath());
        // ORIENTATION_ROTATE_90 says the stored pixels must be turned 90 degrees clockwise to be
        // shown upright.
        exif.setAttribute(ExifInterface.TAG_ORIENTATION, String.valueOf(ExifInterface.ORIENTATION_ROTATE_90));
        exif.saveAttributes();
        // maxSide 512 exceeds the image, so only the turn changes the size: 200x100 becomes
        // 100x200.
        answer(pick(512), jpeg);

        Bitmap out = result();
        assertEquals(100, out.getWidth());
        assertEquals(200, out.getHeight());
        // turned a quarter clockwise: the left (red) half is now on top
        assertTrue(Color.red(out.getPixel(50, 20)) > 200 && Color.blue(out.getPixel(50, 20)) < 60);
        assertTrue(Color.blue(out.getPixel(50, 180)) > 200 && Color.red(out.getPixel(50, 180)) < 60);
    }

    @Test
    public void cancelledPickerGivesCancelled() throws Exception {
        answer(pick(0), null);

        assertEquals(RanImagePicker.CANCELLED, code);
        // A cancel gives an empty path, not null.
        assertEquals("", path);
    }

    @Test
    public void fileThatIsNoPictureFails() throws Exception {
        File text = new File(activity.getFilesDir(), "note.txt");
        // A plain text file is given as the picked Uri; the picker must report it as no picture
        // rather than throw.
        Files.write(text.toPath(), "no picture here".getBytes(StandardCharsets.UTF_8));
        answer(pick(0), text);

        assertEquals(RanImagePicker.FAILED, code);
        assertEquals("not a picture", msg);
    }

    @Test
    public void secondPickWhileOneIsOpenFails() throws Exception {
        Intent first = pick(0);
        String[] second = new String[1];
        // The second pick's callback runs at once, before any idling, with FAILED and "already
        // open", while the first pick stays open.
        RanImagePicker.pick(activity, 0, (c, p, m) -> second[0] = c + " " + m);
        assertEquals(RanImagePicker.FAILED + " already open", second[0]);

        // Cancels the first pick so its callback runs and the latch is counted down.
        answer(first, null);
    }
}
