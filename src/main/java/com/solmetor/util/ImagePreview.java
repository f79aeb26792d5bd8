/*
 * Screen that shows the stored product picture full size and closes with a result. The "activity"
 * extra names the caller, so only the CameraApi flow deletes the picture file when the user
 * cancels.
 */
package com.solmetor.util;

import android.app.Activity;
import android.net.Uri;
import android.os.Bundle;
import android.support.v7.app.ActionBar;
import android.view.View;
import android.widget.Button;
import android.widget.ImageView;

import com.solmetor.R;
import com.solmetor.brand.seco.activity.SecoBaseActivity;

import java.io.File;

/**
 * Shows the picture whose path is in Globals and reports confirm (RESULT_OK) or cancel
 * (RESULT_CANCELED) to the caller.
 */
public final class ImagePreview extends SecoBaseActivity {

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.picture_preview);
        // A missing extra becomes "", so the equals check in the cancel handler never sees null.
        String stringExtra = getIntent().getStringExtra("activity");
        if (stringExtra == null) {
            stringExtra = "";
        }
        final String activity = stringExtra;
        ActionBar supportActionBar = getSupportActionBar();
        if (supportActionBar != null) {
            // Hides the action bar so the preview and its two buttons fill the screen.
            supportActionBar.hide();
        }
        ((ImageView) findViewById(R.id.im_camera_middle_preview)).setImageURI(Uri.parse(Globals.INSTANCE.getProductPicture()));
        ((Button) findViewById(R.id.btn_take_picture_save)).setOnClickListener(new View.OnClickListener() {
            public final void onClick(View it) {
                // Keeps the file; the caller reads RESULT_OK as confirmation of the picture path
                // already stored in Globals.
                setResult(Activity.RESULT_OK);
                finish();
            }
        });
        ((Button) findViewById(R.id.btn_take_picture_cancel)).setOnClickListener(new View.OnClickListener() {
            public final void onClick(View it) {
                setResult(Activity.RESULT_CANCELED);
                // Only when the caller is CameraApi is the file removed; pictures from other
                // callers stay on disk after cancel.
                if (activity.equals(CameraApi.class.getName())) {
                    // The stored string is read here as a plain file path.
                    File file = new File(Globals.INSTANCE.getProductPicture());
                    if (file.exists()) {
                        file.delete();
                    }
                }
                finish();
            }
        });
    }
}
