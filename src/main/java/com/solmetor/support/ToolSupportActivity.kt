/*
 * Hosts the support screens as pager tabs whose number and positions depend on the feature flags
 * for creating and viewing support requests. A tag id broadcast that arrives while the new-request
 * tab is on screen triggers a lookup of that tag's product instance through the API. The result
 * opens ToolSupportQueryActivity with either the product details or an error message string in
 * place of the tag id. On other tabs the broadcast only raises a notification. onCreate sets the
 * tab indices and creates customProgress, so it must run before the receiver or fetchTagInfo use
 * them.
 */
package com.solmetor.support

import io.reactivex.functions.Consumer

import android.content.BroadcastReceiver
import android.content.Context
import android.content.Intent
import android.os.Build
import android.os.Bundle
import android.support.constraint.ConstraintLayout
import android.support.design.widget.BottomNavigationView
import android.support.design.widget.TabLayout
import android.support.v4.app.Fragment
import android.support.v4.app.FragmentPagerAdapter
import android.support.v4.view.ViewPager
import android.support.v7.app.ActionBar
import android.view.View
import android.view.ViewGroup
import android.widget.TextView

import com.solmetor.BleActivity
import com.solmetor.R
import com.solmetor.configuration.Features
import com.solmetor.configuration.Features.Feature
import com.solmetor.configuration.Features.INSTANCE as Features
import com.solmetor.network.ApiHandler
import com.solmetor.network.NetworkConnectionStatusKt.TYPE_NOT_CONNECTED
import com.solmetor.network.ProductInstanceResult
import com.solmetor.support.ToolSupportQueryActivityKt.ERROR_MSG_TAG_DELETED
import com.solmetor.util.ConstantsKt.ERROR_MSG_NO_PRODUCT_SYNCED_WITH_TAG
import com.solmetor.util.CustomProgressBar
import com.solmetor.util.Globals
import com.solmetor.util.Globals.INSTANCE as Globals
import com.solmetor.support.NewSupportRequestFragment.Companion as NewSupportRequestFragment
import com.solmetor.support.SentSupportRequestsFragment.Companion as SentSupportRequestsFragment

import retrofit2.Response

class ToolSupportActivity : BleActivity() {
    private lateinit var customProgress: CustomProgressBar
    /**
     * Pager positions of the two tabs, or -1 when a tab is turned off. onCreate recomputes them,
     * so these initial values only hold until then.
     */
    var newSupportRequestIndex: Int = 0
    var sentSupportRequestIndex = 1
    /**
     * Tracks whether the progress overlay is hidden, so that a second show request does not open a
     * second dialog.
     */
    private var isNotShowing = true


    // broadcastReceiver
    private val tagIdReceiver = object : BroadcastReceiver() {
        // The tab is read from the pager at the moment the broadcast arrives, so the same
        // broadcast does different things on different tabs.
        override fun onReceive(context: Context, intent: Intent) {
            val viewPager = findViewById<ViewPager>(R.id.viewPager)
            val fragmentPosition = viewPager.currentItem
            // currentItem is never negative, so when newSupportRequestIndex is -1 this test always
            // fails and every broadcast goes to showNotification.
            if (fragmentPosition == newSupportRequestIndex) {
                // If the device is connected
                val connectivityStatus = connectionStatus.getConnectivityStatus(this@ToolSupportActivity)
                // Any status other than TYPE_NOT_CONNECTED counts as connected.
                if (connectivityStatus != TYPE_NOT_CONNECTED) {
                    // make API call
                    fetchTagInfo()
                } else {
                    // Connectivity issue
                    connectionStatusDialogBox()
                }
            } else {
                showNotification()
            }
        }
    }

    /**
     * Exposes the receiver declared above through the property that BleActivity overrides.
     */
    override val tagIdReceived: BroadcastReceiver get() {
        return tagIdReceiver
    }

    /**
     * The default back handling runs first. If the support tab was the last selected one, its
     * entry is popped from the navigation history and the scan tab becomes the recorded tab.
     */
    override fun onBackPressed() {
        super.onBackPressed()
        if (Globals.getLastSelectedTab() == R.id.navigation_support) {
            // remove the last navigation item
            Globals.removeLastNavigationItem()
            setNavigationButtonColor()

            Globals.setLastSelectedTab(R.id.navigation_scan)
        }
    }

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        setContentView(R.layout.activity_support)

