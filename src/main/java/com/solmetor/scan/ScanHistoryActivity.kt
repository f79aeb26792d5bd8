/*
 * Screen that lists the event history of one tag. Callers start it with createLaunchIntent, which
 * puts the tag id in the intent extras. onCreate reads the id back, styles the action bar and
 * navigation, and builds a ScanTagHistoryAdapter sized to the screen width. Each onResume fetches
 * the history in the background through ApiHandler. Only events the adapter supports are kept, and
 * the converted list goes to the adapter on the main thread.
 */
package com.solmetor.scan

import android.annotation.SuppressLint
import android.content.Context
import android.content.Intent
import android.os.Build
import android.os.Bundle
import android.support.v7.app.ActionBar
import android.support.v7.widget.LinearLayoutManager
import android.util.DisplayMetrics
import android.view.View
import android.view.ViewGroup
import com.solmetor.BleActivity
import com.solmetor.R
import com.solmetor.network.ApiHandler
import com.solmetor.network.GetTagHistoryRequest
import com.solmetor.network.TagEventData
import io.reactivex.android.schedulers.AndroidSchedulers
import io.reactivex.schedulers.Schedulers
import kotlinx.android.synthetic.main.activity_scan_history.*
import retrofit2.Response

class ScanHistoryActivity : BleActivity() {

    companion object {

        /**
         * Extra key written by createLaunchIntent and read back in onCreate.
         */
        const val KEY_TAG_ID = "KEY_TAG_ID"

        fun createLaunchIntent(context: Context, tagId: String): Intent {
            val intent = Intent(context, ScanHistoryActivity::class.java)
            intent.putExtra(KEY_TAG_ID, tagId)
            return intent
        }

    }

    /**
     * Null until onCreate reads the extra; getTagHistory asserts it non-null, so the activity must
     * be started with KEY_TAG_ID set.
     */
    private var tagId: String? = null
    private var eventAdapter: ScanTagHistoryAdapter? = null

    /**
     * The lint check is suppressed because the Disposable returned by subscribe is not stored.
     */
    @SuppressLint("CheckResult")
    private fun getTagHistory() {
        progress.visibility = View.VISIBLE
        // The request runs on the io scheduler, and both callbacks run on the main thread so they
        // can change views.
        ApiHandler.service.getTagHistory(sharedPrefs.token, GetTagHistoryRequest(tagId!!))
            .subscribeOn(Schedulers.io())
            .observeOn(AndroidSchedulers.mainThread())
            .subscribe({
                progress.visibility = View.GONE
                val response: Response<List<TagEventData>> = it
                if (response.isSuccessful) {
                    val history = ArrayList<ScanTagHistoryAdapter.TagEventData>()
                    response.body()?.forEach {
                        // Events whose action the adapter does not support are dropped before
                        // conversion.
                        if (ScanTagHistoryAdapter.supportedEvent(it.action)) {
                            history.add(ScanTagHistoryAdapter.TagEventData(it.creator_fullname,
                                it.created_at,
                                it.location,
                                ScanTagHistoryAdapter.toTagEvent(it.action),
                                it.product_instance_data,
                                it.other_product_instance_data,
                                it.description,
                                false,
                                tagRecyclerView))
                        }
                    }
                    // Assigning replaces the whole list; a null body leaves history empty, so the
                    // list is cleared.
                    eventAdapter?.tagEvents = history
                } else {
                    // A non-success response is only printed; the spinner is already hidden and
                    // the shown list stays unchanged.
                    println(response)
                }
            }, {
                // On a network or parsing failure the spinner is hidden and a generic connection
                // message is toasted.
                it.printStackTrace()
                progress.visibility = View.GONE
                showToast(getString(R.string.connection_problem))
            })
    }

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        setContentView(R.layout.activity_scan_history)

        disableShiftMode(navigation)
        hideNavigationBar(navigation)
        navigation.setOnNavigationItemSelectedListener(mOnNavigationItemSelectedListener)

        supportActionBar?.setDisplayOptions(ActionBar.DISPLAY_SHOW_CUSTOM)

        tagId = intent?.getStringExtra(KEY_TAG_ID)

        // From API 23 the Context drawable lookup is used; older versions go through Resources.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.M) {
            supportActionBar?.setBackgroundDrawable(getDrawable(R.color.primary_brandable))
        } else {
            supportActionBar?.setBackgroundDrawable(resources.getDrawable(R.color.primary_brandable))
        }
        supportActionBar?.setDisplayHomeAsUpEnabled(false)
        supportActionBar?.setDisplayShowHomeEnabled(false)
        supportActionBar?.elevation = 0f

        val displayMetrics = DisplayMetrics()
        windowManager.defaultDisplay.getMetrics(displayMetrics)
        // The adapter receives the screen width in pixels, read from the default display just
        // above.
        eventAdapter = ScanTagHistoryAdapter(this, displayMetrics.widthPixels)
        tagRecyclerView.adapter = eventAdapter
        tagRecyclerView.layoutManager = LinearLayoutManager(applicationContext)

        // This needs a custom view already set on the action bar, because the non-null assertion
        // throws otherwise; its grandparent is the container handed to setupNotification.
        val customView = supportActionBar!!.customView
        setupNotification(customView.parent.parent as ViewGroup)
    }

    /**
     * History is reloaded on every resume, so returning to the screen refreshes the list.
     */
    override fun onResume() {
        super.onResume()
        getTagHistory()
    }

}
