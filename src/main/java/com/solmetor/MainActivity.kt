/*
 * Main screen activity. It sets up the bottom navigation and a custom action bar, then switches
 * between a connected and a not-connected set of views based on Globals.isConnected(). Connection
 * changes arrive as local broadcasts, registered in onStart and removed in onStop, and each
 * broadcast reruns updateConnectionUI. Every onStart also loads the user's name into User and asks
 * the server whether this app version must or should be updated; both calls run on an IO thread
 * and are handled on the main thread. The connect button and a granted location permission lead to
 * the same step: a dialog if Bluetooth is off, otherwise findDevices().
 */
package com.solmetor

import android.Manifest
import android.bluetooth.BluetoothAdapter
import android.content.BroadcastReceiver
import android.content.Context
import android.content.Intent
import android.content.IntentFilter
import android.content.pm.PackageManager
import android.net.Uri
import android.os.Build
import android.os.Bundle
import android.support.constraint.ConstraintLayout
import android.support.design.widget.BottomNavigationView
import android.support.v4.app.ActivityCompat
import android.support.v4.content.ContextCompat
import android.support.v4.content.LocalBroadcastManager
import android.support.v7.app.ActionBar
import android.util.Log
import android.view.View
import android.widget.Button
import com.solmetor.brand.ToolIDActivityManager
import com.solmetor.brand.seco.model.UserProfileResponse
import com.solmetor.network.ApiHandler
import com.solmetor.network.CheckVersionRequest
import com.solmetor.network.CheckVersionResponse
import com.solmetor.util.ConstantsKt.GENERAL_INFORMATION_BROADCAST_RECEIVER
import com.solmetor.util.ConstantsKt.PERMISSION_ACCESS_FINE_LOCATION
import com.solmetor.util.CustomDialogs
import com.solmetor.util.Globals
import com.solmetor.util.Globals.INSTANCE as Globals
import com.solmetor.util.MyLog.Companion as MyLog
import com.solmetor.util.User
import com.solmetor.util.User.INSTANCE as User
import io.reactivex.android.schedulers.AndroidSchedulers
import io.reactivex.schedulers.Schedulers
import kotlinx.android.synthetic.main.activity_main_menu.*
import retrofit2.Response

class MainActivity : BleActivity() {

    /**
     * Fully qualified class name, used as the log tag for every MyLog call in this class.
     */
    private val TAG = MainActivity::class.java.name

