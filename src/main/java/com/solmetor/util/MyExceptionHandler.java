/*
 * Uncaught-exception handler that restarts the app at LoginActivity: it starts that screen from
 * the stored context, then kills its own process and exits. The activity class given to the
 * constructor is kept alongside the context.
 */
package com.solmetor.util;

import android.content.Context;
import android.content.Intent;
import android.os.Process;

import kotlin.jvm.internal.Intrinsics;

import com.solmetor.account.LoginActivity;

import java.io.PrintWriter;
import java.io.StringWriter;

public final class MyExceptionHandler implements Thread.UncaughtExceptionHandler {

    private final Context myContext;
    private final Class<?> myActivityClass;

    public MyExceptionHandler(Context myContext, Class<?> myActivityClass) {
        Intrinsics.checkParameterIsNotNull(myContext, "myContext");
        Intrinsics.checkParameterIsNotNull(myActivityClass, "myActivityClass");
        this.myContext = myContext;
        this.myActivityClass = myActivityClass;
    }

    public void uncaughtException(Thread thread, Throwable exception) {
        Intrinsics.checkParameterIsNotNull(thread, "thread");
        Intrinsics.checkParameterIsNotNull(exception, "exception");
        // Both sides are the same literal, so this block is skipped and no stack trace is printed.
        if (!Intrinsics.areEqual("release", "release")) {
            StringWriter stackTrace = new StringWriter();
            exception.printStackTrace(new PrintWriter(stackTrace));
            System.err.println(stackTrace);
        }
        // The intent is sent first because nothing after killProcess gets to run.
        myContext.startActivity(new Intent(myContext, LoginActivity.class));
        Process.killProcess(Process.myPid());
        System.exit(0);
    }
}
