/*
 * Runs one server action (unsyncing a tag, deleting a product instance or deleting a product
 * template) inside a dialog that shows the product, a progress spinner and then the result before
 * closing itself. newInstance packs the product as Gson JSON, the tag id, the comment and the
 * action code into the arguments Bundle. onCreate unpacks them, and onViewCreated fills the
 * product card, sets the title and starts the matching request. On success the spinner stays up
 * for at least MIN_DISPLAYED_TIME before startFinishing shows the check mark, dismisses after one
 * second and calls the shared whenFinished callback; an error or unsuccessful response dismisses
 * at once.
 */
package com.solmetor.configure

import android.os.AsyncTask
import android.os.Bundle
import android.os.Handler
import android.support.constraint.ConstraintLayout
import android.support.v4.app.DialogFragment
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import android.widget.ImageView
import android.widget.ProgressBar
import android.widget.TextView
import com.google.gson.Gson
import com.solmetor.BaseActivity
import com.solmetor.R
import com.solmetor.network.ApiHandler
import com.solmetor.network.CommentData
import com.solmetor.network.DeleteProductInstanceData
import com.solmetor.network.GetProductResponse
import com.solmetor.network.UnsyncTag
import com.solmetor.util.ConstantsKt.TOOLS_UNITED_DOMAIN_NAME
import com.solmetor.util.Globals
import com.solmetor.util.Globals.INSTANCE as Globals
import com.solmetor.util.LoadBase64Picture
import com.squareup.picasso.Picasso
import io.reactivex.android.schedulers.AndroidSchedulers
import io.reactivex.schedulers.Schedulers

class ActionFragment : DialogFragment() {

    /**
     * Decoded from KEY_PRODUCT in onCreate. While null, the product card stays unfilled and
     * neither delete request is sent.
     */
    private var product: GetProductResponse? = null
    /**
     * Any value other than the two delete codes takes the unsync path in onViewCreated.
     */
    private var action = ACTION_UNSYNC
    private var comment: String? = null
    /**
     * Needed by the unsync and instance-delete requests; when it is null, those paths send
     * nothing.
     */
    internal var tagId: String? = null

    /**
     * Set just before each request and compared with the reply time to work out how much longer
     * the spinner must stay.
     */
    internal var actionStartTimeStamp: Long = 0

    // Fragment.requireView() came with a later support library than this app builds against.
    private fun requireView() = view!!

