/*
 * Manages an "images" folder inside the app's cache directory for captured JPEG files.
 * getCacheMediaDir resolves the folder and creates it when missing, createCacheMediaFile makes a
 * uniquely named temp file there, and deleteMediaFilesFolder empties the folder and then removes
 * it. The two other methods reach the folder through getCacheMediaDir, so they act on nothing when
 * it can't be made. Callers reach all of them through ImageCache.Companion.
 */
package com.solmetor.util;

import android.content.Context;

import kotlin.jvm.internal.DefaultConstructorMarker;
import kotlin.jvm.internal.Intrinsics;

import java.io.File;
import java.io.IOException;
import java.text.SimpleDateFormat;
import java.util.Date;
import java.util.Locale;

public final class ImageCache {
    public static final Companion Companion = new Companion(null);
    /**
     * Name of the subfolder under context.getCacheDir() that every method here works in.
     */
    private static String IMAGE_CACHE_CHILD_DIR = "images";

    public static final class Companion {
        private Companion() {
        }

        public Companion(DefaultConstructorMarker marker) {
            this();
        }

        public final String getIMAGE_CACHE_CHILD_DIR() {
            return ImageCache.IMAGE_CACHE_CHILD_DIR;
        }

        public final File createCacheMediaFile(Context context) {
            Intrinsics.checkParameterIsNotNull(context, "context");
            File cacheMediaDir = getCacheMediaDir(context);
            // The folder could not be made, so no file is created and the caller gets null.
            if (cacheMediaDir == null) {
                return null;
            }

            File tempFile;
            try {
                // The name is IMG_ plus a yyyyMMdd_HHmmss timestamp; createTempFile adds random
                // characters, so two calls in the same second still get distinct files.
                tempFile = File.createTempFile("IMG_" + (new SimpleDateFormat("yyyyMMdd_HHmmss", Locale.getDefault())).format(new Date()), ".jpg", cacheMediaDir);
            } catch (IOException e) {
                // The IOException leaves as an unchecked throw, so this method declares nothing.
                throw rethrow(e);
            }

            return tempFile;
        }

        public final void deleteMediaFilesFolder(Context context) {
            Intrinsics.checkParameterIsNotNull(context, "context");
            File cacheMediaDir = getCacheMediaDir(context);
            if (cacheMediaDir != null && cacheMediaDir.isDirectory()) {
                // Only direct children are deleted and each delete result is ignored; a non-empty
                // subfolder stays, and then the folder delete below fails too.
                for (File file : cacheMediaDir.listFiles()) {
                    file.delete();
                }
                cacheMediaDir.delete();
            }
        }

        public final File getCacheMediaDir(Context context) {
            Intrinsics.checkParameterIsNotNull(context, "context");
            File cacheMediaDir = new File(context.getCacheDir(), getIMAGE_CACHE_CHILD_DIR());
            // Returns null only when the folder is missing and mkdirs fails.
            if (cacheMediaDir.exists() || cacheMediaDir.mkdirs()) {
                return cacheMediaDir;
            }
            return null;
        }

        // Rethrows a checked exception without declaring it.
        @SuppressWarnings("unchecked")
        private static <T extends Throwable> RuntimeException rethrow(Throwable thrown) throws T {
            throw (T) thrown;
        }
    }
}
