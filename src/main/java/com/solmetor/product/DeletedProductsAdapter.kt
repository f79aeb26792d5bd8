/*
 * Shows deleted products in a RecyclerView, with a sorter header at position 0 whose tap calls
 * sortSelected and an expandable product card at every later position. The caller replaces events
 * to refresh the list. Each DeletedProductData keeps its own isExpanded flag, which card taps flip
 * before asking for a rebind. Holder.bindProduct fills a card, picks restore buttons by permission
 * and instance count, and starts an image load that onViewRecycled cancels through cancelLoading.
 * Scroll, sort and restore actions go back to the caller through the constructor lambdas.
 */
package com.solmetor.product

import android.content.Context
import android.os.AsyncTask
import android.support.constraint.ConstraintLayout
import android.support.v4.widget.TextViewCompat
import android.support.v7.widget.RecyclerView
import android.util.TypedValue
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import android.widget.Button
import android.widget.ImageView
import android.widget.TextView
import com.solmetor.R
import com.solmetor.network.DeletedProduct
import com.solmetor.util.ConstantsKt.TOOLS_UNITED_DOMAIN_NAME
import com.solmetor.util.ConstantsKt.TYPE_CUSTOMER_GROUP
import com.solmetor.util.LoadBase64Picture
import com.solmetor.util.User
import com.solmetor.util.User.INSTANCE as User
import com.squareup.picasso.Picasso
import java.text.SimpleDateFormat
import java.util.Calendar
import java.util.Locale

/**
 * scrollTo gets a row's top y in pixels when a collapsed card is tapped open; restoreOne and
 * restoreAll both get the row's DeletedProduct, so the caller decides what each restore covers.
 */