        val navigation = findViewById<BottomNavigationView>(R.id.navigation)
        disableShiftMode(navigation)
        customProgress = CustomProgressBar(this)

        navigation.setOnNavigationItemSelectedListener(mOnNavigationItemSelectedListener)

        supportActionBar?.setDisplayOptions(ActionBar.DISPLAY_SHOW_CUSTOM)
        supportActionBar?.setCustomView(R.layout.actionbar_with_title)
        // The title names the whole support section only when new requests can be created.
        // Otherwise only the sent-requests list is reachable, and the title says so.
        if (Features.support(Feature.CREATE_SUPPORT_REQUEST)) {
            val supportTitle = findViewById<TextView>(R.id.actionbar_title)
            supportTitle?.text = resources.getString(R.string.support)
        } else {
            val supportTitle = findViewById<TextView>(R.id.actionbar_title)
            supportTitle?.text = resources.getString(R.string.h_support_sent_requests)
        }

        // On M and newer the drawable comes from Context.getDrawable. Older versions use the
        // deprecated Resources.getDrawable.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.M) {
            supportActionBar?.setBackgroundDrawable(getDrawable(R.color.primary_brandable))
        } else {
            supportActionBar?.setBackgroundDrawable(resources.getDrawable(R.color.primary_brandable))
        }
        supportActionBar?.setDisplayHomeAsUpEnabled(false)
        supportActionBar?.setDisplayShowHomeEnabled(false)
        supportActionBar?.elevation = 0f

        val viewContainer = findViewById<ConstraintLayout>(R.id.viewContainer)
        setupNotification(viewContainer)

        // With both flags on, count is 2 and the indices are 0 and 1. With only viewing on, count
        // is 1, new is -1 and sent is 0. With only creating on, count is 1, new is 0 and sent is
        // -1. With both off, count is 0.
        newSupportRequestIndex = 0
        sentSupportRequestIndex = 1
        var count = 2
        if (!Features.support(Feature.CREATE_SUPPORT_REQUEST)) {
            count -= 1
            newSupportRequestIndex = -1
            sentSupportRequestIndex = 0
        }
        if (!Features.support(Feature.VIEW_SUPPORT_REQUEST)) {
            count -= 1
            sentSupportRequestIndex = -1
        }
        val viewPager = findViewById<ViewPager>(R.id.viewPager)
        viewPager.setAdapter(object : FragmentPagerAdapter(this.supportFragmentManager) {
            override fun getCount(): Int {
                return count
            }

            // Any position that is not newSupportRequestIndex gets the sent-requests fragment, so
            // with count 1 and creation off, position 0 shows the sent list.
            override fun getItem(position: Int): Fragment {
                val fragment : Fragment
                if (position == newSupportRequestIndex) {
                    fragment = NewSupportRequestFragment.newInstance()
                } else {
                    fragment = SentSupportRequestsFragment.newInstance()
                }
                return fragment
            }

            // A position that matches neither index gets an empty title. When both indices are -1,
            // no position matches.
            override fun getPageTitle(position: Int): CharSequence {
                var title = ""
                when (position) {
                    newSupportRequestIndex -> title = getString(R.string.support_new_request)
                    sentSupportRequestIndex -> title = getString(R.string.support_sent_requests)
                }
                return title
            }
        })

        val tabLayout = findViewById<TabLayout>(R.id.tabs)
        tabLayout.setupWithViewPager(viewPager)
        // The tab strip is hidden when there are one or zero pages, since it has nothing to switch
        // between.
        if (count < 2) {
            tabLayout.visibility = View.GONE
        }

        // Walks two parents up from the custom action bar view to reach the layout that holds the
        // action bar, and attaches a notification area there as well as in viewContainer. The !!
        // throws if the activity has no support action bar.
        val action_view = supportActionBar!!.customView
        val container = action_view.parent
        val mainLayout = container.parent as ViewGroup
        setupNotification(mainLayout)
    }

    /**
     * Only a visible request made while the overlay is hidden shows it. Every other call hides it
     * and marks it hidden again.
     */
    internal fun showProgress(visible: Boolean, message: String) {
        if (visible && isNotShowing) {
            isNotShowing = false
            customProgress.show(message, true, false)
        } else {
            isNotShowing = true
            customProgress.notShow()
        }
    }

    /**
     * Reads the tag id from Globals, which the broadcast flow relies on being set. The request
     * runs on the IO scheduler and both callbacks run on the main thread, so they can touch views
     * and start activities.
     */
    internal fun fetchTagInfo() {
        val tag_id = Globals.getTagId()
        showProgress(true, "")
        ApiHandler.service.getProductInstance(sharedPrefs.getToken(), tag_id)
                .subscribeOn(io.reactivex.schedulers.Schedulers.io())
                .observeOn(io.reactivex.android.schedulers.AndroidSchedulers.mainThread())
                .subscribe(Consumer<Response<ProductInstanceResult>> { response ->
                    val productInstanceResult = response.body()

                    // A successful response with no body falls through to the error branch below.
                    if (response.isSuccessful && productInstanceResult != null) {
                        // An empty results list means no product is linked to the tag. It opens
                        // the query screen with the "no product synced" message in the tag id
                        // slot.
                        if (productInstanceResult.results.size > 0) {
                            showProgress(false, "")
                            // Only the first result is used. Any further results are ignored.
                            val tag = productInstanceResult.results[0]
                            // For a deleted tag the progress overlay has already been hidden
                            // above. ERROR_MSG_TAG_DELETED is passed in the tag id position and
                            // all product fields are null.
                            if (!tag.deleted) {
                                val productData = tag.product_data
                                startActivity(ToolSupportQueryActivity.getStartIntent(applicationContext,
                                        tag_id,
                                        productData?.product_type,
                                        productData?.vendor_name,
                                        productData?.name,
                                        productData?.nickname,
                                        productData?.number,
                                        productData?.image_url,
                                        productData?.uuid))
                            } else {
                                // associated product is deleted.
                                startActivity(ToolSupportQueryActivity.getStartIntent(applicationContext,
                                        ERROR_MSG_TAG_DELETED,
                                        null, null, null, null, null, null, null))
                            }
                        } else {
                            showProgress(false, "")
                            startActivity(ToolSupportQueryActivity.getStartIntent(applicationContext, ERROR_MSG_NO_PRODUCT_SYNCED_WITH_TAG,
                                    null, null, null, null, null, null, null))
                        }

                    } else {
                        showProgress(false, "")
                        // A missing error body gives the text "null" here rather than a null
                        // value, so the contains check and the toast always get a string.
                        val error = response.errorBody()?.string().toString()
                        // If the server error text includes the no-product marker, the result is
                        // the same as an empty result list. Any other error text is shown raw in a
                        // toast.
                        if (error.contains(ERROR_MSG_NO_PRODUCT_SYNCED_WITH_TAG)) {
                            startActivity(ToolSupportQueryActivity.getStartIntent(applicationContext, ERROR_MSG_NO_PRODUCT_SYNCED_WITH_TAG,
                                    null, null, null, null, null, null, null))
                        } else {
                            showToast(error)
                        }
                    }
                },
                        Consumer<Throwable> { throwable ->
                            showProgress(false, "")
                            // A null message becomes "null" and matches no case. Failures that are
                            // not listed below are shown as a toast. The listed network failures
                            // offer a retry that runs fetchTagInfo again from the start.
                            with(throwable.message.toString()) {
                                when {
                                    // Matching uses case-sensitive substrings of the exception
                                    // message. The three listed network messages each open a retry
                                    // dialog that calls fetchTagInfo again with a fresh progress
                                    // overlay.
                                    this.contains("timeout") -> connectionTimeoutDialogBox({ fetchTagInfo() })
                                    this.contains("failed to connect to") -> connectionTimeoutDialogBox({ fetchTagInfo() })
                                    this.contains("unexpected end of stream on Connection") -> connectionTimeoutDialogBox({ fetchTagInfo() })
                                    else -> showToast(this)
                                }
                            }

                        })
    }
}
