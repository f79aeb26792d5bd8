/*
 * Shows a list of product cards in a RecyclerView, filtered by a search query, with one chosen
 * product moved to the top and briefly highlighted. Assigning tagList, currentQuery or
 * prioritizedProductUUID rebuilds the private filteredTagList and refreshes the whole list, and
 * every position the RecyclerView asks for indexes that filtered list. Each Holder fills its
 * card's text, sync controls, locate button, owner label and picture, and sends clicks to the sync
 * and viewProduct callbacks. When a card is recycled, onViewRecycled has the Holder cancel its
 * pending picture load before the view is reused.
 */
package com.solmetor.product

import android.content.Context
import android.content.Intent
import android.os.AsyncTask
import android.os.Build
import android.support.v4.widget.TextViewCompat
import android.support.v7.widget.RecyclerView
import android.util.TypedValue
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import android.view.animation.DecelerateInterpolator
import android.widget.Button
import android.widget.ImageView
import android.widget.TextView
import com.solmetor.R
import com.solmetor.configuration.Features
import com.solmetor.configuration.Features.Feature
import com.solmetor.configuration.Features.INSTANCE as Features
import com.solmetor.location.LocateToolActivity
import com.solmetor.network.GetProductResponse
import com.solmetor.util.ConstantsKt.TYPE_CUSTOMER_GROUP
import com.solmetor.util.LoadBase64Picture
import com.solmetor.util.User
import com.solmetor.util.User.INSTANCE as User
import com.squareup.picasso.Picasso

/**
 * When hideSync is true, the sync controls stay visible but are dimmed and get no click listeners,
 * whatever the SYNC_TAG feature says.
 */
