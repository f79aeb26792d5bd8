/*
 * Screen behind the compatibility tab. onCreate sets up the bottom navigation and a custom action
 * bar title, then passes the view container to setupNotification. When a tag broadcast arrives,
 * the receiver either shows the connection dialog or reads the tag id from Globals and opens
 * CompatibilityCheckQueryActivity with it. Globals also holds the tab history that onBackPressed
 * winds back.
 */
package com.solmetor.compatibility;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.os.Build;
import android.os.Bundle;
import android.support.constraint.ConstraintLayout;
import android.support.design.widget.BottomNavigationView;
import android.support.v7.app.ActionBar;
import android.widget.TextView;

import com.solmetor.BleActivity;
import com.solmetor.R;
import com.solmetor.util.Globals;

import static com.solmetor.network.NetworkConnectionStatusKt.TYPE_NOT_CONNECTED;

public final class CompatibilityCheckActivity extends BleActivity {

    /**
     * Looks up the scanned tag only when a connection exists; with no connection a dialog is
     * shown instead.
     */
    private final BroadcastReceiver tagIdReceived = new BroadcastReceiver() {
        public void onReceive(Context context, Intent intent) {
            // Every status other than TYPE_NOT_CONNECTED counts as online here, whatever the
            // network type.
            if (CompatibilityCheckActivity.this.getConnectionStatus().getConnectivityStatus(CompatibilityCheckActivity.this) != TYPE_NOT_CONNECTED) {
                CompatibilityCheckActivity.this.fetchTagInfo();
            } else {
                CompatibilityCheckActivity.this.connectionStatusDialogBox();
            }
        }
    };

    /**
     * The field is final, so every call returns the same receiver instance.
     */
    public BroadcastReceiver getTagIdReceived() {
        return this.tagIdReceived;
    }

    public void onBackPressed() {
        super.onBackPressed();
        // Only when this tab was the last one selected does going back drop it from the navigation
        // history, repaint the buttons and mark the scan tab as selected.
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
        BottomNavigationView bottomNavigationView = findViewById(R.id.navigation);
        disableShiftMode$app_release(bottomNavigationView);
        // The listener comes from BleActivity, so selecting a tab here is handled there.
        bottomNavigationView.setOnNavigationItemSelectedListener(getMOnNavigationItemSelectedListener());
        ActionBar supportActionBar = getSupportActionBar();
        if (supportActionBar != null) {
            // DISPLAY_SHOW_CUSTOM is needed for the custom view set next to appear.
            supportActionBar.setDisplayOptions(ActionBar.DISPLAY_SHOW_CUSTOM);
        }
        if (supportActionBar != null) {
            supportActionBar.setCustomView(R.layout.actionbar_with_title);
        }
        // This must follow setCustomView, because the title view lives in that custom layout;
        // before that the lookup returns null and the title is skipped.
        TextView textView = findViewById(R.id.actionbar_title);
        if (textView != null) {
            textView.setText(getResources().getString(R.string.title_compatibility));
        }
        // Context.getDrawable is used from M upward, and older releases go through the Resources
        // call instead.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.M) {
            if (supportActionBar != null) {
                supportActionBar.setBackgroundDrawable(getDrawable(R.color.primary_brandable));
            }
        } else {
            if (supportActionBar != null) {
                supportActionBar.setBackgroundDrawable(getResources().getDrawable(R.color.primary_brandable));
            }
        }
        if (supportActionBar != null) {
            supportActionBar.setDisplayHomeAsUpEnabled(false);
        }
        if (supportActionBar != null) {
            supportActionBar.setDisplayShowHomeEnabled(false);
        }
        if (supportActionBar != null) {
            // An elevation of zero drops the shadow under the action bar.
            supportActionBar.setElevation(0.0f);
        }
        ConstraintLayout constraintLayout = findViewById(R.id.viewContainer);
        setupNotification(constraintLayout);
    }

    private final void fetchTagInfo() {
        // The tag id is taken from Globals, not from the broadcast intent; if it is null, the
        // extra is put as null.
        String tagId = Globals.INSTANCE.getTagId();
        Intent intent = new Intent(this, CompatibilityCheckQueryActivity.class);
        intent.putExtra(CompatibilityCheckQueryActivityKt.SCANNED_PRODUCT_EXTRA_KEY, tagId);
        startActivity(intent);
    }
}
