/*
 * Wraps android.util.Log with the same tag, message and throwable overloads, called as
 * MyLog.Companion.d and the like, and forwards a call only when showLog is true. Every method
 * first rejects a null tag, message or throwable, then either returns what Log returns or returns
 * 0 without logging.
 */
package com.solmetor.util;

import android.util.Log;

import kotlin.jvm.internal.DefaultConstructorMarker;
import kotlin.jvm.internal.Intrinsics;

public final class MyLog {
    public static final Companion Companion = new Companion(null);

    public static final class Companion {
        private Companion() {
        }

        public Companion(DefaultConstructorMarker marker) {
            this();
        }

        private final boolean showLog() {
            // Compares the literal "release" with itself, so this is false and every method below
            // returns 0 without writing to the log.
            return !Intrinsics.areEqual("release", "release");
        }

        public final int d(String tag, String msg) {
            Intrinsics.checkParameterIsNotNull(tag, "tag");
            Intrinsics.checkParameterIsNotNull(msg, "msg");
            // Log.d returns the number of bytes written; 0 stands for the skipped call.
            return showLog() ? Log.d(tag, msg) : 0;
        }

        /**
         * Same as d above, and the throwable's stack trace goes into the message when forwarded.
         */
        public final int d(String tag, String msg, Throwable tr) {
            Intrinsics.checkParameterIsNotNull(tag, "tag");
            Intrinsics.checkParameterIsNotNull(msg, "msg");
            Intrinsics.checkParameterIsNotNull(tr, "tr");
            return showLog() ? Log.d(tag, msg, tr) : 0;
        }

        /**
         * Error level; like every method here, it is silent while showLog is false.
         */
        public final int e(String tag, String msg) {
            Intrinsics.checkParameterIsNotNull(tag, "tag");
            Intrinsics.checkParameterIsNotNull(msg, "msg");
            return showLog() ? Log.e(tag, msg) : 0;
        }

        public final int e(String tag, String msg, Throwable tr) {
            Intrinsics.checkParameterIsNotNull(tag, "tag");
            Intrinsics.checkParameterIsNotNull(msg, "msg");
            Intrinsics.checkParameterIsNotNull(tr, "tr");
            return showLog() ? Log.e(tag, msg, tr) : 0;
        }

        /**
         * Info level, following the same rule as d.
         */
        public final int i(String tag, String msg) {
            Intrinsics.checkParameterIsNotNull(tag, "tag");
            Intrinsics.checkParameterIsNotNull(msg, "msg");
            return showLog() ? Log.i(tag, msg) : 0;
        }

        public final int i(String tag, String msg, Throwable tr) {
            Intrinsics.checkParameterIsNotNull(tag, "tag");
            Intrinsics.checkParameterIsNotNull(msg, "msg");
            Intrinsics.checkParameterIsNotNull(tr, "tr");
            return showLog() ? Log.i(tag, msg, tr) : 0;
        }

        /**
         * Verbose level, following the same rule as d.
         */
        public final int v(String tag, String msg) {
            Intrinsics.checkParameterIsNotNull(tag, "tag");
            Intrinsics.checkParameterIsNotNull(msg, "msg");
            return showLog() ? Log.v(tag, msg) : 0;
        }

        public final int v(String tag, String msg, Throwable tr) {
            Intrinsics.checkParameterIsNotNull(tag, "tag");
            Intrinsics.checkParameterIsNotNull(msg, "msg");
            Intrinsics.checkParameterIsNotNull(tr, "tr");
            return showLog() ? Log.v(tag, msg, tr) : 0;
        }

        /**
         * Warning level, following the same rule as d.
         */
        public final int w(String tag, String msg) {
            Intrinsics.checkParameterIsNotNull(tag, "tag");
            Intrinsics.checkParameterIsNotNull(msg, "msg");
            return showLog() ? Log.w(tag, msg) : 0;
        }

        public final int w(String tag, String msg, Throwable tr) {
            Intrinsics.checkParameterIsNotNull(tag, "tag");
            Intrinsics.checkParameterIsNotNull(msg, "msg");
            Intrinsics.checkParameterIsNotNull(tr, "tr");
            return showLog() ? Log.w(tag, msg, tr) : 0;
        }

        /**
         * Warning with only a throwable and no message text.
         */
        public final int w(String tag, Throwable tr) {
            Intrinsics.checkParameterIsNotNull(tag, "tag");
            Intrinsics.checkParameterIsNotNull(tr, "tr");
            return showLog() ? Log.w(tag, tr) : 0;
        }
    }
}