class TagAdapter(
        val context: Context,
        val sync: (product: GetProductResponse) -> Unit,
        val viewProduct: (product: GetProductResponse) -> Unit,
        val hideSync: Boolean = false
) : RecyclerView.Adapter<TagAdapter.Holder>() {

    /**
     * Null turns filtering off and every product is listed; any other value, including an empty
     * one, filters through updateFilteredTagList.
     */
    var currentQuery: String? = null
        set(query) {
            field = query
            updateFilteredTagList()
        }

    /**
     * The product whose uuid equals this value is listed first whatever the query, and its card
     * gets the fading highlight in bindProduct.
     */
    var prioritizedProductUUID: String = ""
        set(uuid) {
            field = uuid
            updateFilteredTagList()
        }

    var tagList: List<GetProductResponse> = emptyList()
        set(tagList) {
            field = tagList
            updateFilteredTagList()
        }

    private var filteredTagList: MutableList<GetProductResponse> = mutableListOf()

    /**
     * Walks tagList in order and builds a fresh list. A prioritized match is inserted at index 0,
     * and the others are kept only if name, number or vendor_name contains the query, ignoring
     * case. For example, with tagList [A, B, C], C prioritized and a null query, the result is [C,
     * A, B]. If several products share the prioritized uuid, each is inserted at 0, so the last
     * one ends up first.
     */
    private fun updateFilteredTagList() {
        filteredTagList = mutableListOf()
        tagList.forEach {
            if (it.uuid == prioritizedProductUUID) {
                filteredTagList.add(0, it)
            } else if (currentQuery != null) {
                // A set but empty query matches nothing besides the prioritized product
                if (currentQuery!!.isNotEmpty() &&
                        (it.name?.contains(currentQuery!!, true) == true ||
                        it.number?.contains(currentQuery!!, true) == true ||
                        it.vendor_name?.contains(currentQuery!!, true) == true)) {
                    filteredTagList.add(it)
                }
            } else {
                filteredTagList.add(it)
            }
        }
        // The whole list is rebound with no diffing, so every setter call redraws all visible
        // cards.
        notifyDataSetChanged()
    }

    override fun getItemCount(): Int {
        return filteredTagList.size
    }

    override fun onBindViewHolder(holder: Holder, position: Int) {
        // Positions refer to filteredTagList, not tagList, so they shift whenever the query or the
        // prioritized uuid changes.
        holder.bindProduct(filteredTagList[position])
    }

    override fun onCreateViewHolder(parent: ViewGroup, viewType: Int): Holder {
        val view = LayoutInflater.from(context).inflate(R.layout.item_tag_details, parent, false)
        return Holder(view)
    }

    override fun onViewRecycled(holder: Holder) {
        // The load is cancelled first so a late result cannot land in a view that will show
        // another product.
        holder.cancelLoading()
        super.onViewRecycled(holder)
    }
    
    inner class Holder(view: View?) : RecyclerView.ViewHolder(view) {

        private val tagName : TextView? = view?.findViewById(R.id.textTagName)
        private val product : TextView? = view?.findViewById(R.id.productNumber)
        private val vendor  : TextView? = view?.findViewById(R.id.vendor)
        private val quantityNbr : TextView? = view?.findViewById(R.id.quantityNbr)
        private val tagImage : ImageView? = view?.findViewById(R.id.imageView)
        private val productOwner : TextView? = view?.findViewById(R.id.productOwner)
        private val productOwnerImage: ImageView? = view?.findViewById(R.id.productOwnerImage)
        private val syncedTagsImage : ImageView? = view?.findViewById(R.id.imageViewTagTaken)
        private val extraBackground : View? = view?.findViewById(R.id.extraBackground)
        private val imageViewUnsynced : ImageView? = view?.findViewById(R.id.imageViewUnsynced)
        private val textViewUnsynced : TextView? = view?.findViewById(R.id.textViewUnsynced)
        private val buttonLocate: Button? = view?.findViewById(R.id.buttonLocate)
        private val container: View? = view?.findViewById(R.id.productDetailsBodyContainer)

        private fun resetAutoReSizing(textView: TextView?) {
            if (textView != null) {
                // Turn auto-sizing off, reset to 15sp, then re-enable uniform auto-sizing (2..15sp, step 1)
                TextViewCompat.setAutoSizeTextTypeWithDefaults(textView, TextViewCompat.AUTO_SIZE_TEXT_TYPE_NONE)
                textView.setTextSize(TypedValue.COMPLEX_UNIT_SP, 15.0f)
                // Posting defers the re-enable until after the current binding has finished and
                // its new text is in place, so sizing starts from 15sp instead of the size left
                // over from the previous product.
                textView.post {
                    TextViewCompat.setAutoSizeTextTypeUniformWithConfiguration(textView, 2, 15, 1, TypedValue.COMPLEX_UNIT_SP)
                }
            }
        }
        
        @Suppress("DEPRECATION")
        fun bindProduct(tag : GetProductResponse) {
            resetAutoReSizing(tagName) // Resets the auto-resizing text view to its default size before auto-sizing is re-enabled
            //Display tag name and number
            if(tag.nickname != null) {
                tagName?.text = tag.nickname
            } else {
                tagName?.text = tag.name
            }
            product?.text = tag.number
            // Vendor
            vendor?.text = tag.vendor_name
            // Synced tags number
            quantityNbr?.text = "${tag.synced_tags}"
            quantityNbr?.visibility = View.VISIBLE
            // Both branches make the same three views visible. Only the icon alpha, the text
            // colour and the click listeners differ, so the sync controls are dimmed rather than
            // hidden.
            if(!hideSync && Features.support(Feature.SYNC_TAG)) {
                syncedTagsImage?.visibility = View.VISIBLE
                imageViewUnsynced?.visibility = View.VISIBLE
                textViewUnsynced?.visibility = View.VISIBLE
                imageViewUnsynced?.alpha = 1.0f
                // Context.getColor exists only from API 23. Older devices use the deprecated
                // Resources.getColor, which is why bindProduct suppresses deprecation warnings.
                if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.M) {
                    textViewUnsynced?.setTextColor(context.getColor(R.color.complimentary_brandable))
                } else {
                    textViewUnsynced?.setTextColor(context.resources.getColor(R.color.complimentary_brandable))
                }
                imageViewUnsynced?.setOnClickListener { _ -> sync(tag) }
                textViewUnsynced?.setOnClickListener { _ -> sync(tag) }
            } else {
                syncedTagsImage?.visibility = View.VISIBLE
                imageViewUnsynced?.visibility = View.VISIBLE
                textViewUnsynced?.visibility = View.VISIBLE
                imageViewUnsynced?.alpha = 0.6f
                if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.M) {
                    textViewUnsynced?.setTextColor(context.getColor(R.color.complimentary_brandable_40))
                } else {
                    textViewUnsynced?.setTextColor(context.resources.getColor(R.color.complimentary_brandable_40))
                }
            }

            if(buttonLocate != null) {
                // The button shows only when the product has at least one synced tag and its
                // permissions include "location_product". For example, synced_tags 0 gives GONE
                // even with the permission.
                val deviceLocatable = tag.permissions?.contains("location_product") == true
                val productIsSynced = tag.synced_tags > 0
                buttonLocate.visibility = if(productIsSynced && deviceLocatable) View.VISIBLE else View.GONE
                buttonLocate.setOnClickListener {
                    // The intent is built from the application context and launched with
                    // FLAG_ACTIVITY_NEW_TASK.
                    buttonLocate.context.startActivity(LocateToolActivity.createLaunchIntent(buttonLocate.context.applicationContext, tag.uuid).addFlags(Intent.FLAG_ACTIVITY_NEW_TASK))
                }
            }

            container?.setOnClickListener { viewProduct(tag) }

            // The placeholder is set before any load starts, so a recycled card never shows the
            // previous product's picture and keeps the placeholder when image_url is empty.
            tagImage?.setImageResource(R.drawable.ic_product_image_no_image)

            // The highlight animates alpha to 0; a recycled view's earlier animation is cancelled
            // and its alpha reset, so the highlight shows again.
            if (tag.uuid == prioritizedProductUUID) {
                extraBackground?.visibility = View.VISIBLE
                extraBackground?.animate()?.cancel()
                extraBackground?.alpha = 1f

                // The highlight stays fully visible for 3000 ms, then fades to transparent over
                // 500 ms.
                extraBackground!!.animate().alpha(0f).setInterpolator(DecelerateInterpolator()).setDuration(500).setStartDelay(3000).start()
            } else {
                extraBackground?.visibility = View.GONE
            }

            val ownerData = tag.owner_data
            // A customer-group owner shows the current user's group name. Any other owner type, or
            // no owner data, shows the current user's first and last name rather than anything
            // taken from the product.
            if(ownerData?.type == TYPE_CUSTOMER_GROUP) {
                productOwnerImage?.setImageResource(R.drawable.ic_group_dark)
                productOwner?.text = User.userCurrentGroupName + ""
            } else {
                productOwnerImage?.setImageResource(R.drawable.ic_user_small)
                productOwner?.text = User.getUserFirstName() + " " + User.getUserLastName()
            }

            if(!tag.image_url.isNullOrEmpty()) {
                if(tag.isBase64ImageType) {

                    // The decode runs on the shared thread pool, so several cards can decode at
                    // once instead of waiting in AsyncTask's default serial queue.
                    currentLoader = LoadBase64Picture(tagImage)
                    currentLoader?.executeOnExecutor(AsyncTask.THREAD_POOL_EXECUTOR, tag.image_url)
                } else {
                    // Clearing the loader makes cancelLoading cancel the Picasso request for this
                    // image view instead.
                    currentLoader = null
                    Picasso.get().load(tag.image_url).into(tagImage)
                }
            }

        }

        /**
         * The base64 task of the last binding, or null when that binding went to Picasso.
         */
        private var currentLoader : LoadBase64Picture? = null
        
        /**
         * Called from onViewRecycled so an unfinished load does not write into a view that now
         * belongs to another product. Only one kind of load is cancelled: the base64 task if the
         * last binding started one, otherwise the Picasso request for this image view.
         */
        fun cancelLoading() {
            val loader = currentLoader
            if(loader != null) {
                // cancel(false) does not interrupt a decode that is already running; the task is
                // only marked as cancelled.
                loader.cancel(false)
            } else {
                if(tagImage != null) {
                    Picasso.get().cancelRequest(tagImage)
                }
            }
            
        }
        
    }
}