    override fun instantiateActivityManager(): ToolIDActivityManager {
        TODO("not implemented")
    }

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)

        setContentView(R.layout.activity_main_menu)

        disableShiftMode(findViewById(R.id.navigation))

        findViewById<BottomNavigationView>(R.id.navigation).setOnNavigationItemSelectedListener(mOnNavigationItemSelectedListener)


        //custom action bar
        supportActionBar?.displayOptions = ActionBar.DISPLAY_SHOW_CUSTOM
        // Because displayOptions was set to DISPLAY_SHOW_CUSTOM alone, the title and home flags
        // are cleared and only this custom logo view is drawn.
        supportActionBar?.setCustomView(R.layout.logo)    // draw the customized logo

        //custom action bar color
        if(Build.VERSION.SDK_INT >= Build.VERSION_CODES.M) {
            // From API 23 the Context overload is used; older versions go through
            // Resources.getDrawable, which newer APIs deprecate.
            supportActionBar?.setBackgroundDrawable(getDrawable(R.color.primary_brandable));
        } else {
            supportActionBar?.setBackgroundDrawable(resources.getDrawable(R.color.primary_brandable));
        }

        supportActionBar?.setDisplayHomeAsUpEnabled(false)
        supportActionBar?.setDisplayShowHomeEnabled(false)
        // Zero elevation removes the action bar's shadow so it joins the content below.
        supportActionBar?.elevation = 0f
        // hide an arrow icon in the action bar while in main window.

        findViewById<Button>(R.id.btnConnect).setOnClickListener(object : View.OnClickListener {
            override fun onClick(v: View) {
                // The adapter is looked up on every click, so the enabled check reflects the state
                // at the moment of the tap.
                val blueToothAdapter = BluetoothAdapter.getDefaultAdapter()
                if (!blueToothAdapter.isEnabled) {
                    btIsOffDialog(blueToothAdapter)

                } else
                    findDevices()
            }
        })
        val viewContainerLogo = findViewById<ConstraintLayout>(R.id.viewContainerLogo)
        setupNotification(viewContainerLogo)
        getGroupRolesUuid()
    }

    override fun onStop() {
        super.onStop()
        // Matches the registration in onStart. Without it the receiver would outlive the visible
        // screen and keep touching views.
        LocalBroadcastManager.getInstance(applicationContext).unregisterReceiver(connectionChanged)
    }

    override fun onStart() {
        super.onStart()
        // Registered in onStart and unregistered in onStop, so the screen follows connection
        // changes while it is visible, paused or not.
        LocalBroadcastManager.getInstance(applicationContext).registerReceiver(connectionChanged, IntentFilter(
                GENERAL_INFORMATION_BROADCAST_RECEIVER))
        // Broadcasts sent while the screen was stopped were not received, so the views are brought
        // in line with the current connection state right away.
        updateConnectionUI()
        getUserProfile()
        // Runs on every onStart, so the version check repeats each time the user returns to this
        // screen.
        checkForUpdate()
    }

    /**
     * The flow is: if update_required is set, the user is logged out. Otherwise the dialog appears
     * only when update_recommended is set and android_recommended differs, ignoring case, from the
     * version the user already postponed. For example, if the stored value is "2.2.0", a
     * recommendation of "2.2.0" shows nothing and "2.3.0" shows the dialog. An HTTP error shows
     * the lowercased error body as a toast. A transport failure is logged and shown as a toast.
     */
    private fun checkForUpdate() {
        // The reported version is this literal and does not come from the package info.
        val version = "2.1.5"
        ApiHandler.service.checkVersion(CheckVersionRequest(version))
                .subscribeOn(Schedulers.io())
                .observeOn(AndroidSchedulers.mainThread())
                .subscribe(
                        { response: Response<CheckVersionResponse?> ->
                            val checkVersionResponse = response.body()
                            if (response.isSuccessful) {
                                if (checkVersionResponse != null) {
                                    if (checkVersionResponse.update_required) {
                                        logout()
                                    } else if (
                                            !sharedPrefs.recommendedUpdateVersion.equals(checkVersionResponse.android_recommended, ignoreCase = true)
                                            && checkVersionResponse.update_recommended
                                    ) showUpdateDialog(checkVersionResponse.android_recommended)
                                }
                            } else {
                                // If there is no error body, the ?. chain yields null and
                                // toString() turns it into the text "null".
                                showToast(response.errorBody()?.string()?.toLowerCase().toString())
                            }
                        },
                        { throwable: Throwable ->
                            MyLog.d(TAG, Log.getStackTraceString(throwable))
                            showToast("Error" + throwable.message)
                        }
                )
    }

    /**
     * Sends the stored auth token with a "Token " prefix. On a successful response with a body,
     * only the first and last names are copied into the User singleton. HTTP errors show the raw
     * error body as a toast, while transport failures are only logged and the user sees nothing.
     */
    private fun getUserProfile() {
        ApiHandler.getUserService().getUserProfile("Token " + sharedPrefs.authToken).
        subscribeOn(Schedulers.io())
                .observeOn(AndroidSchedulers.mainThread())
                .subscribe(
                        { response: Response<UserProfileResponse?> ->
                            val userProfileResponse = response.body()
                            if (response.isSuccessful) {
                                if (userProfileResponse != null) {
                                    User.userFirstName = userProfileResponse.firstName
                                    User.userLastName = userProfileResponse.lastName
                                }
                            } else {
                                showToast(response.errorBody()?.string().toString())
                            }
                        },
                        { throwable: Throwable ->
                            MyLog.d(TAG, Log.getStackTraceString(throwable))
                        }
                )
    }

    /**
     * Builds the recommended-update dialog. One button opens the app's store listing and the other
     * postpones the update. Postponing stores the version, and checkForUpdate compares against it
     * so the same recommendation is not shown again.
     */
    private fun showUpdateDialog(recommendedVersion: String) {
        val updateAppDialogBox = CustomDialogs().updateAppDialog(this)
        (updateAppDialogBox.findViewById<Button>(R.id.buttonNUOPlayStore)).setOnClickListener(object : View.OnClickListener {
            override fun onClick(v: View?) {
                updateAppDialogBox.dismiss()
                val appPackageName = packageName // getPackageName() from Context or Activity object
                try {
                    // The store app's URI scheme is tried first. If no activity can handle it,
                    // ActivityNotFoundException is thrown and the same listing is opened in a
                    // browser instead.
                    startActivity(Intent(Intent.ACTION_VIEW, Uri.parse("market://details?id=$appPackageName")))
                } catch (anfe: android.content.ActivityNotFoundException) {
                    startActivity(Intent(Intent.ACTION_VIEW, Uri.parse("https://play.google.com/store/apps/details?id=$appPackageName")))
                }
            }
        })

        (updateAppDialogBox.findViewById<Button>(R.id.buttonUpdateLater)).setOnClickListener(object : View.OnClickListener {
            override fun onClick(v: View?) {
                updateAppDialogBox.dismiss()
                // Remembers exactly the string the server recommended, so the dialog returns only
                // when the server recommends a different version.
                sharedPrefs.recommendedUpdateVersion=recommendedVersion
            }
        })
        updateAppDialogBox.show()
    }

    /**
     * Handles the answer to the fine-location request that comes before a Bluetooth scan. On a
     * grant it continues along the same path as the connect button. On a denial it may point the
     * user to the settings screen.
     */
    override fun onRequestPermissionsResult(
            requestCode: Int,
            permissions: Array<String>,
            grantResults: IntArray
    ) {
        when (requestCode) {
            // The request code location permission was asked for with; other codes are ignored.
            PERMISSION_ACCESS_FINE_LOCATION -> {
                // If request is cancelled, the result arrays are empty.
                if (grantResults.isNotEmpty()
                        && grantResults[0] == PackageManager.PERMISSION_GRANTED
                ) {
                    // This re-check only writes a log line; scanning continues whether or not it
                    // passes.
                    if (ContextCompat.checkSelfPermission(
                                    this,
                                    Manifest.permission.ACCESS_FINE_LOCATION
                            ) == PackageManager.PERMISSION_GRANTED
                    ) {
                        MyLog.d(TAG, "Location permission accept.")
                    }
                    val blueToothAdapter = BluetoothAdapter.getDefaultAdapter()
                    if (!blueToothAdapter.isEnabled) {
                        btIsOffDialog(blueToothAdapter)

                    } else
                        findDevices()
                } else {
                    MyLog.d(TAG, "Permission Failed.")
                    // After a denial, a false rationale result is taken here as the user having
                    // chosen not to be asked again. Only in that case is the settings dialog
                    // considered.
                    if (!ActivityCompat.shouldShowRequestPermissionRationale(
                                    this,
                                    Manifest.permission.ACCESS_FINE_LOCATION
                            )
                    ) {
                        // The stored flag suppresses the dialog once and is then reset. With the
                        // flag true, the first such denial only clears it; the next one shows the
                        // dialog.
                        if (!sharedPrefs.isUserClickedNerverShowAgainPermissionForFirstTime) {
                            val msg = getString(R.string.bluetooth_permission_setting_description)
                            permissionNeededSettingDialogBox(msg)
                        } else {
                            sharedPrefs.setUserClickedNerverShowAgainPermissionForFirstTime(false)
                        }
                    }
                }
            }
        }
    }

    /**
     * Shows one of two mutually exclusive groups of views. The connected group has the header,
     * greeting and scan hint. The not-connected group has the welcome texts, the turn-on hint and
     * the connect button.
     */
    private fun updateConnectionUI() {
        if (Globals.isConnected()) {
            headerInclude.visibility = View.VISIBLE
            textViewGreeting.visibility = View.VISIBLE
            textViewIAmIdem.visibility = View.VISIBLE
            textViewScanAProduct.visibility = View.VISIBLE
            imageView2.visibility = View.VISIBLE

            textViewWelcome.visibility = View.GONE
            textViewLetsStart.visibility = View.GONE
            textViewTurnOnReader.visibility = View.GONE
            imageViewHandTurnOn.visibility = View.GONE

            btnConnect.visibility = View.GONE
            // The battery value is requested only while Globals.batteryStatus is still empty, not
            // on every refresh.
            if(Globals.batteryStatus=="") getBatteryValue()
        } else {
            headerInclude.visibility = View.GONE
            textViewGreeting.visibility = View.GONE
            textViewIAmIdem.visibility = View.GONE
            textViewScanAProduct.visibility = View.GONE
            imageView2.visibility = View.GONE

            textViewWelcome.visibility = View.VISIBLE
            textViewLetsStart.visibility = View.VISIBLE
            textViewTurnOnReader.visibility = View.VISIBLE
            imageViewHandTurnOn.visibility = View.VISIBLE

            btnConnect.visibility = View.VISIBLE
        }
    }

    /**
     * The intent's contents are ignored: any broadcast on that action simply triggers a full
     * refresh of the connection views.
     */
    private val connectionChanged = object : BroadcastReceiver() {
        override fun onReceive(context: Context, intent: Intent) {
            updateConnectionUI()
        }
    }
}
