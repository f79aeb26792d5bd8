package com.solmetor.compatibility;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.os.Build;
import android.os.Bundle;
import android.support.constraint.ConstraintLayout;
import android.support.design.widget.BottomNavigationView;
import android.support.v7.app.ActionBar;
import android.view.ViewGroup;
import android.widget.TextView;

import kotlin.jvm.internal.Intrinsics;

import com.solmetor.BleActivity;
import com.solmetor.R;
import com.solmetor.util.Globals;

public final class CompatibilityCheckActivity extends BleActivity {

    /**
     * Looks up the scanned tag only when a connection exists; status 0 means no connection, and a
     * dialog is shown instead.
     */
    private final BroadcastReceiver tagIdReceived = (BroadcastReceiver) new BroadcastReceiver() {
        public void onReceive(Context context, Intent intent) {
            if (CompatibilityCheckActivity.this.getConnectionStatus().getConnectivityStatus((Context) CompatibilityCheckActivity.this) != 0) {
                CompatibilityCheckActivity.this.fetchTagInfo();
            } else {
                CompatibilityCheckActivity.this.connectionStatusDialogBox();
            }
        }
    };

    public BroadcastReceiver getTagIdReceived() {
        return this.tagIdReceived;
    }

    public void onBackPressed() {
        super.onBackPressed();
        // Undoes the navigation bookkeeping only when this tab was the last one selected, then
        // marks the scan tab as current.
        if (Globals.INSTANCE.getLastSelectedTab() == R.id.navigation_compatibility) {
            Globals.INSTANCE.removeLastNavigationItem();
            setNavigationButtonColor();
            Globals.INSTANCE.setLastSelectedTab(R.id.navigation_scan);
        }
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_compatibility_check);
        BottomNavigationView bottomNavigationView = (BottomNavigationView) findViewById(R.id.navigation);
        Intrinsics.checkExpressionValueIsNotNull(bottomNavigationView, "navigation");
        // Shift mode must be turned off before the listener is attached, so the bar is set up
        // before it handles selections.
        disableShiftMode$app_release(bottomNavigationView);
        ((BottomNavigationView) findViewById(R.id.navigation)).setOnNavigationItemSelectedListener(getMOnNavigationItemSelectedListener());
        ActionBar supportActionBar = getSupportActionBar();
        if (supportActionBar != null) {
            // 16 is the ActionBar DISPLAY_SHOW_CUSTOM flag, needed for the custom view set next to
            // appear.
            supportActionBar.setDisplayOptions(16);
        }
        ActionBar supportActionBar2 = getSupportActionBar();
        if (supportActionBar2 != null) {
            supportActionBar2.setCustomView((int) R.layout.actionbar_with_title);
        }
        // Looked up only after the custom view is set; before that it may be missing, so null is
        // checked.
        TextView textView = (TextView) findViewById(R.id.actionbar_title);
        if (textView != null) {
            textView.setText((CharSequence) getResources().getString(R.string.title_compatibility));
        }
        // The Context getDrawable(int) used here exists only from API 23; older versions use the
        // Resources method instead.
        if (Build.VERSION.SDK_INT >= 23) {
            ActionBar supportActionBar3 = getSupportActionBar();
            if (supportActionBar3 != null) {
                supportActionBar3.setBackgroundDrawable(getDrawable(R.color.primary_brandable));
            }
        } else {
            ActionBar supportActionBar4 = getSupportActionBar();
            if (supportActionBar4 != null) {
                supportActionBar4.setBackgroundDrawable(getResources().getDrawable(R.color.primary_brandable));
            }
        }
        ActionBar supportActionBar5 = getSupportActionBar();
        if (supportActionBar5 != null) {
            supportActionBar5.setDisplayHomeAsUpEnabled(false);
        }
        ActionBar supportActionBar6 = getSupportActionBar();
        if (supportActionBar6 != null) {
            supportActionBar6.setDisplayShowHomeEnabled(false);
        }
        ActionBar supportActionBar7 = getSupportActionBar();
        if (supportActionBar7 != null) {
            supportActionBar7.setElevation(0.0f);
        }
        ConstraintLayout constraintLayout = (ConstraintLayout) findViewById(R.id.viewContainer);
        Intrinsics.checkExpressionValueIsNotNull(constraintLayout, "viewContainer");
        // The notification area is placed in the container view that the layout inflated above.
        setupNotification((ViewGroup) constraintLayout);
    }

    /**
     * Opens the query screen with the tag id under the "firstProduct" key. The id comes from
     * Globals, not from the broadcast intent.
     */
    private final void fetchTagInfo() {
        String tagId = Globals.INSTANCE.getTagId();
        Intent intent = new Intent((Context) this, CompatibilityCheckQueryActivity.class);
        intent.putExtra("firstProduct", tagId);
        startActivity(intent);
    }
}
