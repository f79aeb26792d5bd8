/*
 * EditText whose two-argument setError only places the given drawable at the end of the field; the
 * error text must be non-null but is never shown, so no error popup appears.
 */
package com.solmetor.util;

import android.content.Context;
import android.graphics.drawable.Drawable;
import android.util.AttributeSet;
import android.widget.EditText;

import kotlin.jvm.internal.Intrinsics;

public final class MyEditText extends EditText {
    public MyEditText(Context context, AttributeSet attrs) {
        super(context, attrs);
        Intrinsics.checkParameterIsNotNull(context, "context");
        Intrinsics.checkParameterIsNotNull(attrs, "attrs");
    }

    public void setError(CharSequence error, Drawable drawable) {
        Intrinsics.checkParameterIsNotNull(error, "error");
        // setCompoundDrawables uses the drawable's own bounds, so one with no bounds set draws at
        // zero size.
        this.setCompoundDrawables(null, null, drawable, null);
    }
}
