/*
 * Checks the row order shown when SupportRequestsAdapter displays requests sorted by
 * SupportRequestSorter, under Robolectric. Each case first saves a sort type and direction, then
 * sorts three fixed requests. It binds a view holder for every adapter position and reads the text
 * of that row's header, month or product-name view. The save must come first, because sort
 * receives only the context and the requests, so the direction it applies is the one stored
 * through the context.
 */
package com.solmetor.support

import android.app.Application
import android.widget.FrameLayout
import android.widget.TextView
import com.solmetor.R
import com.solmetor.network.SupportRequestDetail
import com.solmetor.product
import com.solmetor.support.SupportRequestSorter.SortType
import org.junit.Assert.assertEquals
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment
import java.util.Calendar
import java.util.TimeZone

@RunWith(RobolectricTestRunner::class)
class SupportRequestsTest {

    private val context: Application = RuntimeEnvironment.getApplication()

    /**
     * Returns the Unix seconds for 12:00 local time on the given date, as a string; clear() zeroes
     * the seconds and milliseconds so only the set fields count. Months are zero-based Calendar
     * constants, so seconds(2020, Calendar.MARCH, 2) is noon on 2 March 2020.
     */
    private fun seconds(year: Int, month: Int, day: Int): String {
        val calendar = Calendar.getInstance(TimeZone.getDefault())
        calendar.clear()
        calendar.set(year, month, day, 12, 0)
        return (calendar.timeInMillis / 1000).toString()
    }

    /**
     * Only the uuid, timestamp, status and product name vary; the product id becomes "p-" plus the
     * uuid.
     */
    private fun request(uuid: String, timestamp: String, name: String, status: Int?) = SupportRequestDetail(
        uuid, "instance", null, null, null, null, null, "query $uuid", "vendor@example.com",
        timestamp, status, emptyList(), null, product("p-$uuid", name = name)
    )

    /**
     * Drill (20 January) is the oldest and Hammer (15 March) the newest; Drill alone has no status
     * and the only January date.
     */
    private val requests = listOf(
        request("a", seconds(2020, Calendar.MARCH, 2), "Saw", 20),
        request("b", seconds(2020, Calendar.JANUARY, 20), "Drill", null),
        request("c", seconds(2020, Calendar.MARCH, 15), "Hammer", 40)
    )

    /** What each row shows: the text of the header, a month row or a request's product. */
    private fun shownRows(type: SortType, ascending: Boolean): List<String> {
        SupportRequestSorter.COMPANION.saveHowToSort(type, ascending, context)
        val adapter = SupportRequestsAdapter(context)
        adapter.supportRequests = SupportRequestSorter.COMPANION.sort(context, requests)
        val parent = FrameLayout(context)
        // Each position gets a holder built for its own view type, so header, month and request
        // rows are inflated from their own layouts.
        return (0 until adapter.itemCount).map { position ->
            val holder = adapter.onCreateViewHolder(parent, adapter.getItemViewType(position))
            adapter.onBindViewHolder(holder, position)
            // The first of these ids found in the row decides what is read: sortType for the
            // header, dividerText for a month row, productName for a request.
            val id = listOf(R.id.sortType, R.id.dividerText, R.id.productName).first { holder.itemView.findViewById<TextView>(it) != null }
            holder.itemView.findViewById<TextView>(id).text.toString()
        }
    }

    @Test
    fun dateSortShowsTheHeaderAndAMonthRowAtEachMonthChange() {
        val header = context.getString(R.string.support_sent_sort_date)
        // Descending, the March requests come first straight under the header, and "January 2020"
        // is inserted where the month changes before Drill; ascending, the same happens with
        // "March 2020" before Saw.
        assertEquals(listOf(header, "Hammer", "Saw", "January 2020", "Drill"), shownRows(SortType.DATE, false))
        assertEquals(listOf(header, "Drill", "March 2020", "Saw", "Hammer"), shownRows(SortType.DATE, true))
    }

    @Test
    fun otherSortsOrderInBothDirectionsWithoutMonthRows() {
        val byName = context.getString(R.string.support_sent_sort_product_name)
        // Names sort alphabetically: Drill, Hammer, Saw ascending and the reverse descending.
        assertEquals(listOf(byName, "Saw", "Hammer", "Drill"), shownRows(SortType.PRODUCT_NAME, false))
        assertEquals(listOf(byName, "Drill", "Hammer", "Saw"), shownRows(SortType.PRODUCT_NAME, true))
        // a request without status counts as new (10)
        val byStatus = context.getString(R.string.support_sent_sort_status)
        // Descending by status puts Hammer (40) before Saw (20), and Drill last.
        assertEquals(listOf(byStatus, "Hammer", "Saw", "Drill"), shownRows(SortType.STATUS, false))
    }
}
