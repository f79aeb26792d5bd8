/*
 * Turns a prepared list of items into three kinds of rows, chosen per position by getItemViewType.
 * Setting supportRequests replaces the list and redraws it. Click listeners are attached once,
 * when a holder is made, and go to supportRequestSelectedListener, which may be null: the header
 * reports a sort change, and a request row reports the request it is currently bound to.
 */
package com.solmetor.support

import android.content.Context
import android.support.v7.widget.RecyclerView
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import android.widget.ImageView
import android.widget.TextView
import com.solmetor.R
import com.solmetor.network.SupportRequestDetail
import com.solmetor.util.ConstantsKt.STATUS_CLOSED
import com.solmetor.util.ConstantsKt.STATUS_IN_PROGRESS
import java.text.SimpleDateFormat
import java.util.Calendar
import java.util.Locale

/**
 * Lists the sent support requests as SupportRequestSorter arranges them: a sort header row first
 * (description and ascending flag), then requests, with month rows (content null)
 * between them when sorted by date.
 */
class SupportRequestsAdapter(val context: Context) : RecyclerView.Adapter<SupportRequestsAdapter.Holder>() {

    var supportRequestSelectedListener: SupportRequestSelectedListener? = null

    data class SupportRequestItem(val content: SupportRequestDetail?, val description: String?, val ascending: Boolean = false)

    var supportRequests: List<SupportRequestItem> = listOf()
        set(value) {
            field = value
            notifyDataSetChanged()
        }

    override fun getItemCount(): Int = supportRequests.size

    /**
     * Content decides first, so a request at position 0 is still a request row; a null-content
     * item elsewhere is a month row. For [header, month, request, request] the types are 0, 1, 2,
     * 2.
     */
    override fun getItemViewType(position: Int): Int = when {
        supportRequests[position].content != null -> VIEW_TYPE_SUPPORT_ITEM
        position == 0 -> VIEW_TYPE_SORTER
        else -> VIEW_TYPE_DIVIDER
    }

    override fun onBindViewHolder(holder: Holder, position: Int) = holder.bind(supportRequests[position])

    override fun onCreateViewHolder(parent: ViewGroup, viewType: Int): Holder {
        val inflater = LayoutInflater.from(context)
        return when (viewType) {
            VIEW_TYPE_SORTER -> SorterHolder(inflater.inflate(R.layout.item_support_request_sorter, parent, false)).apply {
                itemView.setOnClickListener { supportRequestSelectedListener?.onSortOrderSelected() }
            }
            VIEW_TYPE_DIVIDER -> DividerHolder(inflater.inflate(R.layout.item_support_request_divider, parent, false))
            else -> Holder(inflater.inflate(R.layout.item_sent_support_request, parent, false)).apply {
                // detail is read at click time, so a recycled holder reports the request it shows
                // now, and a null detail does nothing.
                itemView.setOnClickListener { detail?.let { supportRequestSelectedListener?.onSupportRequestSelected(it) } }
            }
        }
    }

    open inner class Holder(itemView: View) : RecyclerView.ViewHolder(itemView) {
        /**
         * These views are nullable because the header and month holders run this constructor on
         * their own layouts, where a lookup can come back empty.
         */
        private val productName: TextView? = itemView.findViewById(R.id.productName)
        private val query: TextView? = itemView.findViewById(R.id.query)
        private val time: TextView? = itemView.findViewById(R.id.time)
        private val status: ImageView? = itemView.findViewById(R.id.statusImage)
        var detail: SupportRequestDetail? = null

        open fun bind(item: SupportRequestItem) {
            // Only request rows reach this body, since the other holders override bind without
            // calling it.
            val element = item.content!!
            detail = element
            // The nickname wins when set, else the product name.
            productName?.text = element.product_data.nickname ?: element.product_data.name
            query?.text = element.description
            val requestTime = Calendar.getInstance()
            // The timestamp is text in seconds; "90" becomes 90000 milliseconds.
            requestTime.timeInMillis = element.timestamp.toLong() * 1000L
            time?.text = DATE_FORMATTER.format(requestTime.time)
            status?.setImageResource(
                when (element.status) {
                    // Any status other than in progress or closed, null included, shows the new
                    // icon.
                    STATUS_IN_PROGRESS -> R.drawable.support_status_in_progress
                    STATUS_CLOSED -> R.drawable.support_status_closed
                    else -> R.drawable.support_status_new
                }
            )
        }
    }

    inner class SorterHolder(itemView: View) : Holder(itemView) {
        private val sortType: TextView = itemView.findViewById(R.id.sortType)

        override fun bind(item: SupportRequestItem) {
            sortType.text = item.description
            // An ascending sort shows the up arrow, any other the expand arrow; the drawable goes
            // on the right side.
            sortType.setCompoundDrawablesWithIntrinsicBounds(
                0, 0, if (item.ascending) R.drawable.ic_arrow_up else R.drawable.ic_arrow_expand, 0)
        }
    }

    inner class DividerHolder(itemView: View) : Holder(itemView) {
        private val dividerText: TextView = itemView.findViewById(R.id.dividerText)

        override fun bind(item: SupportRequestItem) {
            dividerText.text = item.description
            // A month row carries no request.
            detail = null
        }
    }

    interface SupportRequestSelectedListener {
        fun onSortOrderSelected()
        fun onSupportRequestSelected(supportRequest: SupportRequestDetail)
    }

    companion object {
        private const val VIEW_TYPE_SORTER = 0
        private const val VIEW_TYPE_DIVIDER = 1
        private const val VIEW_TYPE_SUPPORT_ITEM = 2
        /**
         * Locale.US keeps the month abbreviations English whatever the device locale.
         */
        private val DATE_FORMATTER = SimpleDateFormat("yyyy MMM dd HH:mm", Locale.US)
    }
}
