/*
 * Checks JobTitleAdapter's query filter on a four-title list that includes an empty title. A query
 * matches titles that contain it in any letter case, and a null query brings back the whole list.
 */
package com.solmetor.account

import android.view.View
import org.junit.Assert.assertEquals
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment

@RunWith(RobolectricTestRunner::class)
class JobTitleAdapterTest {

    @Test
    fun queryFiltersTitlesIgnoringCaseAndNullShowsAll() {
        val adapter = JobTitleAdapter(RuntimeEnvironment.getApplication(), object : JobTitleAdapter.JobTitleSelectedListener {
            override fun onJobTitleSelectedListener(jobTitle: String, itemView: View) {}
        })
        adapter.setJobTitleList(mutableListOf("", "Machine operator", "Tool manager", "Buyer"))

        adapter.setCurrentQuery("TOOL")
        assertEquals(1, adapter.itemCount)
        adapter.setCurrentQuery("er")
        // "er" occurs inside "Machine operator", "Tool manager" and "Buyer", which gives 3. The
        // empty title matches no query here, but the null query below counts it among the 4.
        assertEquals(3, adapter.itemCount)
        adapter.setCurrentQuery(null)
        assertEquals(4, adapter.itemCount)
    }
}
