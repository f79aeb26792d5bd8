/*
 * Shows ReceivedImage thumbnails in a RecyclerView, downloading each picture in the background and
 * caching it to a file before it is displayed. onBindViewHolder passes each item to
 * Holder.bindProduct, which shows a shimmer skeleton and starts one of two AsyncTasks on the
 * thread pool. GetPictureServer decodes the response body as an image, while GetJsonFromServer
 * reads one line of base64 text and decodes that. On success a task writes the bitmap to a JPEG
 * cache file, stores its Uri in the item's imagePath and shows it; on failure it hides the image
 * view. Clicks reach itemClick only for items whose imagePath is non-null.
 */
package com.solmetor.search

import android.content.Context
import android.graphics.Bitmap
import android.graphics.BitmapFactory
import android.net.Uri
import android.os.AsyncTask
import android.support.v7.widget.RecyclerView
import android.util.Base64
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import android.widget.ImageView
import com.facebook.shimmer.ShimmerFrameLayout
import com.solmetor.R
import com.solmetor.util.ConstantsKt.TOOLS_UNITED
import com.solmetor.util.ImageCache.Companion as ImageCache
import java.io.BufferedReader
import java.io.FileOutputStream
import java.io.IOException
import java.io.InputStreamReader
import java.net.HttpURLConnection
import java.net.URL

/**
 * itemClick receives the tapped item, but only after its picture has been cached (see the click
 * listener in bindProduct).
 */
class ImageListAdapter(val context: Context, val imageList: List<ReceivedImage>, val itemClick: (ReceivedImage) -> Unit) : RecyclerView.Adapter<ImageListAdapter.Holder>() {

    /**
     * The view is nullable, so both looked-up views are nullable and every use of them goes
     * through safe calls.
     */
    inner class Holder(view: View?, val itemClick: (ReceivedImage) -> Unit): RecyclerView.ViewHolder(view) {
        private val productImage: ImageView? = view?.findViewById<ImageView>(R.id.imageViewTechnicalInfoImage)
        private val skeletonView: View? = view?.findViewById<View>(R.id.skeletonImageViewTechnicalInfoImage)

        // The download started for the item this holder showed before
        private var download: AsyncTask<String, Void, Bitmap?>? = null

        fun bindProduct(context: Context, image: ReceivedImage, position: Int) {
            // A download still running for the earlier item must not land in this row
            download?.cancel(false)
            productImage?.setBackgroundResource(R.color.white)
            val picLink = image.imageLink
            // A null or empty link starts no download and hides the image view for this row.
            if (!picLink.isNullOrEmpty()) {
                // "tools_united" links deliver the picture as a base64 data string
                if (image.productType == TOOLS_UNITED) {
                    showImageListAdapterSkeletonView(true,skeletonView,productImage)
                    // THREAD_POOL_EXECUTOR lets several rows download in parallel instead of
                    // queuing on AsyncTask's default serial executor. The task is stored so that
                    // the next bind can cancel it; a cancelled AsyncTask calls onCancelled instead
                    // of onPostExecute.
                    download = GetJsonFromServer(image, productImage, context,skeletonView).executeOnExecutor(AsyncTask.THREAD_POOL_EXECUTOR, picLink)
                } else {
                    showImageListAdapterSkeletonView(true,skeletonView,productImage)
                    download = GetPictureServer(image, productImage,context,skeletonView).executeOnExecutor(AsyncTask.THREAD_POOL_EXECUTOR, picLink)
                }
            } else {
                productImage?.visibility = View.GONE
            }

            // The listener is replaced on every bind and checks imagePath at click time, so a tap
            // before the download finishes does nothing.
            itemView.setOnClickListener { if(image.imagePath != null) itemClick(image)}
        }
    }

    override fun getItemCount(): Int {
        return imageList.size
    }

    override fun onBindViewHolder(holder: Holder, position: Int) {
        holder.bindProduct(context, imageList[position], position)
    }

    override fun onCreateViewHolder(parent: ViewGroup, viewType: Int): Holder {
        return Holder(LayoutInflater.from(context).inflate(R.layout.item_image_technical_details, parent, false),itemClick)
    }

    /**
     * skeletonView must be a non-null ShimmerFrameLayout, or the cast throws. The hide branch
     * fades mainView from alpha 0 to 1 over 1000 ms.
     */
    private fun showImageListAdapterSkeletonView(show: Boolean, skeletonView: View?, mainView: View?){
        if (show){
            mainView?.visibility = View.GONE
            (skeletonView as ShimmerFrameLayout).visibility = View.VISIBLE
            skeletonView.startShimmer()
        }
        else{
            (skeletonView as ShimmerFrameLayout).stopShimmer()
            skeletonView.visibility = View.GONE
            mainView?.visibility = View.VISIBLE
            mainView?.alpha = 0f
            mainView?.animate()?.alpha(1f)?.setDuration(1000)?.start()
        }
    }


    /**
     * Nested rather than inner, so the task holds no adapter reference and gets its views and item
     * only through the four-argument constructor.
     */
    class GetPictureServer : AsyncTask<String, Void, Bitmap?> {
        private var productImage: ImageView? = null
        private var image: ReceivedImage? = null
        private var context: Context? = null
        private var skeleton:View? = null

        constructor() : super() {}

        constructor(image:ReceivedImage?,productImage: ImageView?,context: Context?,skeleton:View?) : this() {
            this.productImage = productImage
            this.image = image
            this.context = context
            this.skeleton = skeleton
        }

