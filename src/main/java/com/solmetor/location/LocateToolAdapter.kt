/*
 * Shows a list of tag events as rows, each with the creator's name, a location pin icon and a
 * timestamp, and highlights one selected row. Assigning tagEvents redraws the whole list.
 * getItemViewType maps each event to a view type, and onCreateViewHolder picks Holder or
 * EmptyHolder for that type. onBindViewHolder fills the row and sets its background by comparing
 * the position with rowIndex. Tapping a row stores its position in rowIndex, redraws every row so
 * the highlight moves, and passes the row's location to showMarker when it is non-null.
 */
package com.solmetor.location

import android.os.Build
import android.support.v7.app.AppCompatActivity
import android.support.v7.widget.RecyclerView
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import android.widget.ImageView
import android.widget.TextView

import com.solmetor.R
import com.solmetor.network.LocationData
import com.solmetor.network.TagData

import java.text.SimpleDateFormat
import java.util.Calendar
import java.util.Locale

class LocateToolAdapter(
        val context: AppCompatActivity,
        val showMarker: (LocationData) -> Unit)
    : RecyclerView.Adapter<LocateToolAdapter.Holder>() {

    companion object {
        val VIEW_TYPE_SCAN = 0
        var VIEW_TYPE_UNKNOWN = 1
            private set
        /**
         * Locale.US keeps digits and layout the same on every device locale; the pattern has two
         * spaces between date and time.
         */
        val DATE_FORMATTER = SimpleDateFormat("yyyy-MM-dd  HH:mm", Locale.US)

        fun supportedEvent(data: String) = when (data) {
            "TAGSCAN" -> true
            else -> false
        }

        /**
         * Matching is exact and case-sensitive, so any other name becomes UNKNOWN and is shown as
         * a not-yet-scanned row.
         */
        fun toTagEvent(eventName: String): TagEvent = when (eventName) {
            "TAGSCAN" -> TagEvent.SCAN
            else -> TagEvent.UNKNOWN
        }
    }

    /**
     * rowIndex is not reset here, so the highlight stays on the same position after the list is
     * replaced.
     */
    var tagEvents: List<TagEventData> = listOf()
        set(value) {
            field = value
            notifyDataSetChanged()
        }
    /**
     * Position of the highlighted row; it starts at 0, so the first row is highlighted before any
     * tap.
     */
    var rowIndex: Int = 0

    enum class TagEvent {
        SCAN, UNKNOWN
    }

    data class TagEventData(
        val creatorName: String?,
        val createdAt: Long,
        val location: LocationData?,
        val isLatestLocation: Boolean,
        val event: TagEvent,
        val tagData: TagData? = null
    )

    override fun getItemCount(): Int = tagEvents.size

    override fun getItemViewType(position: Int): Int = when (tagEvents[position].event) {
        TagEvent.SCAN -> VIEW_TYPE_SCAN
        else -> VIEW_TYPE_UNKNOWN
    }

    override fun onBindViewHolder(holder: Holder, position: Int) {
        holder.bindProduct(tagEvents[position])

        // The color is set in both branches because a recycled view keeps the background of the
        // row it showed before.
        if (rowIndex == position) {
            // Context.getColor needs API 23 (M); older versions use the Resources lookup instead.
            holder.itemView.findViewById<View>(R.id.backgroundLayer)?.setBackgroundColor(
                if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.M)
                    context.getColor(R.color.complimentary_brandable_10)
                else
                    context.resources.getColor(R.color.complimentary_brandable_10)
            )
        } else {
            holder.itemView.findViewById<View>(R.id.backgroundLayer)?.setBackgroundColor(
                if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.M)
                    context.getColor(R.color.white)
                else
                    context.resources.getColor(R.color.white)
            )
        }
    }

    override fun onCreateViewHolder(parent: ViewGroup, viewType: Int): Holder {
        // Both view types inflate the same layout; the type only decides which holder binds it.
        return if (viewType == VIEW_TYPE_SCAN) {
            Holder(LayoutInflater.from(context).inflate(
                R.layout.item_locate_tool, parent, false))
        } else if (viewType == VIEW_TYPE_UNKNOWN) {
            EmptyHolder(LayoutInflater.from(context).inflate(
                R.layout.item_locate_tool, parent, false))
        } else {
            // getItemViewType returns only the two constants, so this branch is reached only for
            // some other viewType.
            throw KotlinNullPointerException()
        }
    }

    /**
     * Views are looked up once per holder; they are nullable because the view parameter is, so
     * every access uses a safe call.
     */
    open inner class Holder(view: View?) : RecyclerView.ViewHolder(view) {
        protected val userName = view?.findViewById<TextView>(R.id.user)
        protected val containerItemLocateTool = view?.findViewById<View>(R.id.containerItemLocateTool)
        protected val backgroundView = view?.findViewById<View>(R.id.backgroundLayer)
        protected val timestamp = view?.findViewById<TextView>(R.id.timestamp)
        protected val eventType = view?.findViewById<ImageView>(R.id.eventType)
        protected val locationImage = view?.findViewById<ImageView>(R.id.locationImage)

        open fun bindProduct(tagEvent: TagEventData) {
            val name = tagEvent.creatorName
            if (name.isNullOrEmpty()) userName?.text = "-"
            else userName?.text = name

            val locationData = tagEvent.location
            // Branch order matters: a missing location or coordinates of exactly (0.0, 0.0) stay
            // grey even when isLatestLocation is true, so only a latest location with other
            // coordinates gets the colored pin.
            when {
                locationData == null -> {
                    locationImage?.setImageResource(R.drawable.ic_position_grey_small)
                }
                locationData.lat == 0.0 && locationData.lng == 0.0 -> {
                    locationImage?.setImageResource(R.drawable.ic_position_grey_small)
                }
                tagEvent.isLatestLocation -> {
                    locationImage?.setImageResource(R.drawable.ic_position_small)
                }
                else -> {
                    locationImage?.setImageResource(R.drawable.ic_position_grey_small)
                }
            }

            containerItemLocateTool?.setOnClickListener {
                // adapterPosition is read when the click happens, so it reflects the row's current
                // position rather than the one it was bound at.
                rowIndex = adapterPosition
                notifyDataSetChanged()
                if (locationData != null) showMarker(locationData)
            }

            val cal = Calendar.getInstance()
            // createdAt is in seconds, e.g. 1500 becomes 1,500,000 ms, and it is formatted in the
            // device's default time zone.
            cal.timeInMillis = tagEvent.createdAt * 1000L
            timestamp?.text = DATE_FORMATTER.format(cal.time)
        }
    }

    /**
     * Rows of this type never run Holder.bindProduct, so they get no click listener, but
     * onBindViewHolder still applies the highlight color.
     */
    open inner class EmptyHolder(view: View?) : Holder(view) {

        override fun bindProduct(tagEvent: TagEventData) {
            userName?.text = context.getString(R.string.t_locate_tool_not_yet_scanned)
            locationImage?.setImageResource(R.drawable.ic_position_grey_small)
            timestamp?.text = "-"
        }
    }
}
