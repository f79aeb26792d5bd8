/*
 * Callback that shows one ReceivedImage in the activity's image pager. It wraps the image Uri in a
 * one-item list for a SlidingImageAdapter and makes the pager container visible. It also wires the
 * close button to hide that container again.
 */
package com.solmetor.scan

import android.net.Uri
import android.support.constraint.ConstraintLayout
import android.support.v4.view.ViewPager
import android.view.View
import android.widget.ImageView
import com.solmetor.R
import com.solmetor.search.ReceivedImage

internal class TechnicalInfoImageLoader(private val activity: ScanTagIdActivity) : Function1<ReceivedImage, Unit> {

    override fun invoke(image: ReceivedImage) {
        val imagesUri = ArrayList<Uri>()
        // imagePath must be set; the non-null assertion throws for an image without a path.
        imagesUri.add(0, image.imagePath!!)

        activity.findViewById<ConstraintLayout>(R.id.container_image_view_pager).visibility = View.VISIBLE
        activity.findViewById<ViewPager>(R.id.imageViewpager).adapter = SlidingImageAdapter(activity, imagesUri)

        // Each call sets a new click listener, replacing the previous one.
        activity.findViewById<ImageView>(R.id.imageViewCloseImage).setOnClickListener {
            activity.findViewById<ConstraintLayout>(R.id.container_image_view_pager).visibility = View.GONE
        }
    }
}
