/*
 * Downloads a text body holding a base64 image, decodes it on a background thread into a small
 * bitmap and shows it in the given ImageView. doInBackground reads the first line of the response,
 * strips a PNG data-URL prefix and decodes the base64, then decodes the image twice: bounds first,
 * then with a power-of-two sample size aimed at 40 by 40. onPostExecute sets the bitmap when it is
 * non-null; it and onCancelled both then call the single static listener, which every instance
 * shares and setListener replaces.
 */
package com.solmetor.util;

import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.os.AsyncTask;
import android.util.Base64;
import android.util.Log;
import android.widget.ImageView;

import kotlin.jvm.internal.DefaultConstructorMarker;
import kotlin.jvm.internal.Intrinsics;

import java.io.BufferedReader;
import java.io.IOException;
import java.io.InputStreamReader;
import java.net.MalformedURLException;
import java.net.URL;
import java.net.URLConnection;

public final class LoadBase64Picture extends AsyncTask<String, Void, Bitmap> {
    public static final Companion Companion = new Companion(null);
    /**
     * Static, so one listener serves every task; setting a new one also changes which listener
     * tasks already running will call.
     */
    private static LoadBase64Picture.OnTaskCompletedListener listener;
    private ImageView imageView;

    /**
     * Doubles the sample size while both halved sides still reach the target. Example: 400x300 at
     * 40x40 gives halves 200 and 150; at 2, 100 and 75 pass; at 4, 150/4 is 37, under 40, so 4 is
     * returned and 100x75 is decoded.
     */
    private final int calculateInSampleSize(BitmapFactory.Options options, int reqWidth, int reqHeight) {
        int height = options.outHeight;
        int width = options.outWidth;
        int inSampleSize = 1;
        // An image no larger than the target on both sides keeps a sample size of 1.
        if (height > reqHeight || width > reqWidth) {
            int halfHeight = height / 2;

            for (int halfWidth = width / 2;
                 halfHeight / inSampleSize >= reqHeight && halfWidth / inSampleSize >= reqWidth;
                 inSampleSize *= 2) {
                ;
            }
        }

        return inSampleSize;
    }

    protected Bitmap doInBackground(String... url) {
        Intrinsics.checkParameterIsNotNull(url, "url");
        URL pictureUrl;
        try {
            // Only the first argument is used; a malformed URL escapes unchecked because the catch
            // below does not cover it.
            pictureUrl = new URL(url[0]);
        } catch (MalformedURLException e) {
            throw rethrow(e);
        }

        Bitmap bitmap = null;
        try {
            URLConnection connection = pictureUrl.openConnection();
            // 60 second connect and read timeouts, in milliseconds.
            connection.setConnectTimeout(60000);
            connection.setReadTimeout(60000);
            BufferedReader reader = new BufferedReader(new InputStreamReader(connection.getInputStream()));
            // Only the first line is read, so a payload broken over several lines loses everything
            // after its first line.
            String line = reader.readLine();
            reader.close();
            Log.d("picture", String.valueOf(line));
            String encoded = "";
            if (line != null) {
                // Only this PNG prefix is stripped; any other data-URL prefix stays in the text
                // passed to the decoder.
                encoded = line.replace("data:image/png;base64,", "");
            }
            // An empty body decodes to no bytes; text that isn't base64 throws below.
            byte[] bytes = Base64.decode(encoded, Base64.DEFAULT);
            BitmapFactory.Options options = new BitmapFactory.Options();
            // The bounds are decoded first, so the sample size is worked out from the real size.
            options.inJustDecodeBounds = true;
            BitmapFactory.decodeByteArray(bytes, 0, bytes.length, options);
            options.inSampleSize = this.calculateInSampleSize(options, 40, 40);
            options.inJustDecodeBounds = false;
            // A null result means the bytes were not an image.
            bitmap = BitmapFactory.decodeByteArray(bytes, 0, bytes.length, options);
        } catch (IOException | IllegalArgumentException e) {
            // a failed download, or text that isn't base64, leaves the bitmap null
        }
        return bitmap;
    }

    protected void onCancelled() {
        // Drops the view reference; the listener is still told, so whoever waits on it hears back
        // both when the task finishes and when it is cancelled.
        this.imageView = null;
        LoadBase64Picture.OnTaskCompletedListener it = listener;
        if (it != null) {
            it.onTaskCompleted();
        }

    }

    protected void onPostExecute(Bitmap result) {
        super.onPostExecute(result);
        // A null result leaves whatever the view already shows.
        if (result != null) {
            ImageView imageView = this.imageView;
            if (imageView != null) {
                imageView.setImageBitmap(result);
            }
        }

        LoadBase64Picture.OnTaskCompletedListener it = listener;
        if (it != null) {
            it.onTaskCompleted();
        }

    }

    /**
     * The view is held until the task ends and is only set from onPostExecute on the main thread.
     */
    public LoadBase64Picture(ImageView imageView) {
        this.imageView = imageView;
    }

    /**
     * Without a view the task only decodes and notifies the listener.
     */
    public LoadBase64Picture() {
    }

    // Rethrows a checked exception without declaring it.
    @SuppressWarnings("unchecked")
    private static <T extends Throwable> RuntimeException rethrow(Throwable thrown) throws T {
        throw (T) thrown;
    }

    public interface OnTaskCompletedListener {
        void onTaskCompleted();
    }

    // Kotlin callers that also construct this class call setListener on the class itself (as a
    // @JvmStatic companion member would let them).
    public static void setListener(LoadBase64Picture.OnTaskCompletedListener onTaskCompletedListener) {
        Companion.setListener(onTaskCompletedListener);
    }

    public static final class Companion {
        public final LoadBase64Picture.OnTaskCompletedListener getListener() {
            return listener;
        }

        public final void setListener(LoadBase64Picture.OnTaskCompletedListener onTaskCompletedListener) {
            listener = onTaskCompletedListener;
        }

        private Companion() {
        }

        public Companion(DefaultConstructorMarker marker) {
            this();
        }
    }
}
