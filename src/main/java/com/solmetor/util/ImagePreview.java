package com.solmetor.util;

import android.net.Uri;
import android.os.Bundle;
import android.support.v7.app.ActionBar;
import android.view.View;
import android.widget.Button;
import android.widget.ImageView;

import kotlin.jvm.internal.Intrinsics;

import com.solmetor.R;
import com.solmetor.brand.seco.activity.SecoBaseActivity;

import java.io.File;

/**
 * Shows the picture whose path is in Globals and reports confirm (-1) or cancel (0) to the caller.
 */
public final class ImagePreview extends SecoBaseActivity {

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        String defaultActivity = "";
        super.onCreate(savedInstanceState);
        setContentView(R.layout.picture_preview);
        // The "activity" extra names the launching class; a missing extra is treated as empty.
        String stringExtra = (this).getIntent().getStringExtra("activity");
        if (stringExtra == null) {
            stringExtra = defaultActivity;
        }
        final String activity = stringExtra;
        ActionBar supportActionBar = getSupportActionBar();
        if (supportActionBar != null) {
            supportActionBar.hide();
        }
        ((ImageView) (this).findViewById(R.id.im_camera_middle_preview)).setImageURI(Uri.parse(Globals.INSTANCE.getProductPicture()));
        ((Button) (this).findViewById(R.id.btn_take_picture_save)).setOnClickListener((View.OnClickListener) new View.OnClickListener() {
            public final void onClick(View it) {
                (ImagePreview.this).setResult(-1);
                (ImagePreview.this).finish();
            }
        });
        ((Button) (this).findViewById(R.id.btn_take_picture_cancel)).setOnClickListener((View.OnClickListener) new View.OnClickListener() {
            public final void onClick(View it) {
                (ImagePreview.this).setResult(0);
                // The file is deleted on cancel only when the camera screen launched this preview,
                // so pictures from other sources stay.
                if (Intrinsics.areEqual((Object) activity, (Object) CameraApi.class.getName())) {
                    File file = new File(Globals.INSTANCE.getProductPicture());
                    if (file.exists()) {
                        file.delete();
                    }
                }
                (ImagePreview.this).finish();
            }
        });
    }
}
