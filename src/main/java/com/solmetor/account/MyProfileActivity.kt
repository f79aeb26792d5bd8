/*
 * Shows the signed-in user's profile and opens the edit screen from it. On each start with
 * connectivity, it requests the profile using the stored auth token. It then fills the name,
 * email, country and job title views and copies those values into fields. The Edit toolbar button
 * stays hidden and disabled until a profile body arrives, and then passes the copied fields to
 * EditProfileActivity as extras. A failed request shows the server's error text as a toast, or,
 * for timeout and connect failures, a dialog whose action runs the load again.
 */
package com.solmetor.account

import android.content.BroadcastReceiver
import android.content.Context
import android.content.Intent
import android.os.Build
import android.os.Bundle
import android.support.constraint.ConstraintLayout
import android.support.design.widget.BottomNavigationView
import android.support.v7.app.ActionBar
import android.support.v7.widget.Toolbar
import android.util.Log
import android.view.View
import android.widget.Button
import android.widget.TextView
import com.solmetor.BaseActivity
import com.solmetor.BleActivity
import com.solmetor.R
import com.solmetor.network.ApiHandler
import com.solmetor.network.NetworkConnectionStatusKt.TYPE_NOT_CONNECTED
import com.solmetor.util.CustomProgressBar
import com.solmetor.util.Globals
import com.solmetor.util.Globals.INSTANCE as Globals
import com.solmetor.util.LocaleUtil
import com.solmetor.util.MyLog.Companion as MyLog
import io.reactivex.android.schedulers.AndroidSchedulers
import io.reactivex.schedulers.Schedulers

class MyProfileActivity : BleActivity() {
    private val TAG = MyProfileActivity::class.java.name
    private lateinit var customProgress: CustomProgressBar
    private var firstName : String = ""
    private var lastName : String = ""
    private var email : String = ""
    private var country  : String = ""
    private var language : String = ""
    private var jobTitle : String? = ""

    /**
     * The intent's contents are ignored; every broadcast delivered to this receiver just calls
     * showNotification. The receiver is handed to BleActivity through the tagIdReceived override.
     */
    private val tagIdReceiver: BroadcastReceiver = object : BroadcastReceiver() {
        override fun onReceive(context: Context, intent: Intent) {
            showNotification()
        }
    }

    /**
     * The request runs on the io scheduler and is observed on the main thread, so the view updates
     * below run on the UI thread. The progress dialog opens first, and every outcome branch closes
     * it.
     */
    private fun loadData() {
        showProgress(true, "")
        ApiHandler.getUserService().getUserProfile(
            "Token " + BaseActivity.sharedPrefs.authToken).subscribeOn(Schedulers.io())
            .observeOn(AndroidSchedulers.mainThread())
            .subscribe({ response ->
                val profileData = response.body()
                // A successful response with a null body only hides the progress, leaving the
                // views and the Edit button as they were.
                if (response.isSuccessful) {
                    showProgress(false, "")
                    if (profileData != null) {
                        // This is the only place the Edit button is enabled, so its extras come
                        // from a loaded profile rather than the empty initial field values.
                        findViewById<Button>(R.id.toolbarButton).isEnabled = true
                        findViewById<Button>(R.id.toolbarButton).visibility = View.VISIBLE
                        findViewById<TextView>(R.id.textViewUserProfileName).text =
                            "${profileData.firstName} ${profileData.lastName}"
                        findViewById<TextView>(R.id.textViewEmail).text = profileData.email
                        findViewById<TextView>(R.id.textViewCountry).text = LocaleUtil().getCountryName(profileData.country)
                        if (!profileData.jobTitle.isNullOrEmpty()) {
                            // The displayed title is the value that the Globals job title map
                            // holds for the profile's jobTitle key, not the key itself.
                            findViewById<TextView>(R.id.textViewUserJobTitle).text = Globals.getJobTitleList()!!.get(profileData.jobTitle)
                            findViewById<TextView>(R.id.textViewUserJobTitle).visibility = View.VISIBLE
                        }
                        else{
                            findViewById<TextView>(R.id.textViewUserJobTitle).visibility = View.GONE
                        }

                        // The fields keep the last loaded profile, so a later failed reload leaves
                        // the previous values for the Edit button.
                        firstName =profileData.firstName
                        lastName = profileData.lastName
                        email = profileData.email
                        // The country is stored as the display name from LocaleUtil, not the raw
                        // value from the response, and that name is what the edit screen receives.
                        country = LocaleUtil().getCountryName(profileData.country)
                        language = profileData.language
                        jobTitle = profileData.jobTitle
                    }
                } else {
                    showProgress(false, "")
                    // If there is no error body, toString on the null result produces the text
                    // "null", which is then shown.
                    val errorMessage  = response.errorBody()?.string().toString()
                    showToast(errorMessage)
                }
            }, { error ->
                showProgress(false, "")
                // The error is classified by substrings of its message. A null message becomes
                // "null" and matches neither case, so that error is only logged.
                val errorMsg = error.message.toString()
                if (errorMsg.contains("timeout")){
                    connectionTimeoutDialogBox(func = {
                        loadData()
                    })
                }
                else if (errorMsg.contains("failed to connect to")){
                    connectionTimeoutDialogBox(func = {
                        loadData()
                    })
                }
                // Every error is logged, including those that also open a retry dialog.
                val message = Log.getStackTraceString(error)
                MyLog.d(TAG, message)
            })

    }
    /**
     * This flag tracks whether customProgress is currently shown. A call with true while it is
     * already showing falls to the else branch and hides it.
     */
    private var isNotShowing = true

