/*
 * Reads the product's names, number and vendor from the intent for the header, then loads its
 * support requests from the server on every onResume and hands them to the adapter. A selected row
 * comes back through the adapter listener and opens the sent-request screen for that request.
 */
package com.solmetor.support.supportInProductDetails

import android.content.Context
import android.content.Intent
import android.os.Bundle
import android.support.v7.widget.LinearLayoutManager
import android.support.v7.widget.RecyclerView
import android.util.Log
import android.widget.TextView
import com.solmetor.BaseActivity
import com.solmetor.BleActivity
import com.solmetor.R
import com.solmetor.network.ApiHandler
import com.solmetor.network.SupportRequestDetail
import com.solmetor.support.ToolSupportQueryActivity
import io.reactivex.android.schedulers.AndroidSchedulers
import io.reactivex.schedulers.Schedulers
import com.solmetor.support.SentSupportRequestActivity.Companion as SentSupportRequestActivity
import com.solmetor.util.MyLog.Companion as MyLog

/**
 * The support requests sent about one product, newest first; a row opens the request read-only.
 */
class SupportInProductDetailsActivity : BleActivity(), SupportInProductDetailsAdapter.SupportInProductDetailsSelectedListener {

    companion object {
        private val TAG = SupportInProductDetailsActivity::class.java.name

        /**
         * Builds ToolSupportQueryActivity's intent, with its extras and keys, and only retargets
         * the class, so both screens read the same extras.
         */
        fun getStartIntent(applicationContext: Context, tagId: String?, productType: String?, vendorName: String?, productName: String?, productNickName: String?, productNumber: String?, image: String?, productUuid: String?): Intent =
            ToolSupportQueryActivity.getStartIntent(applicationContext, tagId, productType, vendorName, productName, productNickName, productNumber, image, productUuid)
                .setClass(applicationContext, SupportInProductDetailsActivity::class.java)
    }

    private lateinit var adapter: SupportInProductDetailsAdapter

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        setContentView(R.layout.activity_support_in_product_details)
        // A null nickname falls back to the product name.
        findViewById<TextView>(R.id.productName).text =
            intent.getStringExtra(ToolSupportQueryActivity.PRODUCT_NICK_NAME_KEY) ?: intent.getStringExtra(ToolSupportQueryActivity.PRODUCT_NAME_KEY)
        findViewById<TextView>(R.id.productNumber).text = intent.getStringExtra(ToolSupportQueryActivity.PRODUCT_NUMBER_KEY)
        findViewById<TextView>(R.id.vendor).text = intent.getStringExtra(ToolSupportQueryActivity.VENDOR_NAME_KEY)
        adapter = SupportInProductDetailsAdapter(this)
        adapter.supportRequestSelectedListener = this
        val supportRequests = findViewById<RecyclerView>(R.id.supportRequests)
        supportRequests.layoutManager = LinearLayoutManager(this)
        supportRequests.adapter = adapter
    }

    override fun onResume() {
        super.onResume()
        // Loading in onResume rather than onCreate refreshes the list each time the screen comes
        // back to the front. The call runs on the io scheduler, and results arrive on the main
        // thread for the views.
        ApiHandler.service.getProductDetailsSupportRequests(
            BaseActivity.sharedPrefs.token, intent.getStringExtra(ToolSupportQueryActivity.PRODUCT_UUID_KEY))
            .subscribeOn(Schedulers.io())
            .observeOn(AndroidSchedulers.mainThread())
            .subscribe({ response ->
                val history = response.body()
                if (response.isSuccessful && history != null) {
                    // Timestamps are text, so they are compared as numbers: "1000" comes before
                    // "999", which a string sort would reverse.
                    adapter.supportRequests = history.results.sortedByDescending { it.timestamp.toLong() }
                        .map { SupportInProductDetailsAdapter.SupportRequestItem(it, null) }
                } else {
                    // A refused reply shows the server's error text as a toast.
                    showToast(response.errorBody()?.string().toString())
                }
            }, { throwable ->
                MyLog.d(TAG, Log.getStackTraceString(throwable))
                // Any error in the stream is logged with its stack trace and shown as a connection
                // problem.
                showToast(getString(R.string.connection_problem))
            })
    }

    override fun onSupportInProductDetailsSelected(supportRequest: SupportRequestDetail) {
        // The selected request is passed whole to the launch intent.
        startActivity(SentSupportRequestActivity.createLaunchIntent(this, supportRequest))
    }
}
