/*
 * Shows a list of image Uris as swipeable pages, one page per Uri, each built from an inflated
 * image layout. The picture is loaded either through Picasso when useAsyncLoad is set, or straight
 * from the Uri on the calling thread otherwise. The pager adds and removes pages through the
 * callbacks below, and the page view itself is the key object that identifies each page.
 */
package com.solmetor.scan

import android.content.Context
import android.net.Uri
import android.support.v4.view.PagerAdapter
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import android.widget.ImageView
import com.solmetor.R
import com.squareup.picasso.Picasso

class SlidingImageAdapter(val context: Context, val images:ArrayList<Uri>,val useAsyncLoad:Boolean = false) : PagerAdapter() {
    private lateinit var inflater: LayoutInflater

    override fun getCount(): Int{
        return images.size
    }

    override fun instantiateItem(view: ViewGroup, position: Int): Any {
        // The inflater is fetched again on every call, so the lateinit field is always set before
        // it is used.
        inflater = context.getSystemService(Context.LAYOUT_INFLATER_SERVICE) as LayoutInflater
        val myImageLayout  = inflater.inflate(R.layout.item_image_view_pager, view, false)
        val myImage = myImageLayout.findViewById<View>(R.id.imageItemViewPager) as ImageView
        if (useAsyncLoad){
            Picasso.get().load(images[position]).into(myImage)
        }
        else {
            myImage.setImageURI(images[position])
        }
        view.addView(myImageLayout, 0)
        return myImageLayout
    }

    override fun isViewFromObject(view: View, `object`: Any): Boolean {
        // instantiateItem returns the page view as its key object, so a page matches its key only
        // when both are the same view.
        return view == `object`
    }

    override fun destroyItem(container: ViewGroup, position: Int, `object`: Any) {
        container.removeView(`object` as View)
    }
}