    fun showProgress(showProgress: Boolean, msg: String) {
        if (showProgress && isNotShowing) {
            customProgress.show(msg, true, false)
            isNotShowing = false
        }
        else {
            customProgress.notShow()
            isNotShowing = true
        }
    }

    override val tagIdReceived: BroadcastReceiver get() {
        return tagIdReceiver
    }

    override fun onBackPressed() {
        super.onBackPressed()
        // The default back handling runs first, and then the last entry is dropped from the
        // navigation history kept in Globals.
        Globals.removeLastNavigationItem()
    }

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        setContentView(R.layout.activity_my_profile)
        customProgress = CustomProgressBar(this)
        disableShiftMode(findViewById<BottomNavigationView>(R.id.navigation))
        findViewById<BottomNavigationView>(R.id.navigation).setOnNavigationItemSelectedListener(mOnNavigationItemSelectedListener)
        val actionBar = supportActionBar
        actionBar?.displayOptions = ActionBar.DISPLAY_SHOW_CUSTOM
        // set your desired layout
        actionBar?.setCustomView(R.layout.actionbar_with_title_and_button)
        // removing padding of action bar customized view
        val parent = (actionBar?.customView?.getParent()) as Toolbar
        parent.setPadding(0, 0, 0, 0)
        parent.setContentInsetsAbsolute(0, 0)

        findViewById<TextView>(R.id.actionbar_title)?.text = resources?.getString(R.string.my_profile)

        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.M) {
            supportActionBar?.setBackgroundDrawable(getDrawable(R.color.primary_brandable))
        } else {
            supportActionBar?.setBackgroundDrawable(resources.getDrawable(R.color.primary_brandable))
        }
        getSupportActionBar()?.setDisplayHomeAsUpEnabled(false)
        getSupportActionBar()?.setDisplayShowHomeEnabled(false)

        getSupportActionBar()?.setElevation(0f)
        // The button starts invisible and disabled, and loadData reveals it once profile data
        // exists.
        findViewById<Button>(R.id.toolbarButton).visibility = View.INVISIBLE
        findViewById<Button>(R.id.toolbarButton).text = getString(R.string.edit)
        findViewById<Button>(R.id.toolbarButton).isEnabled = false
        findViewById<Button>(R.id.toolbarButton).setOnClickListener { view ->
            val editProfileIntent = Intent(this@MyProfileActivity, EditProfileActivity::class.java)
            // These keys must match what EditProfileActivity reads. The job title extra carries
            // the raw key, while the country extra carries the display name.
            editProfileIntent.putExtra("userProfileName",firstName)
            editProfileIntent.putExtra("userProfileLastName",lastName)
            editProfileIntent.putExtra("userProfileEmail",email)
            editProfileIntent.putExtra("userProfileCountry",country)
            editProfileIntent.putExtra("userProfileLanguage",language)
            editProfileIntent.putExtra("userJobTitleLanguage",jobTitle)
            startActivity(editProfileIntent)
        }
        setupNotification(findViewById<ConstraintLayout>(R.id.viewContainerWithTitleAndButton))
        getJobTitleList()
    }

    override fun onStart() {
        super.onStart()
        // With no connectivity the dialog is shown instead of a request; loading runs on every
        // start, refreshing after returning from editing.
        if (connectionStatus.getConnectivityStatus(this) != TYPE_NOT_CONNECTED) {
            loadData()
        } else {
            // Without a connection no request is made, so the views and Edit button stay as they
            // were before.
            connectionStatusDialogBox()
        }
    }
}
