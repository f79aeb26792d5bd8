/*
 * Base for the app's screens: it sets up a custom action bar and shows the reader's connection and
 * battery state in shared header views. It also drives placeholder skeletons, a slide-in scan
 * notification and the common dialogs, and makes shared server calls whose results go into
 * Globals. Three receivers are registered in onResume and unregistered in onPause, so they only
 * act while the screen is in front. A scan broadcast or a tap on the notification opens
 * ScanTagIdActivity, but only when a network is available; otherwise the no-internet dialog is
 * shown. State shared across screens lives in Globals and in the companion's sharedPrefs, which
 * onCreate assigns.
 */
package com.solmetor

import android.annotation.SuppressLint
import android.app.Activity
import android.content.BroadcastReceiver
import android.content.Context
import android.content.Intent
import android.content.IntentFilter
import android.content.pm.PackageManager
import android.net.ConnectivityManager
import android.os.Build
import android.os.Bundle
import android.support.v4.content.LocalBroadcastManager
import android.support.v4.view.animation.FastOutSlowInInterpolator
import android.support.v4.widget.TextViewCompat
import android.support.v7.app.ActionBar
import android.support.v7.app.AppCompatActivity
import android.support.v7.widget.Toolbar
import android.util.DisplayMetrics
import android.util.Log
import android.util.TypedValue
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import android.view.ViewTreeObserver
import android.view.animation.Animation
import android.view.animation.AnimationUtils
import android.view.inputmethod.InputMethodManager
import android.widget.Button
import android.widget.ImageButton
import android.widget.ImageView
import android.widget.LinearLayout
import android.widget.TextView
import android.widget.Toast

import com.crashlytics.android.Crashlytics
import com.facebook.shimmer.ShimmerFrameLayout
import com.solmetor.account.LoginActivity
import com.solmetor.brand.ToolIDActivityManager
import com.solmetor.configure.ConfigureActivity
import com.solmetor.network.ApiHandler
import com.solmetor.network.NetworkConnectionStatus
import com.solmetor.network.NetworkConnectionStatusKt.TYPE_NOT_CONNECTED
import com.solmetor.scan.ScanTagIdActivity
import com.solmetor.util.ConstantsKt.GENERAL_INFORMATION_BROADCAST_RECEIVER
import com.solmetor.util.ConstantsKt.RECEIVE_TAG_ID_BROADCAST_RECEIVER
import com.solmetor.util.CustomDialogs
import com.solmetor.util.Globals
import com.solmetor.util.Globals.INSTANCE as Globals
import com.solmetor.util.MyExceptionHandler
import com.solmetor.util.MyLog.Companion as MyLog
import com.solmetor.util.SharedPrefs

import io.fabric.sdk.android.Fabric
import io.reactivex.android.schedulers.AndroidSchedulers.mainThread
import io.reactivex.schedulers.Schedulers.io

import java.util.Locale
import java.util.regex.Pattern

import kotlin.math.ceil

/**
 * Subclasses provide their ToolIDActivityManager through instantiateActivityManager and may
 * override the receivers and isNotificationAttachedToActionBar.
 */
@SuppressLint("Registered")
abstract class BaseActivity : AppCompatActivity() {
    /**
     * Called at most once per instance, by getActivityManager, the first time a manager is needed.
     */
    protected abstract fun instantiateActivityManager(): ToolIDActivityManager

    companion object {
        private val TAG = BaseActivity::class.java.name
        /**
         * Shared by every subclass and overwritten by each onCreate; reading it before any
         * BaseActivity has been created throws UninitializedPropertyAccessException.
         */
        lateinit var sharedPrefs: SharedPrefs
    }
    /**
     * Created lazily by getActivityManager; null until that first call.
     */
    var mManager: ToolIDActivityManager? = null


    /**
     * Tracks whether hideNavigationBar last judged the keyboard open, so each layout pass only
     * switches the navigation view when that state changes.
     */
    private var isOpened: Boolean = false
    /**
     * Set only by setupNotification; while it is null, displayNotification and hideNotification do
     * nothing.
     */
    private var notificationView: View? = null
    /**
     * Language code sent with the job title request; onCreate replaces it with the device locale,
     * and getJobTitleList falls back to "en".
     */
    private var language: String = "en"
    val connectionStatus = NetworkConnectionStatus()