    // A reply or a delayed post may come once the dialog is gone (dismissed, or destroyed on
    // rotation), when there is nothing left to dismiss.
    override fun dismiss() {
        if (isAdded) super.dismiss()
    }

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)

        val args = arguments

        if(args != null){
            val productSerialized = args.getString(KEY_PRODUCT)
            if (productSerialized != null) {
                val gson = Gson()
                product = gson.fromJson(productSerialized, GetProductResponse::class.java)
            }
        }

        tagId = args?.getString(KEY_TAG_ID)

        val argsComment = args?.getString(KEY_COMMENT)
        // An empty comment becomes null, so the request bodies carry null rather than "".
        comment = if(argsComment.isNullOrEmpty()) null else argsComment

        // getInt falls back to ACTION_UNSYNC when the key is missing, and the elvis covers a
        // missing Bundle.
        action = args?.getInt(KEY_ACTION, ACTION_UNSYNC) ?: ACTION_UNSYNC
    }

    override fun onCreateView(
        inflater: LayoutInflater,
        container: ViewGroup?,
        savedInstanceState: Bundle?
    ): View? {
        return inflater.inflate(R.layout.fragment_action, container, false)
    }

    override fun onViewCreated(view: View, savedInstanceState: Bundle?) {
        super.onViewCreated(view, savedInstanceState)

        if (product != null) {

            if (!product!!.image_url.isNullOrEmpty()){
                // URLs containing TOOLS_UNITED_DOMAIN_NAME, in any case, go through
                // LoadBase64Picture; all other URLs are loaded by Picasso.
                if (product!!.image_url!!.contains(TOOLS_UNITED_DOMAIN_NAME, ignoreCase = true)) {
                    val imageDecoder =
                        LoadBase64Picture(requireView().findViewById(R.id.imageViewProductList))
                    // THREAD_POOL_EXECUTOR lets this task run alongside other AsyncTasks instead
                    // of queuing on the default serial executor.
                    imageDecoder.executeOnExecutor(
                        AsyncTask.THREAD_POOL_EXECUTOR,
                        product?.image_url
                    )
                } else {
                    Picasso.get()
                        .load(product?.image_url)
                        .into(requireView().findViewById<ImageView>(R.id.imageViewProductList))
                }
            }

            val textProductName = requireView().findViewById<TextView>(R.id.textProductName)
            textProductName.text = product!!.name
            val textProductNumber = requireView().findViewById<TextView>(R.id.textProductNumber)
            textProductNumber.text = product!!.number
            val textProductVendor = requireView().findViewById<TextView>(R.id.textProductVendor)
            textProductVendor.text = product!!.vendor_name
        }

        // The title is set before the request starts, so it reads as in progress while the spinner
        // shows.
        when (action) {
            ACTION_DELETE_PRODUCT_INSTANCE -> {
                requireView().findViewById<TextView>(R.id.title)?.text = getString(R.string.h_configure_deleting_tag)
                deleteProductInstance()
            }
            ACTION_DELETE_PRODUCT_TEMPLATE -> {
                requireView().findViewById<TextView>(R.id.title)?.text = getString(R.string.h_configure_deleting_product)
                deleteProductTemplate()
            }
            else -> {
                requireView().findViewById<TextView>(R.id.title)?.text = getString(R.string.configure_unsync_unsyncing)
                unsyncTag()
            }
        }
    }

    private fun unsyncTag(){
        if (tagId != null) {
            actionStartTimeStamp = System.currentTimeMillis()
            ApiHandler.service.unsyncTag(BaseActivity.sharedPrefs.token, UnsyncTag(tagId!!, comment))
                .subscribeOn(Schedulers.io())
                .observeOn(AndroidSchedulers.mainThread())
                .subscribe(
                    { res ->
                        if (res.isSuccessful) {
                            // Records the tag in the process-wide Globals list; the instance
                            // delete adds to the same list.
                            Globals.latestUnsyncedTags.add(tagId!!)
                            // Example: a reply after 400 ms gives diffTime 400, so startFinishing
                            // is posted 850 ms later and the result appears at 1250 ms. A reply
                            // after 2000 ms finishes at once.
                            val diffTime = System.currentTimeMillis() - actionStartTimeStamp
                            if(diffTime < MIN_DISPLAYED_TIME)
                                Handler().postDelayed(this::startFinishing, MIN_DISPLAYED_TIME-diffTime)
                            else startFinishing()
                        } else dismiss()
                    },
                    {
                        // Network or parsing errors end in a silent dismiss, like a non-successful
                        // response.
                        dismiss()
                    }
                )
        }
    }

    private fun deleteProductInstance() {
        if (tagId != null && product != null) {
            actionStartTimeStamp = System.currentTimeMillis()
            ApiHandler.service
                .deleteProductInstance(BaseActivity.sharedPrefs.token, DeleteProductInstanceData(tagId!!, comment))
                .subscribeOn(Schedulers.io())
                .observeOn(AndroidSchedulers.mainThread())
                // deleteProductInstance event
                .subscribe(
                    { res ->
                        if (res.isSuccessful) {
                            // A deleted instance also counts as an unsynced tag, so its tagId goes
                            // into the same list as the unsync path.
                            Globals.latestUnsyncedTags.add(tagId!!)
                            val diffTime = System.currentTimeMillis() - actionStartTimeStamp
                            if(diffTime < MIN_DISPLAYED_TIME)
                                Handler().postDelayed(this::startFinishing, MIN_DISPLAYED_TIME-diffTime)
                            else startFinishing()
                        } else dismiss()
                    },
                    {
                        dismiss()
                    }
                )
        }
    }

    private fun deleteProductTemplate() {
        // Only the product is required here, because the template is addressed by product uuid
        // rather than by tag id.
        if (product != null) {
            actionStartTimeStamp = System.currentTimeMillis()
            ApiHandler.service
                .deleteProductTemplate(BaseActivity.sharedPrefs.token, product!!.uuid, CommentData(comment))
                .subscribeOn(Schedulers.io())
                .observeOn(AndroidSchedulers.mainThread())
                .subscribe(
                    { res ->
                        if (res.isSuccessful) {
                            // Unlike the other two actions, nothing is added to latestUnsyncedTags
                            // on success.
                            val diffTime = System.currentTimeMillis() - actionStartTimeStamp
                            if(diffTime < MIN_DISPLAYED_TIME)
                                Handler().postDelayed(this::startFinishing, MIN_DISPLAYED_TIME-diffTime)
                            else startFinishing()
                        } else dismiss()
                    },
                    {
                        dismiss()
                    }
                )
        }
    }

    /**
     * Called on the main thread, either directly or through a Handler post, once the request has
     * succeeded. The dialog may be gone by then (dismissed, or destroyed on rotation): nothing is
     * left to show.
     */
    internal fun startFinishing() {
        if (view == null) return
        // Swaps the spinner for the check mark; INVISIBLE keeps the spinner's space so the layout
        // does not shift.
        requireView().findViewById<ImageView>(R.id.check).visibility = View.VISIBLE
        requireView().findViewById<ProgressBar>(R.id.unsyncingProgress).visibility = View.INVISIBLE

        // Both delete actions hide the whole product card, while unsync keeps the card and blanks
        // its fields below.
        if (action == ACTION_DELETE_PRODUCT_INSTANCE) {
            requireView().findViewById<TextView>(R.id.title)?.text = getString(R.string.h_configure_deleted)
            requireView().findViewById<ConstraintLayout>(R.id.productContainer)
                ?.visibility = View.INVISIBLE
        } else if (action == ACTION_DELETE_PRODUCT_TEMPLATE) {
            requireView().findViewById<TextView>(R.id.title)?.text = getString(R.string.h_configure_deleted)
            requireView().findViewById<ConstraintLayout>(R.id.productContainer)
                ?.visibility = View.INVISIBLE
        } else {
            requireView().findViewById<TextView>(R.id.title)?.text = getString(R.string.configure_unsync_unsynced)
            requireView().findViewById<TextView>(R.id.textProductName).text =
                getString(R.string.configure_unsync_unsynced_tag)
            // Placeholders replace the number and vendor of the product that no longer belongs to
            // the tag.
            requireView().findViewById<TextView>(R.id.textProductNumber).text = "-"
            requireView().findViewById<TextView>(R.id.textProductVendor).text = "-"
            requireView().findViewById<ImageView>(R.id.imageViewProductList)
                .setImageResource(R.drawable.ic_product_image_no_image)
        }

        // The result stays on screen for 1000 ms. whenFinished is invoked even when dismiss does
        // nothing because the dialog is already gone.
        Handler().postDelayed({
            dismiss()
            whenFinished?.invoke()
        }, 1000)
    }

    companion object {
        /**
         * These keys must match between newInstance and onCreate. The value of KEY_PRODUCT is used
         * as it stands.
         */
        const val KEY_PRODUCT = "KEY_SUPPORT_REQ"
        const val KEY_TAG_ID = "KEY_TAG_ID"
        const val KEY_COMMENT = "KEY_COMMENT"
        const val KEY_ACTION = "KEY_ACTION"

        /**
         * Stored under KEY_ACTION and compared in onViewCreated and startFinishing.
         */
        const val ACTION_UNSYNC = 0
        const val ACTION_DELETE_PRODUCT_INSTANCE = 1
        const val ACTION_DELETE_PRODUCT_TEMPLATE = 2

        /**
         * In milliseconds, measured from actionStartTimeStamp to the moment the check mark
         * appears.
         */
        const val MIN_DISPLAYED_TIME: Long = 1250

        /**
         * Kept in the companion, so one callback is shared by every ActionFragment and survives
         * recreation of the fragment. The last assignment wins.
         */
        var whenFinished: (() -> Unit)? = null

        /**
         * tagId may be null, in which case the unsync and instance-delete paths send no request.
         * An empty comment is stored as it is and becomes null in onCreate.
         */
        fun newInstance(tagId: String?, comment: String, product: GetProductResponse, action: Int = ACTION_UNSYNC) =
            ActionFragment().apply {
                arguments = Bundle().apply {
                    // The product travels as a JSON string and is turned back into
                    // GetProductResponse by the matching Gson call in onCreate.
                    putString(KEY_PRODUCT, Gson().toJson(product))
                    putString(KEY_TAG_ID, tagId)
                    putString(KEY_COMMENT, comment)
                    putInt(KEY_ACTION, action)
                }
            }

    }

}
