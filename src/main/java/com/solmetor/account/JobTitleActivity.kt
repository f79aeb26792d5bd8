/*
 * Shows a searchable list of job titles and returns the chosen title's key to the calling
 * activity. onStart rebuilds the list from the global job-title map, with a blank first row, and
 * gives it to the adapter. The options menu expands a search field at once, and its text filters
 * the adapter and toggles the no-match label. Tapping a row sets RESULT_OK, shows a check mark and
 * finishes after half a second. Collapsing the search also finishes the activity.
 */
package com.solmetor.account

import android.app.Activity
import android.content.BroadcastReceiver
import android.content.Context
import android.content.Intent
import android.os.Build
import android.os.Bundle
import android.os.CountDownTimer
import android.support.v7.app.ActionBar
import android.support.v7.widget.LinearLayoutManager
import android.support.v7.widget.SearchView
import android.util.TypedValue
import android.view.Menu
import android.view.MenuItem
import android.view.View
import android.view.ViewGroup
import android.widget.EditText
import android.widget.ImageView
import android.widget.LinearLayout
import android.widget.TextView
import com.solmetor.BleActivity
import com.solmetor.R
import com.solmetor.util.Globals
import com.solmetor.util.Globals.INSTANCE as Globals
import kotlinx.android.synthetic.main.activity_job_title.*

class JobTitleActivity : BleActivity(), JobTitleAdapter.JobTitleSelectedListener {

    lateinit var jobTitleAdapter: JobTitleAdapter
    private lateinit var searchProductsItem: MenuItem
    // Display texts in map iteration order, preceded by an empty string; this same list object is
    // handed to the adapter.
    private var jobTitles = mutableListOf<String>()
    // Blocks a second tap during the 500 ms before finish; never reset, because the activity is
    // closing.
    private var isItemSelected = false

    private fun fetchData() {
        // Clearing first keeps repeated onStart calls from duplicating rows; the blank entry also
        // means the list is never empty afterwards, so the isEmpty guards in the search listeners
        // pass once onStart has run.
        jobTitles.clear()
        jobTitles.add("") // Primo elemento vuoto

        val jobTitleList = Globals.getJobTitleList()
        if (jobTitleList != null) {
            // Keys are dropped here and recovered later in onJobTitleSelectedListener by matching
            // the display text.
            for ((_, jobTitle) in jobTitleList) {
                jobTitles.add(jobTitle) // Aggiungi solo il valore di jobTitle
            }
        }

        jobTitleAdapter.setJobTitleList(jobTitles)
    }

    override val tagIdReceived: BroadcastReceiver = object : BroadcastReceiver() {
        override fun onReceive(context: Context?, intent: Intent?) {
            showNotification()
        }
    }


    override fun isNotificationAttachedToActionBar(): Boolean = false