    /**
     * Runs when a tag id is broadcast locally under RECEIVE_TAG_ID_BROADCAST_RECEIVER, and only
     * between onResume and onPause.
     */
    open val tagIdReceived = object : BroadcastReceiver() {
        override fun onReceive(context: Context, intent: Intent) {
            if (connectionStatus.getConnectivityStatus(this@BaseActivity) != TYPE_NOT_CONNECTED)
                startActivity(Intent(context, ScanTagIdActivity::class.java))
            else connectionStatusDialogBox()
        }
    }

    /**
     * Registered with the context in onResume for CONNECTIVITY_ACTION; subclasses may override it
     * to react to network changes.
     */
    open val networkConnectionStatus = object : NetworkConnectionStatus() {}

       /**
        * Refreshes the header whenever a GENERAL_INFORMATION_BROADCAST_RECEIVER broadcast arrives.
        */
       open val generalInformationChanged = object : BroadcastReceiver() {
        override fun onReceive(context: Context, intent: Intent) {
            updateStatus()
        }
    }



    // Clean the user information
    private fun cleanUserInformation() {
        // Both tokens are cleared once the server call is sent, so the user is logged out locally even
        // if that call fails.
        sharedPrefs.token = ""
        // Any later call that reads these tokens gets an empty string until the user logs in
        // again.
        sharedPrefs.authToken = ""
    }

    private fun getDeviceHeight(context: Context): Int {
        return context.resources.displayMetrics.heightPixels
    }

    /**
     * Estimates how many 73 dp placeholder rows fill the screen height. For example, with a height
     * of 1920 px and rows of 219 px, the integer division gives 8.
     */
    private fun getSkeletonRowCount(context: Context): Int {
        val skeletonRowHeight = convertDpToPx(73)
        return ceil((getDeviceHeight(context) / skeletonRowHeight).toDouble()).toInt()

    }

    fun convertDpToPx(dp: Int): Int {
        // Scales by xdpi over DENSITY_DEFAULT (160). For example, 73 dp at an xdpi of 320 gives 73
        // × 2 = 146 px.
        return Math.round(dp * (resources.displayMetrics.xdpi / DisplayMetrics.DENSITY_DEFAULT))
    }

    // hide the keyboard
    fun hideSoftKeyboard(activity: Activity) {
        val inputMethodManager = activity.getSystemService(Activity.INPUT_METHOD_SERVICE) as InputMethodManager
        // In touch mode no view has the focus until the user picks one, and without one no
        // keyboard is up.
        inputMethodManager.hideSoftInputFromWindow(activity.currentFocus?.windowToken, 0)
    }

    fun isEmailValid(email: String): Boolean {
        return Pattern.compile("^[_A-Za-z0-9-]{1,256}+(\\.[_A-Za-z0-9-]+)*@[A-Za-z0-9]{1,64}+(\\.[A-Za-z0-9]+)*(\\.[A-Za-z]{2,25})$")
            .matcher(email).matches()
    }