        /**
         * Only source[0] is used. An IOException leaves bmp null, and decodeStream also returns
         * null when the body is not an image; both cases take the failure path in onPostExecute.
         */
        override fun doInBackground(vararg source: String?): Bitmap? {
            var bmp: Bitmap? = null
            try {
                val connection = URL(source[0]).openConnection() as HttpURLConnection
                connection.doInput = true
                connection.connect()
                val inStream = connection.inputStream
                bmp = BitmapFactory.decodeStream(inStream)
            } catch (e: IOException) {
            }
            return bmp
        }

        /**
         * Runs on the main thread from onPostExecute. It writes a quality-100 JPEG to a new cache
         * file and returns a Uri parsed from the bare absolute path, with no scheme.
         */
        fun getImageUri(inImage: Bitmap):Uri
        {
            val myFile = ImageCache.createCacheMediaFile(context!!)
            inImage.compress(Bitmap.CompressFormat.JPEG, 100, FileOutputStream(myFile))
            return Uri.parse(myFile?.absolutePath)
        }

        /**
         * On success the cached Uri goes into the item, which enables its click, and setImageURI
         * reads the file back. On failure fadeIn is false, so the image view stays hidden.
         */
        override fun onPostExecute(result: Bitmap?) {
            if (result != null){
                val imageUri = getImageUri(result)
                image!!.imagePath =imageUri
                productImage!!.setImageURI(imageUri)
                showImageListAdapterSkeletonView(false,skeleton,productImage)
            }
            else {
                showImageListAdapterSkeletonView(false,skeleton,productImage,false)
            }
        }

        /**
         * Same as the adapter's helper except for fadeIn; with false, mainView ends GONE instead
         * of fading in.
         */
        private fun showImageListAdapterSkeletonView(show: Boolean, skeletonView: View?, mainView: View?, fadeIn:Boolean = true){
            if (show){
                mainView?.visibility = View.GONE
                (skeletonView as ShimmerFrameLayout).visibility = View.VISIBLE
                skeletonView.startShimmer()
            }
            else{
                (skeletonView as ShimmerFrameLayout).stopShimmer()
                skeletonView.visibility = View.GONE
                if (fadeIn) {
                    mainView?.visibility = View.VISIBLE
                    mainView?.alpha = 0f
                    mainView?.animate()?.alpha(1f)?.setDuration(1000)?.start()
                }
                else{
                    mainView?.visibility = View.GONE
                }
            }
        }
    }

    /**
     * Follows the same flow as GetPictureServer, but the response is text carrying a
     * base64-encoded picture.
     */
    class GetJsonFromServer : AsyncTask<String, Void, Bitmap?> {
        private var productImage: ImageView? = null
        private var image: ReceivedImage? = null
        private var context: Context? = null
        private var skeleton:View? = null

        constructor() : super() {}

        constructor(image:ReceivedImage?,productImage: ImageView?,context: Context?,skeleton:View?) : this() {
            this.productImage = productImage
            this.image = image
            this.context = context
            this.skeleton = skeleton
        }

        /**
         * Connect and read timeouts are 60000 ms each, that is, 60 s. Only the first line is read,
         * so the whole payload must sit on one line; an empty body gives a null line and returns
         * null.
         */
        override fun doInBackground(vararg url: String?): Bitmap? {
            try {
                val urlConnection = URL(url[0]).openConnection()

                urlConnection.connectTimeout = 60000
                urlConnection.readTimeout = 60000

                val reader = BufferedReader(InputStreamReader(urlConnection.getInputStream()))
                val jsonString = reader.readLine()
                reader.close()
                // replace drops every occurrence of the prefix, so
                // "data:image/png;base64,<payload>" becomes "<payload>".
                val imageString = jsonString?.replace("data:image/png;base64,","") ?: return null
                // Base64.decode throws IllegalArgumentException on malformed input, such as a
                // prefix left in; that text is no picture either.
                val imageBytes = Base64.decode(imageString,Base64.DEFAULT)
                // decodeByteArray returns null when the decoded bytes are not an image, which
                // leads to the hidden-view branch.
                return BitmapFactory.decodeByteArray(imageBytes, 0, imageBytes.size)
            } catch (e: IOException) {
                return null
            } catch (e: IllegalArgumentException) {
                return null
            }
        }

        fun getImageUri(inImage: Bitmap):Uri
        {
            val myFile = ImageCache.createCacheMediaFile(context!!)
            inImage.compress(Bitmap.CompressFormat.JPEG, 100, FileOutputStream(myFile))
            return Uri.parse(myFile?.absolutePath)
        }

        override fun onPostExecute(result: Bitmap?) {
            if (result != null){
                // Same caching and display as GetPictureServer.onPostExecute, including the
                // imagePath update that enables the click.
                val imageUri = getImageUri(result)
                image!!.imagePath =imageUri
                productImage!!.setImageURI(imageUri)
                showImageListAdapterSkeletonView(false,skeleton,productImage)
            }
            else {
                showImageListAdapterSkeletonView(false,skeleton,productImage,false)
            }
        }
        /**
         * Identical to GetPictureServer's helper; the show branch is never reached from this task.
         */
        private fun showImageListAdapterSkeletonView(show: Boolean, skeletonView: View?, mainView: View?, fadeIn:Boolean = true){
            if (show){
                mainView?.visibility = View.GONE
                (skeletonView as ShimmerFrameLayout).visibility = View.VISIBLE
                skeletonView.startShimmer()
            }
            else{
                (skeletonView as ShimmerFrameLayout).stopShimmer()
                skeletonView.visibility = View.GONE
                if (fadeIn) {
                    mainView?.visibility = View.VISIBLE
                    mainView?.alpha = 0f
                    mainView?.animate()?.alpha(1f)?.setDuration(1000)?.start()
                }
                else{
                    mainView?.visibility = View.GONE
                }
            }
        }
    }


}
