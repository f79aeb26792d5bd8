/*
 * Seco's subclass of the activity manager. Building it hands the activity to the base class, which
 * keeps the activity's fragment manager.
 */
package com.solmetor.brand.seco.manager;

import android.app.Activity;

import kotlin.jvm.internal.Intrinsics;
import kotlin.NotImplementedError;

import com.solmetor.brand.DialogManager;
import com.solmetor.brand.ToolIDActivityManager;

public final class SecoActivityManager extends ToolIDActivityManager {
    public DialogManager getDialogManager() {
        throw new NotImplementedError("An operation is not implemented: not implemented");
    }

    public SecoActivityManager(Activity activity) {
        super(activity);
        // This runs after super(activity), so the base class's check on the same argument fires
        // first.
        Intrinsics.checkParameterIsNotNull(activity, "activity");
    }
}