    /**
     * Each block runs only when the current layout contains the view it targets, so screens
     * without a header are unaffected.
     */
    private fun updateStatus() {
       if ( findViewById<TextView>(R.id.text_connection_status) != null)
       {
        // Text and colour depend on the exact strings "Connected" and "Disconnected"; any other
        // value leaves the views as they were.
        if (Globals.connectionStatus == "Connected") {
            findViewById<TextView>(R.id.text_connection_status).text = getString(R.string.reader_connected)
            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.M)
                findViewById<ImageView>(R.id.imageViewHGeneralInformation).setBackgroundColor(getColor(R.color.secondary_brandable))
            else findViewById<ImageView>(R.id.imageViewHGeneralInformation).setBackgroundColor(resources.getColor(R.color.secondary_brandable))

           // The low-battery state replaces the connected text and colour. For example, a battery
           // status of "15" shows the low-battery text on a warning_red background.
           if(Globals.batteryStatus.isNotEmpty() && Integer.parseInt(Globals.batteryStatus) <= 20)
           {
               findViewById<TextView>(R.id.text_connection_status).text = getString(R.string.reader_low_battery)
               if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.M)
                   findViewById<ImageView>(R.id.imageViewHGeneralInformation).setBackgroundColor(getColor(R.color.warning_red))
               else findViewById<ImageView>(R.id.imageViewHGeneralInformation).setBackgroundColor(resources.getColor(R.color.warning_red))
           }
        }
        else if (Globals.connectionStatus == "Disconnected") {
            findViewById<TextView>(R.id.text_connection_status).text = getString(R.string.no_reader_connected)
            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.M)
                findViewById<ImageView>(R.id.imageViewHGeneralInformation).setBackgroundColor(getColor(R.color.no_reader_connected))
            else findViewById<ImageView>(R.id.imageViewHGeneralInformation).setBackgroundColor(resources.getColor(R.color.no_reader_connected))
        }}

        if (findViewById<TextView>(R.id.textViewHeaderBatteryLevel) != null)
        {
            // An empty battery status leaves the previous text and icon in place.
            if(Globals.batteryStatus.isNotEmpty()) {
                findViewById<TextView>(R.id.textViewHeaderBatteryLevel).text = Globals.batteryStatus + getString(R.string.percentage)

                val batteryLevelParsed = Integer.parseInt(Globals.batteryStatus)
                // Picks one of seven icons by range. For example, 50 falls in 41 to 60; any value
                // above 95, or below 0, gets the 96 to 100 icon.
                val batteryLevelResource =
                    if (0 <= batteryLevelParsed && batteryLevelParsed <= 5) R.drawable.ic_baseline_battery_50_24_px_0_5
                    else if (6 <= batteryLevelParsed && batteryLevelParsed <= 20) R.drawable.ic_baseline_battery_50_24_px_6_20
                    else if (21 <= batteryLevelParsed && batteryLevelParsed <= 40) R.drawable.ic_baseline_battery_50_24_px_21_40
                    else if (41 <= batteryLevelParsed && batteryLevelParsed <= 60) R.drawable.ic_baseline_battery_50_24_px_41_60
                    else if (61 <= batteryLevelParsed && batteryLevelParsed <= 80) R.drawable.ic_baseline_battery_50_24_px_61_80
                    else if (81 <= batteryLevelParsed && batteryLevelParsed <= 95) R.drawable.ic_baseline_battery_50_24_px_81_95
                    else R.drawable.ic_baseline_battery_50_24_px_96_100

                findViewById<ImageView>(R.id.imageViewHeaderBattery).setImageDrawable(getDrawable(batteryLevelResource))
            }
        }
    }

    /**
     * Single-button dialog shown when an action needs a network that is not available; OK only
     * dismisses it.
     */
    fun connectionStatusDialogBox() {
        val dialog = CustomDialogs().generalDialogOk(this)
        dialog.findViewById<TextView>(R.id.textViewDialogTitle).text =
            getString(R.string.no_intenet_connection_title)
        dialog.findViewById<TextView>(R.id.textViewDialogDescription).text =
            getString(R.string.no_internet_connection_description)
        dialog.findViewById<Button>(R.id.btnDialogGeneralOK).setOnClickListener {
            dialog.dismiss()
        }
        dialog.show()
    }

    /**
     * The dialog is dismissed before func runs, so func can show a new dialog or start a new
     * request without this one staying open.
     */
    fun connectionTimeoutDialogBox(func: () -> Unit) {
        val dialog = CustomDialogs().generalDialogTwoButton(this)
        dialog.findViewById<TextView>(R.id.textViewDialogGeneralTwoButtonTitle).text =
            getString(R.string.connection_timeout)
        dialog.findViewById<TextView>(R.id.textViewDialogGeneralTwoButtonDescription).text =
            getString(R.string.please_try_again)
        dialog.findViewById<Button>(R.id.btnDialogGeneralRight1).text = getString(R.string.try_again)
        dialog.findViewById<Button>(R.id.btnDialogGeneralLeft2).text = getString(R.string.cancel)

        dialog.findViewById<Button>(R.id.btnDialogGeneralRight1).setOnClickListener {
            dialog.dismiss()
            func()
        }


        // Cancel only dismisses the dialog, so func is never run.
        dialog.findViewById<Button>(R.id.btnDialogGeneralLeft2).setOnClickListener {
            dialog.dismiss()
        }
        dialog.show()
    }


    override fun onCreate(savedInstanceState: Bundle?) {
        // Assigned before super.onCreate so the shared prefs exist before anything else in this
        // method, or in a subclass's onCreate, reads them.
        sharedPrefs = SharedPrefs(applicationContext)
        super.onCreate(savedInstanceState)
        Fabric.with(this, Crashlytics())

            // The action bar shows only the custom_actionbar layout, which the toolbar title and
            // back button lookups below rely on.
            supportActionBar?.setDisplayOptions(ActionBar.DISPLAY_SHOW_CUSTOM)
            supportActionBar?.setCustomView(R.layout.custom_actionbar)

        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.M) {
            supportActionBar?.setBackgroundDrawable(getDrawable(R.color.primary_brandable))
        } else
        supportActionBar?.setBackgroundDrawable(resources.getDrawable(R.color.primary_brandable))

        supportActionBar?.setDisplayHomeAsUpEnabled(false)
        supportActionBar?.setDisplayShowHomeEnabled(false)
        supportActionBar?.setDisplayShowTitleEnabled(true)
        supportActionBar?.setElevation(0F)

        // The title comes from the label of this activity's manifest entry. On screens whose
        // layout lacks these views, the ?. calls skip them.
        val appInfo = packageManager.getActivityInfo(componentName, PackageManager.GET_META_DATA)
        findViewById<TextView>(R.id.toolbarTitle)?.text = appInfo.loadLabel(packageManager).toString()

        findViewById<ImageButton>(R.id.toolbarBackButton)?.setOnClickListener {
            onBackPressed()
        }


        val toolbarView = supportActionBar?.customView?.parent

        // The custom view's parent is cast to Toolbar; zeroing its padding and content insets lets
        // the custom bar span the full width when the subclass keeps the default of true.
        if (toolbarView != null && isNotificationAttachedToActionBar()) {
            val toolbar = toolbarView as Toolbar
            toolbar.setPadding(0, 0, 0, 0)
            toolbar.setContentInsetsAbsolute(0, 0)

        }


        // Replaces the process-wide default handler each time an activity is created, so the most
        // recently created screen's handler catches uncaught exceptions on any thread.
        Thread.setDefaultUncaughtExceptionHandler(MyExceptionHandler(this, this::class.java))

        language = Locale.getDefault().language

    }

    override fun onPause() {
        super.onPause()
        // Each receiver is unregistered here because onResume registers it again; the pairing
        // keeps exactly one registration while the screen is in front.
        LocalBroadcastManager.getInstance(applicationContext).unregisterReceiver(generalInformationChanged)
        LocalBroadcastManager.getInstance(applicationContext).unregisterReceiver(tagIdReceived)
        unregisterReceiver(networkConnectionStatus)

    }

    override fun onResume() {
        super.onResume()
        // The header is refreshed at once because broadcasts sent while the screen was paused were
        // not received.
        updateStatus()
        LocalBroadcastManager.getInstance(applicationContext).registerReceiver(
            generalInformationChanged,
            IntentFilter(GENERAL_INFORMATION_BROADCAST_RECEIVER)
        )

        LocalBroadcastManager.getInstance(applicationContext).registerReceiver(
            tagIdReceived,
            IntentFilter(RECEIVE_TAG_ID_BROADCAST_RECEIVER)
        )

        // Connectivity changes are system broadcasts, which reach the context, not the local
        // broadcast manager.
        registerReceiver(
            networkConnectionStatus,
            IntentFilter(ConnectivityManager.CONNECTIVITY_ACTION)
        )

    }

    /**
     * When true, onCreate removes the toolbar's padding and insets; subclasses return false to
     * keep them.
     */
    open fun isNotificationAttachedToActionBar(): Boolean {
        return true
    }

    /**
     * Turns auto-sizing off and sets the text to maxTextSize sp, then, after the view's pending
     * work runs, turns uniform auto-sizing back on, from 2 sp up to maxTextSize in 1 sp steps.
     */
    fun TextView.resetAutoReSizing(maxTextSize: Int) {
        TextViewCompat.setAutoSizeTextTypeWithDefaults(
            this,
            TextViewCompat.AUTO_SIZE_TEXT_TYPE_NONE
        )
        setTextSize(TypedValue.COMPLEX_UNIT_SP, maxTextSize.toFloat())

        post {
            TextViewCompat.setAutoSizeTextTypeUniformWithConfiguration(
                this,
                2,
                maxTextSize,
                1,
                TypedValue.COMPLEX_UNIT_SP
            )
        }
    }

    /**
     * Swaps viewToShow for placeholder rows of layoutId while loading, then cross-fades back to it
     * over one second. It relies on the layout's skeletonLinearLayout and shimmerSkeleton views.
     */
    fun showSkeleton(isLoading: Boolean, viewToShow: View?, layoutId: Int = R.layout.skeleton_product_list) {
        val skeletonLinearLayout = findViewById<LinearLayout>(R.id.skeletonLinearLayout)
        val shimmerSkeleton = findViewById<ShimmerFrameLayout>(R.id.shimmerSkeleton)
        val layoutInflater = getSystemService(Context.LAYOUT_INFLATER_SERVICE) as LayoutInflater

        if (isLoading) {
            viewToShow?.visibility = View.GONE
            // The alpha is reset because the previous hide left the skeleton faded to 0.
            skeletonLinearLayout?.alpha = 1f
            skeletonLinearLayout?.removeAllViews()

            // The range is inclusive, so a count of 8 inflates nine rows; the rows are not
            // attached on inflation and are added one by one.
            for (rowCount in 0..getSkeletonRowCount(this)) {
                val skeletonlayout: View =
                    layoutInflater.inflate(
                        layoutId,
                        findViewById<LinearLayout>(R.id.skeletonLinearLayout) as ViewGroup,
                        false
                    )
                skeletonLinearLayout?.addView(skeletonlayout)
            }

            shimmerSkeleton?.visibility = View.VISIBLE
            shimmerSkeleton?.startShimmer()

            // Brought to the front so the placeholders are drawn above sibling views while
            // loading.
            skeletonLinearLayout?.bringToFront()

        } else {

            // The view is made visible at alpha 0 first, so the fade-in starts from fully
            // transparent.
            viewToShow?.visibility = View.VISIBLE
            viewToShow?.alpha = 0f

            viewToShow?.animate()?.alpha(1f)?.setDuration(1000)?.start()

            // The shimmer is only stopped and hidden once the one-second fade-out ends, so it
            // keeps animating while still visible.
            skeletonLinearLayout?.animate()?.alpha(0f)?.setDuration(1000)?.withEndAction {
                shimmerSkeleton?.stopShimmer()
                shimmerSkeleton?.visibility = View.GONE
            }?.start()
        }
    }


    /**
     * Stores the current tag id with the notification, so a later tap scans that tag even if
     * Globals.tagId changes in the meantime.
     */
    fun showNotification() {
        Globals.notificationActivated = true
        Globals.notificationTagId = Globals.tagId
        displayNotification()
    }

    /**
     * Clears the stored tag id along with the flag, then slides the notification away.
     */
    fun dismissNotification() {
        Globals.notificationActivated = false
        Globals.notificationTagId = ""
        hideNotification()
    }

    /**
     * Starts from alpha 0 so the 180 ms fade-in and the top_down slide both begin from hidden.
     */
    fun displayNotification() {
        notificationView?.let { view ->
            view.alpha = 0f

            // Make it visible
            view.visibility = View.VISIBLE

            // Animate the transparency
            view.animate()
                .alpha(1f)
                .setInterpolator(FastOutSlowInInterpolator())
                .setDuration(180L)
                .setStartDelay(0L)
                .start()

            // Animate the slide
            val slide = AnimationUtils.loadAnimation(this, R.anim.top_down)
            if (slide != null) {
                // Clearing any running slide first keeps a hide still in progress from setting the
                // view to GONE after this show.
                view.clearAnimation()
                view.startAnimation(slide)
            }
        }

    }

    /**
     * Fades out over 180 ms and slides out with top_up; the view stays laid out until the slide
     * ends.
     */
    fun hideNotification() {
        notificationView?.let { view ->
            view.animate()
                .alpha(0f)
                .setInterpolator(FastOutSlowInInterpolator())
                .setDuration(180L)
                .setStartDelay(0L)
                .start()
            val slide = AnimationUtils.loadAnimation(this, R.anim.top_up)
            if (slide != null) {
                slide.setAnimationListener(object : Animation.AnimationListener {
                    override fun onAnimationStart(arg0: Animation) {}
                    override fun onAnimationRepeat(arg0: Animation) {}
                    override fun onAnimationEnd(arg0: Animation) {
                        // Visibility is set to GONE only when the slide finishes, so the view
                        // stays on screen while it moves.
                        view.visibility = View.GONE
                    }
                })
                view.clearAnimation()
                view.startAnimation(slide)
            }
        }


    }


    /**
     * Must be called before the show and hide methods, since they act on the view found here;
     * calling it again inflates another copy into parent.
     */
    fun setupNotification(parent: ViewGroup) {
        // With a parent given, inflate attaches the layout to parent and returns parent, so the
        // lookup finds the notification inside it.
        notificationView = LayoutInflater.from(this)
            .inflate(R.layout.notification_for_scanning, parent)
            .findViewById(R.id.notificationForScanning)

        notificationView?.let { view ->
            view.elevation = 10F
        }

        notificationView?.let { view ->
            (view.findViewById(R.id.btnViewScannedTag) as Button?)?.let { button ->
                button.setOnClickListener {
                    // The stored tag id is copied back into Globals.tagId before ScanTagIdActivity
                    // starts, so that screen scans the tag the notification was shown for.
                    if (connectionStatus.getConnectivityStatus(this) != TYPE_NOT_CONNECTED) {
                        Globals.tagId = Globals.notificationTagId
                        startActivity(Intent(this, ScanTagIdActivity::class.java))
                        dismissNotification()
                        // ConfigureActivity is closed as well when the scan screen opens from its
                        // notification.
                        if (this is ConfigureActivity)
                            finish()
                    } else {
                        connectionStatusDialogBox()
                    }

                }
            }
        }

        // The close button only dismisses, clearing the stored tag id.
        notificationView?.let { view ->
            (view.findViewById(R.id.imageViewNotificationForScanning) as ImageButton?)?.let { imageButton ->
                imageButton.setOnClickListener {
                    dismissNotification()
                }

            }
        }
    }


    /**
     * Confirmation before discarding the current screen's data to open the notified tag.
     */
    fun notificationDialogBox() {
        val dialog = CustomDialogs().generalDialogTwoButton(this)
        dialog.findViewById<TextView>(R.id.textViewDialogGeneralTwoButtonTitle).text =
            getString(R.string.discarding_data_title)
        dialog.findViewById<TextView>(R.id.textViewDialogGeneralTwoButtonDescription).text =
            getString(R.string.discarding_data_description)
        dialog.findViewById<Button>(R.id.btnDialogGeneralRight1).text = getString(R.string.continue_button)
        dialog.findViewById<Button>(R.id.btnDialogGeneralLeft2).text = getString(R.string.cancel)

        dialog.findViewById<Button>(R.id.btnDialogGeneralRight1).setOnClickListener {
            dialog.dismiss()

            // Without a network, the no-internet dialog is shown, and the notification and its
            // stored tag id stay as they were.
            if (connectionStatus.getConnectivityStatus(this) != TYPE_NOT_CONNECTED) {
                Globals.tagId = Globals.notificationTagId
                startActivity(Intent(this, ScanTagIdActivity::class.java))
                dismissNotification()
            } else {
                connectionStatusDialogBox()
            }
            // Runs in both branches, so Continue always closes this screen.
            finish()
        }


        dialog.findViewById<Button>(R.id.btnDialogGeneralLeft2).setOnClickListener {
            dialog.dismiss()

        }
        dialog.show()

    }

    // Hides the navigation view while the soft keyboard is open

    fun hideNavigationBar(navigation: View) {
        // Compares the window's root height with the content view's height; the gap grows when the
        // soft keyboard resizes the content.
        val activityRootView = window.decorView.findViewById<View>(android.R.id.content)
        activityRootView.viewTreeObserver.addOnGlobalLayoutListener(object : ViewTreeObserver.OnGlobalLayoutListener {

            override fun onGlobalLayout() {
                val rootView = activityRootView.rootView
                val heightDiff = rootView.height - activityRootView.height

                // A gap of more than 200 dp is taken as the keyboard being open. For example, at
                // 2× scale a 900 px gap exceeds the 400 px threshold.
                if (heightDiff > convertDpToPx(200)) {
                    // Layout passes repeat while the keyboard stays open; this return avoids
                    // setting the view again each time.
                    if (isOpened) return

                    navigation.visibility = View.GONE
                    isOpened = true

                } else if (isOpened) {

                    navigation.visibility = View.VISIBLE
                    isOpened = false

                }
            }

        })
    }

    /**
     * Stores the uuids of the admin and member roles in Globals; the result arrives later on the
     * main thread, so callers cannot read the uuids right after this returns.
     */
    fun getGroupRolesUuid() {

        val service = ApiHandler.service
        // The request runs on the io scheduler and its result is handled on the main thread, so
        // the Globals fields and toasts are set from the UI thread.
        service.getCustomerGroupRoles(sharedPrefs.token)
            .subscribeOn(io())
            .observeOn(mainThread())
            .subscribe({ response ->
                val serviceResponse = response.body()
                if (response.isSuccessful) {
                    if (serviceResponse != null) {
                        // Roles whose names match neither constant are ignored, and an empty list
                        // leaves both uuids unchanged.
                        serviceResponse.forEach {
                            when (it.name) {
                                ApiHandler.apiConstants.ROLE_ADMIN -> Globals.adminRoleUuid = it.uuid
                                ApiHandler.apiConstants.ROLE_MEMBER -> Globals.defaultRoleUuid = it.uuid
                            }
                        }

                    }
                }

                else {
                    // A null error body gives the string "null" through toString, which is then
                    // shown as the toast.
                    val error = response.errorBody()
                    val objError = error?.string().toString()
                    val responseError = objError.toLowerCase()
                    showToast(responseError)
                }
            }, { error ->
                MyLog.d(TAG, Log.getStackTraceString(error))
                // Network or parsing failures reach this handler instead of the response branch
                // above.
                showToast("Error" + error.message)
            })
    }

    /**
     * On both success and failure the user is sent to LoginActivity, so logging out never stops at
     * this screen.
     */
    private fun tokenTask() {
        val service = ApiHandler.userService
        // The header string is built when this call is made, which is why logout runs this before
        // clearing the tokens.
        service.destroyAuthenticateToken("Token " + sharedPrefs.authToken)
            .subscribeOn(io())
            .observeOn(mainThread())
            .subscribe({
                // NEW_TASK with CLEAR_TASK clears every activity in the task, leaving
                // LoginActivity as its only screen.
                val intent = Intent(this, LoginActivity::class.java)
                intent.flags = Intent.FLAG_ACTIVITY_NEW_TASK or Intent.FLAG_ACTIVITY_CLEAR_TASK
                startActivity(intent)
                this.finish()
            }, {
                val intent = Intent(this, LoginActivity::class.java)
                intent.flags = Intent.FLAG_ACTIVITY_NEW_TASK or Intent.FLAG_ACTIVITY_CLEAR_TASK
                startActivity(intent)
                this.finish()
                MyLog.d(TAG, Log.getStackTraceString(it))
            })
    }

    /**
     * The order matters: the reader is disconnected, the token is sent for destruction, and only
     * then are the stored tokens cleared locally.
     */
    fun logout() {
       (applicationContext as AppApplication).bLEManager?.disconnectBLE()
        tokenTask()
        cleanUserInformation()
    }

    /**
     * Results go into Globals.jobTitleList; the list is requested in the language from the device
     * locale.
     */
    fun getJobTitleList() {
        val service = ApiHandler.userService
        service.getJobTitleListRequest(sharedPrefs.token, language)
            .subscribeOn(io())
            .observeOn(mainThread())
            .subscribe({ response ->
                val serviceResponse = response.body()
                // A successful response with an empty body falls into the error branch.
                if (response.isSuccessful && serviceResponse != null) {
                    Globals.jobTitleList = serviceResponse
                } else {
                    val error = response.errorBody()
                    val objError = error?.string().toString()
                    val responseError = objError.toLowerCase()
                    // A 400 whose body mentions an unsupported language switches the field to "en"
                    // and requests again, so later calls on this screen also use English.
                    if (response.code() == 400 && responseError.contains("not a supported language")) {
                        language = "en"
                        getJobTitleList()
                    } else {
                        showToast(responseError)
                    }
                }
            }, {
                Log.d(TAG, Log.getStackTraceString(it))
                showToast("Error" + it.message)
            })
    }

    /**
     * Toasts appear only in non-release builds; runOnUiThread lets callers use this from any
     * thread.
     */
    fun showToast(message: String) {
        if (BuildConfig.BUILD_TYPE != "release")
            runOnUiThread { Toast.makeText(this, message, Toast.LENGTH_SHORT).show() }
    }

    /**
     * Returns the same manager on every call after the first, creating it with
     * instantiateActivityManager when mManager is still null.
     */
    public fun getActivityManager(): ToolIDActivityManager {
        if (mManager == null) mManager = instantiateActivityManager()
        return mManager as ToolIDActivityManager
    }


}
