package com.solmetor.util

import android.app.Activity
import android.content.Intent
import android.graphics.Bitmap
import android.os.Bundle
import android.provider.MediaStore
import android.support.v7.app.AppCompatActivity
import java.io.FileOutputStream
import com.solmetor.util.Globals.INSTANCE as Globals
import com.solmetor.util.ImageCache.Companion as ImageCache

/**
 * Takes a photo with the device's camera app, keeps it in ImageCache's media file under
 * Globals.productPicture and shows it in ImagePreview; the caller gets RESULT_OK once the photo is
 * accepted there.
 */
class CameraApi : AppCompatActivity() {

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        // A recreated activity skips this, because the capture started before is still out and its
        // result comes to the new instance.
        if (savedInstanceState == null) {
            startActivityForResult(Intent(MediaStore.ACTION_IMAGE_CAPTURE), REQUEST_CAPTURE)
        }
    }

    override fun onActivityResult(requestCode: Int, resultCode: Int, data: Intent?) {
        super.onActivityResult(requestCode, resultCode, data)
        // Without EXTRA_OUTPUT, the camera app returns only a small bitmap under "data".
        val photo = data?.extras?.get("data") as? Bitmap
        if (requestCode == REQUEST_CAPTURE && resultCode == Activity.RESULT_OK && photo != null) {
            // Throws if no cache file can be made.
            val file = ImageCache.createCacheMediaFile(this)!!
            FileOutputStream(file).use { photo.compress(Bitmap.CompressFormat.JPEG, 100, it) }
            Globals.productPicture = file.absolutePath
            startActivityForResult(
                Intent(this, ImagePreview::class.java).putExtra("activity", CameraApi::class.java.name),
                REQUEST_PREVIEW
            )
        } else {
            val accepted = requestCode == REQUEST_PREVIEW && resultCode == Activity.RESULT_OK
            // ImagePreview deleted a photo that was not accepted
            if (!accepted) Globals.productPicture = ""
            // A cancelled capture, a missing bitmap and a rejected preview all end here as
            // RESULT_CANCELED; only RESULT_OK from the preview counts.
            setResult(if (accepted) Activity.RESULT_OK else Activity.RESULT_CANCELED)
            finish()
        }
    }

    private companion object {
        const val REQUEST_CAPTURE = 1
        const val REQUEST_PREVIEW = 2
    }
}