    private fun itemSelected() {
        // With a 500 ms total and a 500 ms interval, only onFinish matters, so the check mark
        // stays visible for half a second before the activity closes.
        object : CountDownTimer(500L, 500L) {
            override fun onTick(millisUntilFinished: Long) {
                // Nothing
            }

            override fun onFinish() {
                finish()
            }
        }.start()
    }

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        setContentView(R.layout.activity_job_title)
        supportActionBar?.setDisplayOptions(ActionBar.DISPLAY_SHOW_CUSTOM)
        supportActionBar?.setCustomView(R.layout.actionbar_with_title_and_actions)
        findViewById<TextView>(R.id.actionbar_title)?.text = ""
        findViewById<TextView>(R.id.actionbar_title)?.visibility = View.GONE
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.M) {
            supportActionBar?.setBackgroundDrawable(getDrawable(R.color.primary_brandable))
        } else {
            supportActionBar?.setBackgroundDrawable(resources.getDrawable(R.color.primary_brandable))
        }

        supportActionBar?.setDisplayHomeAsUpEnabled(false)
        supportActionBar?.setDisplayShowHomeEnabled(false)
        supportActionBar?.elevation = 0.0f

        jobTitleAdapter = JobTitleAdapter(applicationContext, this)
        jobTitleRecyclerView.adapter = jobTitleAdapter
        jobTitleRecyclerView.layoutManager = LinearLayoutManager(applicationContext)
        noMatchFound.visibility = View.GONE
        // The !! throws if there is no support action bar; the notification is hosted two levels
        // above the custom action-bar view.
        val notificationParent = supportActionBar!!.customView.parent.parent as ViewGroup
        setupNotification(notificationParent)
        getJobTitleList()
    }

    override fun onJobTitleSelectedListener(jobTitle: String, itemView: View) {
        if (!isItemSelected) {
            isItemSelected = true
            val checkImage = itemView.findViewById<ImageView>(R.id.ImageViewCheck)
            checkImage.visibility = View.VISIBLE
            // The reverse lookup takes the first entry whose value equals the tapped text, so
            // duplicate texts resolve to the earliest key. If nothing matches, as with the blank
            // row unless the map holds an empty value, the text itself is returned.
            val returnIntent = Intent()
            // The list shows display texts; EditProfileActivity takes the job title's key.
            returnIntent.putExtra("selectedJobTitle", Globals.getJobTitleList()?.entries?.firstOrNull { it.value == jobTitle }?.key ?: jobTitle)
            setResult(Activity.RESULT_OK, returnIntent)

            itemSelected()
        }
    }

    override fun onStart() {
        super.onStart()
        fetchData()
    }

    override fun onCreateOptionsMenu(menu: Menu?): Boolean {
        super.onCreateOptionsMenu(menu)
        menuInflater.inflate(R.menu.options_menu, menu)

        searchProductsItem = menu!!.findItem(R.id.searchProducts)
        // Hidden as a menu entry, yet expanded programmatically at the end of this method.
        searchProductsItem.isVisible = false

        val searchView = searchProductsItem.actionView as SearchView
        // Captured by both listeners. It is set while collapsing so that query changes fired
        // during the collapse skip filtering, and cleared on each expand.
        var isOngoingCollapse = false
        searchProductsItem.setOnActionExpandListener(object : MenuItem.OnActionExpandListener {

            override fun onMenuItemActionCollapse(p0: MenuItem?): Boolean {
                isOngoingCollapse = true
                jobTitleAdapter.setCurrentQuery(null)
                noMatchFound.visibility = View.GONE
                // Collapsing the search, for example with back, closes the screen. A result is
                // only present if a row was already tapped.
                finish()
                return true
            }

            override fun onMenuItemActionExpand(p0: MenuItem?): Boolean {
                if (!jobTitles.isEmpty()) {
                    // Refreshes the no-match label against the adapter's current filtered count,
                    // which is zero when nothing matches.
                    noMatchFound.visibility = if (jobTitleAdapter.itemCount < 1) View.VISIBLE else View.GONE
                }
                isOngoingCollapse = false
                return true
            }
        })

        //adjust search edit text width: no side margins
        val searchEditFrame = searchView.findViewById<View>(R.id.search_edit_frame) as LinearLayout
        (searchEditFrame.layoutParams as LinearLayout.LayoutParams).leftMargin = 0
        (searchEditFrame.layoutParams as LinearLayout.LayoutParams).rightMargin = 0
        searchView.queryHint = getString(R.string.search_job_title_hint)
        searchView.setBackgroundResource(R.drawable.search_view_bg)
        searchView.findViewById<ImageView>(R.id.search_close_btn).setImageResource(R.drawable.ic_close_orange)
        searchView.findViewById<ImageView>(R.id.search_mag_icon).setImageResource(R.drawable.ic_search)
        searchView.findViewById<ImageView>(R.id.search_mag_icon).layoutParams.width = ViewGroup.LayoutParams.WRAP_CONTENT
        searchView.findViewById<ImageView>(R.id.search_mag_icon).layoutParams.height = ViewGroup.LayoutParams.WRAP_CONTENT
        searchView.findViewById<EditText>(R.id.search_src_text).setTextSize(TypedValue.COMPLEX_UNIT_SP, 14f)
        searchView.findViewById<EditText>(R.id.search_src_text).setPadding(7, 0, 0, 0)

        searchView.setIconifiedByDefault(false)
        searchView.setOnQueryTextListener(object : SearchView.OnQueryTextListener{

            override fun onQueryTextSubmit(query: String): Boolean {
                // Returning false leaves submit handling to the SearchView; filtering happens live
                // in onQueryTextChange.
                return false
            }

            override fun onQueryTextChange(newText: String): Boolean {
                if (searchProductsItem.isActionViewExpanded && !isOngoingCollapse && !jobTitles.isEmpty()) {
                    // An empty query becomes null, the same value the collapse handler uses to
                    // clear the filter.
                    if (newText.isNotEmpty()) {
                        jobTitleAdapter.setCurrentQuery(newText)
                    } else {
                        jobTitleAdapter.setCurrentQuery(null)
                    }
                    noMatchFound.visibility = if (jobTitleAdapter.itemCount < 1) View.VISIBLE else View.GONE
                }
                return false
            }
        })

        // Expanding right away opens the filter field on entry and runs onMenuItemActionExpand.
        searchProductsItem.expandActionView()
        return super.onCreateOptionsMenu(menu)
    }
}