class DeletedProductsAdapter  (val context: Context
                               , val scrollTo: (Int) -> Unit
                               , val sortSelected: () -> Unit
                               , val restoreOne: (DeletedProduct) -> Unit
                               , val restoreAll: (DeletedProduct) -> Unit

) :
    RecyclerView.Adapter<DeletedProductsAdapter.Holder>() {
    /**
     * Index 0 is bound as the sorter header, so the first entry is read only for headerTitle.
     * Every assignment rebinds all rows.
     */
    var events: List<DeletedProductData> = emptyList()
        set(value) {
            field = value

            notifyDataSetChanged()
        }

    override fun getItemCount() =
        events.size

    /**
     * With one top divider, a list of 4 entries gives one header and three cards.
     */
    override fun getItemViewType(position: Int): Int {
        return if (position < NBR_OF_TOP_DIVIDERS) VIEW_TYPE_SORTER else VIEW_TYPE_ITEM
    }

    override fun onBindViewHolder(holder: Holder, position: Int) {
        holder.bindProduct(events[position])
    }

    /**
     * Click listeners are attached once per holder here and read adapterPosition at tap time, so a
     * recycled holder acts on whatever row it currently shows.
     */
    override fun onCreateViewHolder(parent: ViewGroup, viewType: Int): Holder {
        var holder: Holder

        if (viewType == VIEW_TYPE_SORTER) {
            val view = LayoutInflater.from(context)
                .inflate(R.layout.item_support_request_sorter, parent, false)
            val sortText = view.findViewById<TextView>(R.id.sortType)
            sortText.setOnClickListener {
                sortSelected()
            }
            val sorterHolder = SorterHolder(view)

            holder = sorterHolder
        } else {

            val view = LayoutInflater.from(context)
                .inflate(R.layout.item_deleted_product, parent, false)
            holder = Holder(view)

            // The item layout must contain eventHeader and detailedContent; the !! throws on
            // inflation otherwise.
            val eventHeader = view?.findViewById<ConstraintLayout>(R.id.eventHeader)
            eventHeader!!.setOnClickListener {
                // A tap while the list is being replaced has no row to act on.
                if (holder.adapterPosition == RecyclerView.NO_POSITION) return@setOnClickListener
                // Scrolling happens only when opening, using the row's top before it grows.
                if (!events[holder.adapterPosition].isExpanded) {
                    if (holder.itemView?.y != null) {
                        scrollTo(holder.itemView.y.toInt())
                    }
                }
                // The flag lives in the data item rather than the holder, so the state survives
                // recycling; notifyItemChanged makes bindProduct redraw it.
                events[holder.adapterPosition].isExpanded = !events[holder.adapterPosition].isExpanded
                notifyItemChanged(holder.adapterPosition)
            }

            // A tap on the open details collapses the card without scrolling.
            val content = view?.findViewById<ConstraintLayout>(R.id.detailedContent)
            content!!.setOnClickListener {
                if (holder.adapterPosition == RecyclerView.NO_POSITION) return@setOnClickListener
                events[holder.adapterPosition].isExpanded = !events[holder.adapterPosition].isExpanded
                notifyItemChanged(holder.adapterPosition)
            }
        }

        return holder
    }

    /**
     * Cancelling first keeps a late image from an earlier product out of the reused view.
     */
    override fun onViewRecycled(holder: Holder) {

        holder.cancelLoading()

        super.onViewRecycled(holder)
    }

    /**
     * Subclassing Holder lets the adapter keep one holder type; this bindProduct replaces the card
     * logic entirely, and the sort tap is wired in onCreateViewHolder.
     */
    inner class SorterHolder(view: View?): Holder(view){

        private val sortText = view?.findViewById<TextView>(R.id.sortType)

        override fun bindProduct(deletedProductData: DeletedProductData) {
            sortText?.text = deletedProductData.headerTitle ?: ""
        }

    }

    /**
     * Every view lookup is null-safe, so a view missing from the inflated layout is skipped on
     * bind instead of throwing.
     */
    open inner class Holder(view: View?) : RecyclerView.ViewHolder(view) {

        private val eventHeaderProductName: TextView? =
            view?.findViewById(R.id.eventHeaderProductName)
        private val name: TextView? = view?.findViewById(R.id.editTextName)
        private val nickName: TextView? = view?.findViewById(R.id.editTextNickName)
        private val details: View? = view?.findViewById(R.id.viewProductDetails)
        private val productImage: ImageView? = view?.findViewById(R.id.imageViewProduct)
        private val productVendor: TextView? = view?.findViewById(R.id.codeVendor)
        private val productNumber: TextView? = view?.findViewById(R.id.codeNumber)
        private val timestamp: TextView? = view?.findViewById(R.id.timestamp)
        private val deletedBy = view?.findViewById<TextView>(R.id.deletedBy)
        private val deletedByComment = view?.findViewById<TextView>(R.id.deletedByComment)
        private val dropDownImage: ImageView? = view?.findViewById(R.id.dropDownHint)
        private val productOwnerImage = view?.findViewById<ImageView>(R.id.imageViewProductOwner)
        private val productOwner = view?.findViewById<TextView>(R.id.textViewProductOwnerName)
        private val quantityNumber = view?.findViewById<TextView>(R.id.quantityNbr)
        private val quantityNumberImage = view?.findViewById<ImageView>(R.id.imageViewQuantityNumber)
        private val buttonRestoreOne = view?.findViewById<Button>(R.id.buttonRestoreOne)
        private val buttonRestoreAll = view?.findViewById<Button>(R.id.buttonRestoreAll)

        private var currentLoader: LoadBase64Picture? = null

        /**
         * Turns auto-size off, sets 15sp, then re-enables uniform auto-size from 2 to 15sp in 1sp
         * steps after layout. A reused view therefore starts from full size rather than the size
         * shrunk for a longer earlier text.
         */
        private fun resetAutoReSizing(view: TextView?) {
            if (view != null) {
                TextViewCompat.setAutoSizeTextTypeWithDefaults(view, TextViewCompat.AUTO_SIZE_TEXT_TYPE_NONE)
                view.setTextSize(TypedValue.COMPLEX_UNIT_SP, 15F)
                view.post { TextViewCompat.setAutoSizeTextTypeUniformWithConfiguration(view, 2, 15, 1, TypedValue.COMPLEX_UNIT_SP) }
            }
        }

        open fun bindProduct(deletedProductData: DeletedProductData) {

            resetAutoReSizing(eventHeaderProductName)

            // With a nickname, the header and the name field show it and the nickName field shows
            // the real name; without one, nickName is hidden and cleared.
            if (deletedProductData.deletedProduct?.product_data?.nickname != null) {
                eventHeaderProductName?.text =
                    deletedProductData.deletedProduct!!.product_data!!.nickname
                nickName?.visibility = View.VISIBLE

                resetAutoReSizing(nickName)
                nickName?.text = deletedProductData.deletedProduct!!.product_data!!.name


                resetAutoReSizing(name)
                name?.text = deletedProductData.deletedProduct!!.product_data!!.nickname

            } else {
                eventHeaderProductName?.text = deletedProductData.deletedProduct?.product_data?.name ?: ""
                nickName?.visibility = View.GONE
                nickName?.text = ""

                resetAutoReSizing(name)
                name?.text = deletedProductData.deletedProduct?.product_data?.name ?: ""

            }
            // Listeners are replaced on each bind so they capture this row's product; the !!
            // throws at tap time if deletedProduct is null.
            buttonRestoreOne?.setOnClickListener {
                restoreOne(deletedProductData.deletedProduct!!)
            }

            buttonRestoreAll?.setOnClickListener {
                restoreAll(deletedProductData.deletedProduct!!)
            }

            // Restore is allowed only if the permissions list holds the exact string
            // "restore_product"; a null list counts as no permission.
            val hasPermission = deletedProductData.deletedProduct?.product_data?.permissions?.any { permission -> permission == "restore_product" } ?: false

            if (hasPermission){
                // A null instance list also fails this test and takes the else branch. Example: 3
                // instances show both buttons, count "3" and the restore-all label; 1 instance
                // hides the single button and relabels the other as plain restore.
                if (deletedProductData.deletedProduct?.product_instances?.isEmpty() == false){
                    buttonRestoreOne?.visibility = View.VISIBLE
                    buttonRestoreAll?.visibility = View.VISIBLE
                    buttonRestoreAll?.text = context.getString(R.string.b_deleted_page_restore_all)
                    quantityNumberImage?.visibility = View.VISIBLE
                    quantityNumber?.alpha = 1f
                    quantityNumber?.text = "${deletedProductData.deletedProduct?.product_instances?.size}"

                    if (deletedProductData.deletedProduct?.product_instances?.size == 1) {
                        buttonRestoreOne?.visibility = View.GONE
                        buttonRestoreAll?.text = context.getString(R.string.b_deleted_page_restore)
                    }
                } else {
                    quantityNumberImage?.visibility = View.GONE
                    quantityNumber?.alpha = 0.5f
                    quantityNumber?.text = context.getString(R.string.t_deleted_page_product_without_tags)
                    buttonRestoreOne?.visibility = View.GONE
                    buttonRestoreAll?.visibility = View.VISIBLE
                    buttonRestoreAll?.text = context.getString(R.string.b_deleted_page_restore)
                }
            } else {
                buttonRestoreOne?.visibility = View.GONE
                buttonRestoreAll?.visibility = View.GONE
                // No tag count either, so none is left from the product this row showed before.
                quantityNumberImage?.visibility = View.GONE
                quantityNumber?.alpha = 1f
                quantityNumber?.text = ""
            }

            productVendor?.text =
                deletedProductData.deletedProduct?.product_data?.vendor_name ?: ""
            productNumber?.text = deletedProductData.deletedProduct?.product_data?.number ?: ""

            // Expanded cards hide the header name, show the details and turn the arrow 180
            // degrees.
            if (deletedProductData.isExpanded) {
                eventHeaderProductName?.visibility = View.GONE
                details?.visibility = View.VISIBLE
                dropDownImage?.rotation = 180f
            } else {
                eventHeaderProductName?.visibility = View.VISIBLE
                details?.visibility = View.GONE
                dropDownImage?.rotation = 0f
            }

            // The placeholder is set first so neither a missing URL nor a slow load leaves the
            // previous product's picture showing.
            productImage?.setImageResource(R.drawable.ic_product_image_no_image)

            // From here product_data must be non-null, or the !! throws.
            if (!deletedProductData.deletedProduct!!.product_data!!.image_url.isNullOrEmpty()) {
                // URLs containing TOOLS_UNITED_DOMAIN_NAME, case ignored, go through
                // LoadBase64Picture on the shared thread pool; every other URL goes through
                // Picasso.
                if (deletedProductData.deletedProduct!!.product_data!!.image_url!!.contains(
                        TOOLS_UNITED_DOMAIN_NAME,
                        true
                    )
                ) {
                    currentLoader = LoadBase64Picture(productImage)
                    currentLoader?.executeOnExecutor(
                        AsyncTask.THREAD_POOL_EXECUTOR,
                        deletedProductData.deletedProduct!!.product_data!!.image_url
                    )
                } else {
                    // Clearing the loader makes cancelLoading cancel the Picasso request for this
                    // view instead.
                    currentLoader = null
                    Picasso.get().load(deletedProductData.deletedProduct!!.product_data!!.image_url)
                        .into(productImage)
                }
            }

            // The owner label comes from the signed-in User singleton, not from the product: the
            // current group name for customer-group owners, otherwise the user's first and last
            // name.
            if (deletedProductData.deletedProduct?.product_data?.owner_data?.type?.equals(TYPE_CUSTOMER_GROUP) == true) {
                productOwnerImage?.setImageResource(R.drawable.ic_group_dark)
                productOwner?.text = User.userCurrentGroupName
            } else {
                productOwnerImage?.setImageResource(R.drawable.ic_user_small)
                productOwner?.text = "${User.userFirstName} ${User.userLastName}"
            }

            val calendar = Calendar.getInstance()
            // created_at is in seconds and is multiplied to milliseconds; for example 1500000000
            // becomes 1500000000000.
            calendar.timeInMillis = deletedProductData.deletedProduct!!.created_at * 1000
            timestamp?.text = DATE_FORMATTER.format(calendar.time)

            deletedBy?.text = context.getString(
                            R.string.t_deleted_page_deleted_by
                            , deletedProductData.deletedProduct!!.creator_fullname
            )

            // The comment line shows only for non-empty text and is otherwise cleared and hidden,
            // so a reused view carries nothing over.
            if (!deletedProductData.deletedProduct!!.comment.isNullOrEmpty()) {
                deletedByComment?.text = (deletedProductData.deletedProduct!!.comment)!!
                deletedByComment?.visibility = View.VISIBLE
            } else {
                deletedByComment?.text = ""
                deletedByComment?.visibility = View.GONE
            }
        }

        /**
         * cancel(false) marks the task cancelled without interrupting a thread that is already
         * running it.
         */
        fun cancelLoading() {
            // currentLoader is the base64 task of the last bind, or null when that bind went to
            // the image library, whose request is cancelled instead.
            if (currentLoader != null) {
                currentLoader?.cancel(false)
            } else if (productImage != null) {
                Picasso.get().cancelRequest(productImage)
            }
        }
    }

    /**
     * NBR_OF_TOP_DIVIDERS and VIEW_TYPE_ITEM have private setters and keep their initial values in
     * this code.
     */
    private companion object {
        val VIEW_TYPE_SORTER: Int = 0

        var NBR_OF_TOP_DIVIDERS: Int = 1
            private set

        var VIEW_TYPE_ITEM = 1
            private set

        /**
         * One formatter serves all holders, using US locale and the device's default time zone.
         */
        val DATE_FORMATTER: SimpleDateFormat =
            SimpleDateFormat("yyyy-MM-dd HH:mm", Locale.US)
    }

    /**
     * Card rows read deletedProduct and isExpanded, and the sorter row reads headerTitle;
     * isExpanded is mutable so taps can toggle it in place.
     */
    data class DeletedProductData (
        val deletedProduct: DeletedProduct?,
        var headerTitle: String? = null,
        var headerCount: Int = 0,
        var isExpanded : Boolean = false
    )
}
