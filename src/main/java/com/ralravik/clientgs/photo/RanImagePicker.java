package com.ralravik.clientgs.photo;

import android.app.Activity;
import android.app.Fragment;
import android.app.FragmentManager;
import android.content.ActivityNotFoundException;
import android.content.ContentResolver;
import android.content.Context;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Matrix;
import android.media.ExifInterface;
import android.net.Uri;
import android.os.Build;
import android.os.Bundle;
import android.os.ext.SdkExtensions;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;

/**
 * Pick a picture from the phone and downsample it: decode to a bitmap, rotate it upright, scale it
 * down to at most maxSide, and write it to the app cache as PNG.
 *
 * <p>The bitmap is sampled down on decode by {@code inSampleSize}, so it is already small by the time
 * it is rotated and scaled.
 *
 * <p>Launches a system picker off an invisible Fragment, holds the live callback in a static slot and
 * runs one pick at a time. The decode runs off the UI thread; the callback only sees the final file path.
 *
 * <p>On API 33+ (or API 30+ with SDK extension 2) the Photo Picker ({@code ACTION_PICK_IMAGES}) is
 * used, falling back to {@code GET_CONTENT} otherwise.
 */
public final class RanImagePicker
{
    private static final String TAG = "RanImagePicker";
    private static final int REQUEST = 21153;
    private static final String PICK_IMAGES = "android.provider.action.PICK_IMAGES";

    public static final int PICKED    = 0;                            // success (path holds the cached PNG)
    public static final int CANCELLED = 1;                            // user cancelled, no file
    public static final int FAILED    = 2;

    public interface Callback { void onResult(int code, String path, String msg); }

    private static Callback sCallback;
    private static int sMaxSide = 512;

    private RanImagePicker() { }

    /**
     * Open the picker. Cb fires exactly once with the cached PNG path on success. maxSide <= 0 falls
     * back to 512px. Only one pick at a time; further calls fail fast while one is open.
     */
    public static void pick(final Activity act, int maxSide, Callback cb)
    {
        // With no activity or callback, nothing is launched and no result is ever delivered.
        if (act == null || cb == null) { return; }
        // Stays set until finish() runs, so a second caller gets FAILED instead of replacing the
        // first callback.
        if (sCallback != null) { cb.onResult(FAILED, "", "already open"); return; }  // only one pick at a time
        sCallback = cb;
        sMaxSide  = maxSide <= 0 ? 512 : maxSide;
        act.runOnUiThread(new Runnable() {
            @Override public void run()
            {
                try
                {
                    // commitAllowingStateLoss: the activity may already have saved its state
                    act.getFragmentManager().beginTransaction().add(new PickFragment(), TAG)
                        .commitAllowingStateLoss();
                }
                catch (RuntimeException e) { finish(FAILED, "", e.getClass().getSimpleName()); }
            }
        });
    }

    private static void finish(int code, String path, String msg)
    {
        final Callback c = sCallback;
        // The slot is cleared before the call, so the callback fires at most once and may start a
        // new pick from inside onResult.
        sCallback = null;
        if (c != null) { c.onResult(code, path == null ? "" : path, msg == null ? "" : msg); }
    }

