/*
 * Binds a list of support request items to a RecyclerView: items with content become tappable
 * request rows, and items without content become divider rows showing their description. Setting
 * supportRequests refreshes the whole list. getItemViewType picks the row kind, onCreateViewHolder
 * builds the matching holder, and each holder's bindProduct fills its views. A tap on a request
 * row passes the bound request to supportRequestSelectedListener.
 */
package com.solmetor.support.supportInProductDetails

import android.content.Context
import android.support.v7.widget.RecyclerView
import android.text.format.DateUtils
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
 * Lists support requests; items without content are shown as divider rows.
 */
class SupportInProductDetailsAdapter(val context: Context) : RecyclerView.Adapter<SupportInProductDetailsAdapter.Holder>() {

    var supportRequestSelectedListener : SupportInProductDetailsSelectedListener? = null

    data class SupportRequestItem(val content: SupportRequestDetail?, val description: String?, val genericBool: Boolean = false)

    /**
     * Replacing the list redraws every row through notifyDataSetChanged; there is no per-item
     * diffing.
     */
    var supportRequests: List<SupportRequestItem> = listOf()
        set(value) {
            field = value
            notifyDataSetChanged()
        }
    override fun getItemCount(): Int {
        return supportRequests.size
    }

    /**
     * Rows whose content is null are dividers, and this view type decides which holder
     * onCreateViewHolder builds, so the base Holder's bindProduct only receives items with
     * content.
     */
    override fun getItemViewType(position: Int): Int {
        return if(supportRequests[position].content != null){
            VIEW_TYPE_SUPPORT_ITEM
        }else{
            VIEW_TYPE_DIVIDER
        }
    }

    override fun onBindViewHolder(holder: Holder, position: Int) {
        return holder.bindProduct(supportRequests[position])
    }

    override fun onCreateViewHolder(parent: ViewGroup, viewType: Int): Holder {
        return if(viewType!=VIEW_TYPE_DIVIDER) {
            val v: View = LayoutInflater.from(context).inflate(R.layout.item_support_request_product_details, parent, false)
            val holder = Holder(v)
            // The listener reads the holder's current request at tap time, so it follows
            // rebinding; when supportRequestDetail is null, as after onViewRecycled, the tap is
            // ignored.
            v.setOnClickListener {
                holder.supportRequestDetail?.let { it1 -> supportRequestSelectedListener?.onSupportInProductDetailsSelected(it1) }
            }
            return holder
        } else {
            DividerHolder(LayoutInflater.from(context).inflate(R.layout.item_support_request_divider, parent, false))
        }
    }

    /**
     * Clears the bound request so a recycled row cannot report a stale request if tapped before it
     * is bound again.
     */
    override fun onViewRecycled(holder: Holder) {
        holder.supportRequestDetail = null
        super.onViewRecycled(holder)
    }


    open inner class Holder(itemView: View?) : RecyclerView.ViewHolder(itemView) {
        private val emailAddress: TextView? = itemView?.findViewById(R.id.supportOwnerEmailAddress)
        private val query: TextView? = itemView?.findViewById(R.id.query)
        private val time: TextView? = itemView?.findViewById(R.id.time)
        private val status: ImageView? = itemView?.findViewById(R.id.statusImage)
        var supportRequestDetail: SupportRequestDetail? = null

        open fun bindProduct(item: SupportRequestItem) {
            // Non-null here because items without content get a DividerHolder, which overrides
            // this method.
            val element = item.content!!
            supportRequestDetail = element
            emailAddress?.text = element.target_email
            query?.text = element.description
            val supportRequestTime = Calendar.getInstance()
            // The timestamp is read as seconds since the epoch and scaled to milliseconds.
            supportRequestTime.timeInMillis = ((element.timestamp.toLong()) * 1000L)
            val mmAgo = Calendar.getInstance()
            // Requests from today show only hour and minute, for example 14:05.
            if (DateUtils.isToday(supportRequestTime.timeInMillis)) {
                time?.text = TODAY_DATE_FORMATTER.format(supportRequestTime.time)
            }
            else {
                // Example: in month 3 of a year, going back 11 months gives month 4 of the year
                // before, and DATE 0 moves to the last day of month 3 of that year; requests
                // before that day's midnight also show the year.
                mmAgo.add(Calendar.MONTH, -11)
                mmAgo.set(Calendar.DATE, 0) /* cutoff: midnight at the end of the month before the one eleven months back */
                // HOUR_OF_DAY goes last, or the AM/PM of the current time would decide the hour
                mmAgo.set(Calendar.HOUR, 0)
                mmAgo.set(Calendar.HOUR_OF_DAY, 0)
                mmAgo.set(Calendar.MINUTE, 0)
                mmAgo.set(Calendar.SECOND, 0)
                mmAgo.set(Calendar.MILLISECOND, 0)
                if (supportRequestTime.before(mmAgo))
                    time?.text = OLDER_THAN_A_YEAR_DATE_FORMATTER.format(supportRequestTime.time)
                else
                    time?.text = WITHIN_A_YEAR_DATE_FORMATTER.format(supportRequestTime.time)
            }
            // Any status other than in progress or closed, including unknown values, shows the
            // new-request icon.
            val statusImageId = when(element.status){
                STATUS_IN_PROGRESS -> R.drawable.support_status_in_progress
                STATUS_CLOSED -> R.drawable.support_status_closed
                else -> R.drawable.support_status_new
            }
            status?.setImageResource(statusImageId)
        }
    }
    inner class DividerHolder(itemView: View?) : SupportInProductDetailsAdapter.Holder(itemView){
        private val dividerText : TextView? = itemView?.findViewById(R.id.dividerText)

        override fun bindProduct(item: SupportRequestItem) {
            dividerText?.text = item.description
            supportRequestDetail = null
        }
    }


    interface SupportInProductDetailsSelectedListener{
        fun onSupportInProductDetailsSelected(supportRequest: SupportRequestDetail)
    }

    private companion object {
        const val VIEW_TYPE_DIVIDER = 0
        const val VIEW_TYPE_SUPPORT_ITEM = 1
        /**
         * Locale.US keeps month abbreviations in English whatever the device locale.
         */
        val TODAY_DATE_FORMATTER = SimpleDateFormat("HH:mm", Locale.US)
        val WITHIN_A_YEAR_DATE_FORMATTER = SimpleDateFormat("MMM dd", Locale.US)
        val OLDER_THAN_A_YEAR_DATE_FORMATTER = SimpleDateFormat("yyyy MMM dd", Locale.US)
    }
}
