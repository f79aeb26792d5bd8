/*
 * Base for activity managers that belong to a brand. It keeps the support fragment manager of the
 * activity it is built with, and each subclass supplies its own dialog manager.
 */
package com.solmetor.brand;

import android.app.Activity;
import android.support.v4.app.FragmentActivity;
import android.support.v4.app.FragmentManager;

import kotlin.jvm.internal.Intrinsics;

public abstract class ToolIDActivityManager {

    private FragmentManager mFragmentManager;

    public abstract DialogManager getDialogManager();

    public ToolIDActivityManager(Activity mActivity) {
        Intrinsics.checkParameterIsNotNull(mActivity, "mActivity");
        // An activity that is not a FragmentActivity leaves the field null, so getMFragmentManager
        // can return null.
        if (mActivity instanceof FragmentActivity) {
            this.mFragmentManager = ((FragmentActivity) mActivity).getSupportFragmentManager();
        }
    }

    public final FragmentManager getMFragmentManager() {
        return this.mFragmentManager;
    }

    public final void setMFragmentManager(FragmentManager fragmentManager) {
        this.mFragmentManager = fragmentManager;
    }
}
