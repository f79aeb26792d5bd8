/*
 * Shows a tag's event history as an expandable RecyclerView list, one row per TagEventData. The
 * whole list is replaced through tagEvents. getItemViewType maps each event kind to one of four
 * view types, onCreateViewHolder inflates the matching layout and holder, and onBindViewHolder
 * passes the row's data to that holder. Every row's header click flips the isExpanded flag stored
 * in the data object itself, so a row's expanded state follows its data rather than a recycled
 * view. Scan rows also show a static map image loaded with Picasso, while resync and unsync rows
 * show a comment and product identifiers.
 */
package com.solmetor.scan

import android.annotation.SuppressLint
import android.support.v7.app.AppCompatActivity
import android.support.v7.widget.RecyclerView
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import android.widget.ImageView
import android.widget.TextView
import com.solmetor.R
import com.solmetor.maps.OpenMapsDialog
import com.solmetor.network.LocationData
import com.solmetor.network.TagData
import com.squareup.picasso.Picasso
import java.text.SimpleDateFormat
import java.util.Calendar
import java.util.Locale

/**
 * The activity serves three roles: it inflates layouts, supplies strings, and provides the
 * fragment manager for the maps dialog. screenWidthInPx sets the requested map width and, through
 * the ratio, the map height.
 */
class ScanTagHistoryAdapter(
    val context: AppCompatActivity,
    val screenWidthInPx: Int
) :
    RecyclerView.Adapter<ScanTagHistoryAdapter.Holder>() {

    companion object {
        /**
         * View type ids returned by getItemViewType and matched again in onCreateViewHolder, so
         * each pair must stay in step.
         */
        val VIEW_TYPE_SCAN = 0
        val VIEW_TYPE_HISTORY_TRANSFER = 1
        val VIEW_TYPE_RESYNCED = 2
        val VIEW_TYPE_UNSYNCED = 3

        /**
         * Formats in the device's default time zone, with two spaces between date and time; the
         * companion object shares one instance across all holders.
         */
        val DATE_FORMATTER = SimpleDateFormat("yyyy-MM-dd  HH:mm", Locale.US)

        /**
         * Event names accepted from the server. Any other name should be filtered out with this
         * check, because toTagEvent maps every unknown name to SCAN.
         */
        fun supportedEvent(data: String) =
            when (data) {
                "RESYNC",
                "UNSYNC",
                "TAGSCAN" -> true
                else -> false
            }

        /**
         * Never yields HISTORY_TRANSFER, so that kind of row can only come from data built
         * directly with the enum.
         */
        fun toTagEvent(eventName: String) =
            when (eventName) {
                "RESYNC" -> TagEvent.RESYNC
                "UNSYNC" -> TagEvent.UNSYNC
                else -> TagEvent.SCAN
            }
    }

    var tagEvents = listOf<TagEventData>()
        set(value) {
            // The list is swapped as a whole and every visible row is rebound, because no
            // item-level diff is computed.
            field = value
            notifyDataSetChanged()
        }

    override fun getItemCount() = tagEvents.size

    /**
     * The when covers every TagEvent value, so only the four VIEW_TYPE constants are ever
     * returned.
     */
    override fun getItemViewType(position: Int) =
        when (tagEvents[position].event) {
            TagEvent.SCAN -> VIEW_TYPE_SCAN
            TagEvent.HISTORY_TRANSFER -> VIEW_TYPE_HISTORY_TRANSFER
            TagEvent.RESYNC -> VIEW_TYPE_RESYNCED
            TagEvent.UNSYNC -> VIEW_TYPE_UNSYNCED
        }

    override fun onBindViewHolder(holder: Holder, position: Int) {
        holder.bindProduct(tagEvents[position])
    }

    override fun onCreateViewHolder(parent: ViewGroup, viewType: Int): Holder {
        var holder: Holder? = null
        // holder is assigned inside apply, as a side effect of inflating. RESYNCED and UNSYNCED
        // inflate the same layout but get different holders. A viewType outside 0..3 would leave
        // view and holder null, but getItemViewType returns no such value.
        val view = when (viewType) {
            VIEW_TYPE_SCAN -> {
                LayoutInflater.from(context)
                    .inflate(R.layout.item_tag_event_scan, parent, false)
                    .apply { holder = ScanTagHolder(this) }
            }
            VIEW_TYPE_HISTORY_TRANSFER -> {
                LayoutInflater.from(context)
                    .inflate(R.layout.item_tag_event_history_transfer, parent, false)
                    .apply { holder = HistoryTransferHolder(this) }
            }
            VIEW_TYPE_RESYNCED -> {
                LayoutInflater.from(context)
                    .inflate(R.layout.item_tag_event_re_or_unsynced, parent, false)
                    .apply { holder = ResyncedHolder(this) }
            }
            VIEW_TYPE_UNSYNCED -> {
                LayoutInflater.from(context)
                    .inflate(R.layout.item_tag_event_re_or_unsynced, parent, false)
                    .apply { holder = UnsyncedHolder(this) }
            }
            else -> null
        }
        // Tapping the header scrolls the item into view and toggles its expanded state
        view?.findViewById<View>(R.id.tagEventHeader)!!
            .setOnClickListener {
                // The current adapterPosition is read on each tap, not captured at creation, so
                // the click follows whichever row this recycled holder is bound to; a row whose
                // list was just replaced has none until the next layout, and the tap is ignored.
                // The scroll needs the event's recyclerView set by whoever builds the list; when
                // it is null, only the toggle happens.
                if (holder!!.adapterPosition == RecyclerView.NO_POSITION) return@setOnClickListener
                // The row's y is its top edge relative to the list, so scrolling by it brings the
                // row to the top; for example, a row at y = 300 scrolls the list up 300 px.
                tagEvents[holder!!.adapterPosition].recyclerView
                    ?.findViewHolderForAdapterPosition(holder!!.adapterPosition)?.itemView?.y?.let { y ->
                        tagEvents[holder!!.adapterPosition].recyclerView?.smoothScrollBy(
                            0,
                            y.toInt()
                        )
                    }
                // The flag is changed on the shared data object, so the list keeps the state even
                // after this view is recycled.
                tagEvents[holder!!.adapterPosition].isExpanded =
                    !tagEvents[holder!!.adapterPosition].isExpanded
                // Rebinding the row makes bindProduct show or hide the detail area according to
                // the new flag.
                notifyItemChanged(holder!!.adapterPosition)
            }
        // Non-null for every view type getItemViewType produces.
        return holder!!
    }

    /**
     * Base holder for all four layouts; a lookup whose id a layout lacks gives null, and the safe
     * calls then skip that view.
     */
    open inner class Holder(view: View?) : RecyclerView.ViewHolder(view) {

        private val userName = view?.findViewById<TextView>(R.id.user)
        private val detailedContent = view?.findViewById<View>(R.id.tagEventContent)
        private val backgroundView = view?.findViewById<View>(R.id.background)
        private val dropDownHint = view?.findViewById<View>(R.id.dropDownHint)
        private val timestamp = view?.findViewById<TextView>(R.id.timestamp)
        protected val eventType = view?.findViewById<ImageView>(R.id.eventType)
        protected val extraImage = view?.findViewById<ImageView>(R.id.extraImage)

        /**
         * Subclasses call this first, then set their own icon and content on top.
         */
        open fun bindProduct(tagEvent: TagEventData) {
            userName?.text = tagEvent.creatorName

            // A collapsed row hides its detail and background views, and the hint's 180° turn
            // marks the expanded state.
            if (tagEvent.isExpanded) {
                detailedContent?.visibility = View.VISIBLE
                backgroundView?.visibility = View.VISIBLE
                dropDownHint?.rotation = 180f
            } else {
                detailedContent?.visibility = View.GONE
                backgroundView?.visibility = View.GONE
                dropDownHint?.rotation = 0f
            }
            // createdAt is in seconds
            timestamp?.text =
                DATE_FORMATTER.format(
                    Calendar.getInstance().also { it.timeInMillis = tagEvent.createdAt * 1000 }.time
                )
        }
    }

    /**
     * Holder for scan rows, which add a map of the scan location when one is known.
     */
    inner class ScanTagHolder(view: View?) : Holder(view) {

        /**
         * Width-to-height ratio of the requested map; with screenWidthInPx = 1080, the height is
         * (1080 / 1.3211…).toInt() = 817.
         */
        private val MAP_IMAGE_RATIO = 1.3211009174311927
        private val MAP_REQUEST =
            "https://maps.googleapis.com/maps/api/staticmap?maptype=terrain&zoom=19&markers=color:red|size:small|%f,%f&size=%dx%d&key=%s"
        private val MAP_GEO = "geo:%f,%f?q=%f,%f"
        private val mapImage = view?.findViewById<ImageView>(R.id.mapImage)
        private val viewLargerMap = view?.findViewById<View>(R.id.viewLargerMap)
        private val noLocationData = view?.findViewById<View>(R.id.noLocationData)

        @SuppressLint("SetTextI18n")
        override fun bindProduct(tagEvent: TagEventData) {
            super.bindProduct(tagEvent)
            eventType?.setImageResource(R.drawable.ic_tag_taken)
            // A location of exactly 0.0, 0.0 counts as no location, just as a null location does.
            if (tagEvent.location != null
                && (tagEvent.location.lat != 0.0
                        || tagEvent.location.lng != 0.0)
            ) {
                noLocationData?.visibility = View.GONE
                mapImage?.visibility = View.VISIBLE
                viewLargerMap?.visibility = View.VISIBLE
                extraImage?.setImageResource(R.drawable.ic_position_small)
                val imageHeight = (screenWidthInPx / MAP_IMAGE_RATIO).toInt()
                // Locale.US keeps a dot as the decimal separator in the coordinates whatever the
                // device locale is; %f writes six decimals.
                val mapRequest =
                    String.format(
                        Locale.US,
                        MAP_REQUEST,
                        tagEvent.location.lat,
                        tagEvent.location.lng,
                        screenWidthInPx,
                        imageHeight,
                        context.getString(R.string.map_api_key)
                    )
                // Picasso fetches the static map asynchronously and puts it into mapImage when it
                // arrives.
                Picasso.get()
                    .load(mapRequest)
                    .into(mapImage)
                // The listener captures this bind's tagEvent, and each rebind with a location
                // replaces it on both views.
                val onClickListener = View.OnClickListener {
                    val mapGeo =
                        String.format(
                            Locale.US,
                            MAP_GEO,
                            tagEvent.location.lat,
                            tagEvent.location.lng,
                            tagEvent.location.lat,
                            tagEvent.location.lng
                        )
                    // The geo string holds the coordinates twice, once as the position and once as
                    // the query.
                    OpenMapsDialog.newInstance(mapGeo).show(context.supportFragmentManager, "dialogFragment")
                }
                mapImage?.setOnClickListener(onClickListener)
                viewLargerMap?.setOnClickListener(onClickListener)
            } else {
                // Without a location, the map views are hidden and a grey position icon is shown
                // instead.
                noLocationData?.visibility = View.VISIBLE
                mapImage?.visibility = View.GONE
                viewLargerMap?.visibility = View.GONE
                extraImage?.setImageResource(R.drawable.ic_position_grey_small)
            }
        }
    }

    /**
     * Holder for history transfer rows, which differ from the base only in their icon.
     */
    inner class HistoryTransferHolder(view: View?) : Holder(view) {
        @SuppressLint("SetTextI18n")
        override fun bindProduct(tagEvent: TagEventData) {
            super.bindProduct(tagEvent)
            eventType?.setImageResource(R.drawable.ic_transfer_data_grey)
        }
    }

    /**
     * Holder for unsync rows; it shares the layout with ResyncedHolder and hides the parts about a
     * new product.
     */
    inner class UnsyncedHolder(view: View?) : Holder(view) {

        private val title = view?.findViewById<TextView>(R.id.title)
        private val toDetails = view?.findViewById<View>(R.id.toDetails)
        private val toTitle = view?.findViewById<View>(R.id.to)
        private val actualOldProduct = view?.findViewById<TextView>(R.id.actualOldProduct)
        private val comment = view?.findViewById<TextView>(R.id.comment)

        @SuppressLint("SetTextI18n")
        override fun bindProduct(tagEvent: TagEventData) {
            super.bindProduct(tagEvent)
            eventType?.setImageResource(R.drawable.ic_tag_empty)
            title?.text = context.getString(R.string.scan_history_unsynced)
            // The "to" label and its details exist only for resync rows in the shared layout.
            toDetails?.visibility = View.GONE
            toTitle?.visibility = View.GONE
            // A null, empty or "-" description is shown as "-" with a grey comment icon, and any
            // other text with the normal icon.
            if (tagEvent.description.isNullOrEmpty() || tagEvent.description == "-") {
                comment?.text = "-"
                extraImage?.setImageResource(R.drawable.ic_comment_grey)
            } else {
                comment?.text = tagEvent.description
                extraImage?.setImageResource(R.drawable.ic_comment)
            }
            // Shows the product uuid of the tag data; when tagData is null, the text is set to
            // null.
            actualOldProduct?.text = tagEvent.tagData?.product_uuid
        }
    }

    /**
     * Holder for resync rows, which show the old product from tagData and the new one from
     * otherTagData.
     */
    inner class ResyncedHolder(view: View?) : Holder(view) {

        private val actualOldProduct = view?.findViewById<TextView>(R.id.actualOldProduct)
        private val actualNewProduct = view?.findViewById<TextView>(R.id.actualNewProduct)
        private val comment = view?.findViewById<TextView>(R.id.comment)

        @SuppressLint("SetTextI18n")
        override fun bindProduct(tagEvent: TagEventData) {
            super.bindProduct(tagEvent)
            eventType?.setImageResource(R.drawable.ic_tag_resync_grey)
            extraImage?.setImageResource(R.drawable.ic_comment_grey)

            if (tagEvent.description.isNullOrEmpty() || tagEvent.description == "-") {
                comment?.text = "-"
                extraImage?.setImageResource(R.drawable.ic_comment_grey)
            } else {
                comment?.text = tagEvent.description
                extraImage?.setImageResource(R.drawable.ic_comment)
            }

            actualOldProduct?.text = tagEvent.tagData?.product_uuid
            // otherTagData may be null, which leaves this text empty.
            actualNewProduct?.text = tagEvent.otherTagData?.product_uuid
        }
    }

    /**
     * Each field except isExpanded and recyclerView is read-only. Those two are changed by the
     * adapter and must be set by whoever builds the list, and being constructor properties they
     * also count in equals and hashCode.
     */
    data class TagEventData(
        val creatorName: String?,
        val createdAt: Long,
        val location: LocationData?,
        val event: TagEvent,

        val tagData: TagData? = null,
        val otherTagData: TagData? = null,
        val description: String? = null,

        var isExpanded: Boolean = false,
        var recyclerView: RecyclerView? = null
    )

    /**
     * Each value maps one-to-one to a view type in getItemViewType.
     */
    enum class TagEvent {
        SCAN,
        HISTORY_TRANSFER,
        RESYNC,
        UNSYNC
    }
}