    /** The Photo Picker is there on API 33+, or on API 30+ with SDK extension 2. */
    private static boolean hasPhotoPicker()
    {
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.TIRAMISU) { return true; }
        // getExtensionVersion is only reached on API 30+, thanks to the short-circuit.
        return Build.VERSION.SDK_INT >= Build.VERSION_CODES.R
            && SdkExtensions.getExtensionVersion(Build.VERSION_CODES.R) >= 2;
    }

    /**
     * Decode the pick to a bitmap (downsample-on-decode, rotate upright, scale to maxSide), write it to
     * the cache as PNG, and return the path. Runs on a worker thread. Returns null on any decode failure.
     */
    private static String decode(Context app, Uri pick, int want) throws IOException
    {
        final ContentResolver cr = app.getContentResolver();

        // first pull just the bounds so we can pick a power-of-2 inSampleSize before allocating pixels
        final BitmapFactory.Options bounds = new BitmapFactory.Options();
        bounds.inJustDecodeBounds = true;
        InputStream in = cr.openInputStream(pick);
        if (in == null) { return null; }
        try { BitmapFactory.decodeStream(in, null, bounds); } finally { in.close(); }
        // Non-images leave the bounds at 0 and end as "not a picture".
        if (bounds.outWidth <= 0 || bounds.outHeight <= 0) { return null; }

        int sample = 1;
        final int longSide = Math.max(bounds.outWidth, bounds.outHeight);
        // Largest power of 2 that still leaves the long side at least want. For a 4000px side and
        // want 512, the loop stops at 4 (4000/8 = 500 < 512), so the decode is about 1000px. When
        // want is at least the long side, sample stays 1.
        while (longSide / (sample * 2) >= want) { sample *= 2; }   // largest power of 2 that keeps the long side >= want

        final BitmapFactory.Options full = new BitmapFactory.Options();
        full.inSampleSize = sample;
        full.inPreferredConfig = Bitmap.Config.ARGB_8888;   // alpha PNG round-trips cleanly
        in = cr.openInputStream(pick);
        if (in == null) { return null; }
        Bitmap bmp;
        try { bmp = BitmapFactory.decodeStream(in, null, full); } finally { in.close(); }
        if (bmp == null) { return null; }

        // rotate/flip per EXIF so the photo lands upright (cameras often only *tag* the orientation)
        final Matrix m = orientation(cr, pick);
        // then fit the long side to `want` (never upscale)
        final float fit = Math.min(1f, (float)want / Math.max(bmp.getWidth(), bmp.getHeight()));
        // Finishes the fit after the coarse sample. A 1000px long side with want 512 gives fit
        // 0.512; anything already within want keeps fit at 1 and is never upscaled.
        if (fit < 1f) { m.postScale(fit, fit); }
        if (!m.isIdentity())
        {
            final Bitmap t = Bitmap.createBitmap(bmp, 0, 0, bmp.getWidth(), bmp.getHeight(), m, true);
            // createBitmap may hand back the source itself; recycling it then would destroy the
            // result.
            if (t != bmp) { bmp.recycle(); }
            bmp = t;
        }

        // A fixed name, so each pick overwrites the previous file.
        final File out = new File(app.getCacheDir(), "ran_photo_pick.png");
        final FileOutputStream fo = new FileOutputStream(out);
        // A false return from compress yields null, which the caller reports as FAILED.
        try { return bmp.compress(Bitmap.CompressFormat.PNG, 100, fo) ? out.getAbsolutePath() : null; }
        finally { fo.close(); bmp.recycle(); }
    }

    /** EXIF orientation -> the matching rotate/flip matrix (identity for 1 / unknown). */
    private static Matrix orientation(ContentResolver cr, Uri pick)
    {
        final Matrix m = new Matrix();
        try
        {
            final InputStream in = cr.openInputStream(pick);
            if (in == null) { return m; }
            int o;
            try { o = new ExifInterface(in).getAttributeInt(ExifInterface.TAG_ORIENTATION, ExifInterface.ORIENTATION_NORMAL); }
            finally { in.close(); }
            switch (o)
            {
                case ExifInterface.ORIENTATION_ROTATE_90:    m.setRotate( 90); break;
                case ExifInterface.ORIENTATION_ROTATE_180:   m.setRotate(180); break;
                // -90 is the same turn as 270.
                case ExifInterface.ORIENTATION_ROTATE_270:   m.setRotate(-90); break;
                case ExifInterface.ORIENTATION_FLIP_HORIZONTAL: m.setScale(-1, 1); break;
                case ExifInterface.ORIENTATION_FLIP_VERTICAL:   m.setScale(1, -1); break;
                // Transpose is a 90-degree turn followed by a horizontal mirror; transverse uses
                // -90.
                case ExifInterface.ORIENTATION_TRANSPOSE:    m.setRotate( 90); m.postScale(-1, 1); break;
                case ExifInterface.ORIENTATION_TRANSVERSE:   m.setRotate(-90); m.postScale(-1, 1); break;
                default: break;   // NORMAL / UNDEFINED -> identity
            }
        }
        catch (IOException ignored) { }
        catch (RuntimeException ignored) { }   // unreadable EXIF -> leave as is
        return m;
    }

    /** Invisible fragment (no view); launches the system picker and hands the result off to a worker. */
    public static final class PickFragment extends Fragment
    {
        @Override public void onCreate(Bundle saved)
        {
            super.onCreate(saved);
            // Launching again here would open a second picker for the same pick.
            if (saved != null) { return; }   // recreated after a config change: the picker is already open
            final Intent intent;
            if (hasPhotoPicker())
            {
                intent = new Intent(PICK_IMAGES);
            }
            else
            {
                intent = new Intent(Intent.ACTION_GET_CONTENT);
                intent.addCategory(Intent.CATEGORY_OPENABLE);
            }
            intent.setType("image/*");
            try { startActivityForResult(intent, REQUEST); }
            catch (ActivityNotFoundException e)
            {
                // No Photo Picker; fall back to the GET_CONTENT chooser
                try
                {
                    final Intent g = new Intent(Intent.ACTION_GET_CONTENT);
                    g.addCategory(Intent.CATEGORY_OPENABLE);
                    g.setType("image/*");
                    startActivityForResult(g, REQUEST);
                }
                catch (ActivityNotFoundException e2) { finish(FAILED, "", "no picker"); leave(); }
            }
        }

        @Override public void onActivityResult(int req, int res, Intent data)
        {
            // Results for any other request code are not ours.
            if (req != REQUEST) { return; }
            final Uri pick = data != null ? data.getData() : null;
            final Activity act = getActivity();
            // The fragment is removed before the result is reported, whatever the outcome.
            leave();
            // A missing URI or a detached fragment is reported as a cancel, not a failure.
            if (res != Activity.RESULT_OK || pick == null || act == null) { finish(CANCELLED, "", ""); return; }

            // Got a URI: decode+scale+write off the UI thread, then finish() on the worker.
            final Context app = act.getApplicationContext();
            // Taken now, so the worker uses the size set for this pick.
            final int want = sMaxSide;
            new Thread(new Runnable() {
                @Override public void run()
                {
                    try
                    {
                        final String path = decode(app, pick, want);
                        if (path != null) { finish(PICKED, path, ""); }
                        else             { finish(FAILED, "", "not a picture"); }
                    }
                    catch (IOException e) { finish(FAILED, "", e.getClass().getSimpleName()); }
                    catch (RuntimeException e) { finish(FAILED, "", e.getClass().getSimpleName()); }
                    catch (OutOfMemoryError e) { finish(FAILED, "", e.getClass().getSimpleName()); }   // too big even downsampled -> fail cleanly
                }
            }, "RanImagePicker").start();
        }

        private void leave()
        {
            try
            {
                final FragmentManager fm = getFragmentManager();
                if (fm != null)
                {
                    fm.beginTransaction().remove(this).commitAllowingStateLoss();
                }
            }
            // removing a fragment too late can throw IllegalStateException
            catch (RuntimeException ignored) { }
        }
    }
}
