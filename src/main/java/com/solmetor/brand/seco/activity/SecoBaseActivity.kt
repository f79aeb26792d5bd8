/*
 * Shared base for this brand's screens, providing the bottom tab bar, the "More" bottom sheet,
 * permission dialogs, photo normalisation and a refresh of the user's current group. Session state
 * lives in the User, Features and Globals singletons: onCreate restores User and Features from
 * sharedPrefs and builds the reusable sheet, onResume prunes tabs by Features and re-checks the
 * tab from Globals' navigation entries, and the tab listener rewrites those entries before
 * relaunching screens on a fresh task. Every tab tap also starts updateGroupInfo, whose
 * asynchronous result updates User's group fields and the My products tab title on the main
 * thread. onCreate must run before moreOptions or any sheet listener, because the sheet is created
 * there.
 */
package com.solmetor.brand.seco.activity

import android.Manifest
import android.annotation.SuppressLint
import android.app.Dialog
import android.content.Context
import android.content.Intent
import android.content.pm.PackageManager
import android.graphics.Bitmap
import android.graphics.BitmapFactory
import android.graphics.Matrix
import android.graphics.PorterDuff
import android.net.Uri
import android.os.Build
import android.os.Bundle
import android.os.CountDownTimer
import android.support.constraint.ConstraintLayout
import android.support.design.internal.BottomNavigationItemView
import android.support.design.internal.BottomNavigationMenuView
import android.support.design.widget.BottomNavigationView
import android.support.media.ExifInterface
import android.support.v4.app.ActivityCompat
import android.support.v4.app.TaskStackBuilder
import android.support.v4.content.ContextCompat
import android.util.Log
import android.view.Gravity
import android.view.MenuItem
import android.view.View
import android.view.WindowManager
import android.widget.Button
import android.widget.TextView
import com.solmetor.BaseActivity
import com.solmetor.MainActivity
import com.solmetor.R
import com.solmetor.about.AboutActivity
import com.solmetor.account.MyProfileActivity
import com.solmetor.brand.ToolIDActivityManager
import com.solmetor.brand.seco.manager.SecoActivityManager
import com.solmetor.brand.seco.model.CreateCustomerResponse
import com.solmetor.compatibility.CompatibilityCheckActivity
import com.solmetor.configuration.Features
import com.solmetor.configuration.Features.Feature
import com.solmetor.configuration.Features.INSTANCE as Features
import com.solmetor.group.GroupsMainActivity
import com.solmetor.network.ApiHandler
import com.solmetor.network.UserData
import com.solmetor.product.DeletedProductsActivity
import com.solmetor.product.MyProductsActivity
import com.solmetor.scan.ScanActivity
import com.solmetor.support.ToolSupportActivity
import com.solmetor.util.ConstantsKt.JPEG
import com.solmetor.util.ConstantsKt.PERMISSION_ACCESS_FINE_LOCATION
import com.solmetor.util.CustomDialogs
import com.solmetor.util.Globals
import com.solmetor.util.Globals.INSTANCE as Globals
import com.solmetor.util.ImageCache.Companion as ImageCache
import com.solmetor.util.JWTDecodeResponse
import com.solmetor.util.JWTDecoder
import com.solmetor.util.MyLog.Companion as MyLog
import com.solmetor.util.User
import com.solmetor.util.User.INSTANCE as User
import com.solmetor.util.UserKt.setUserInfo
import com.solmetor.util.UserKt.userGroupClear
import io.reactivex.android.schedulers.AndroidSchedulers
import io.reactivex.schedulers.Schedulers
import java.io.File
import java.io.FileOutputStream

abstract class SecoBaseActivity : BaseActivity() {

    /**
     * Tag for the error log written when the group request in updateGroupInfo fails.
     */
    private val TAG = SecoBaseActivity::class.java.name
    /**
     * Created once in onCreate and reused by every moreOptions call; touching it before onCreate
     * throws UninitializedPropertyAccessException.
     */
    private lateinit var mBottomSheetDialog: Dialog

    /**
     * Each tap first starts an asynchronous group refresh, then resets the navigation entries in
     * Globals so the chosen tab sits above navigation_scan, and relaunches the target screen.
     */
    val mOnNavigationItemSelectedListener = BottomNavigationView.OnNavigationItemSelectedListener { item ->

        updateGroupInfo()
        when (item.itemId) {
            R.id.navigation_scan -> {
                // Already on MainActivity means the scan tab is showing, so the tap is accepted
                // without touching Globals or starting anything.
                if (this@SecoBaseActivity !is MainActivity) {
                    //Finishing all previous activities and starting a fresh MainActivity
                    Globals.removeAllNavigationItem()
                    Globals.lastSelectedTab = R.id.navigation_scan
                    switchMenuItem(item)
                    val intent = Intent(this@SecoBaseActivity, MainActivity::class.java)
                    // CLEAR_TASK with NEW_TASK drops every activity in the current task, so
                    // MainActivity becomes the only screen.
                    intent.flags = Intent.FLAG_ACTIVITY_CLEAR_TASK or Intent.FLAG_ACTIVITY_NEW_TASK
                    this@SecoBaseActivity.startActivity(intent)
                }
                return@OnNavigationItemSelectedListener true
            }
            // Entries end as scan then compatibility, matching the two-screen stack built below.
            R.id.navigation_compatibility -> {
                Globals.removeAllNavigationItem()
                Globals.addNavigationItem(R.id.navigation_scan)
                Globals.lastSelectedTab = R.id.navigation_compatibility
                switchMenuItem(item)
                val mainActivityIntent = Intent(this@SecoBaseActivity, MainActivity::class.java)
                mainActivityIntent.flags = Intent.FLAG_ACTIVITY_CLEAR_TASK or Intent.FLAG_ACTIVITY_NEW_TASK
                val compatibilityIntent = Intent(this@SecoBaseActivity, CompatibilityCheckActivity::class.java)
                // TaskStackBuilder starts both intents as one stack: the first, with CLEAR_TASK,
                // empties the task and becomes the root, and the compatibility screen goes on top,
                // so Back from it lands on MainActivity.
                TaskStackBuilder.create(this@SecoBaseActivity)
                        .addNextIntent(mainActivityIntent)
                        .addNextIntent(compatibilityIntent).startActivities()
                return@OnNavigationItemSelectedListener true
            }
            // Same pattern as the compatibility tab, guarded so the stack is only rebuilt when the
            // current screen is not MyProductsActivity.
            R.id.navigation_my_product -> {
                if (this@SecoBaseActivity !is MyProductsActivity) {
                    Globals.removeAllNavigationItem()
                    Globals.addNavigationItem(R.id.navigation_scan)
                    Globals.lastSelectedTab = R.id.navigation_my_product
                    switchMenuItem(item)
                    val mainActivityIntent = Intent(this@SecoBaseActivity, MainActivity::class.java)
                    mainActivityIntent.flags = Intent.FLAG_ACTIVITY_CLEAR_TASK or Intent.FLAG_ACTIVITY_NEW_TASK
                    val myProductActivityIntent = Intent(this@SecoBaseActivity, MyProductsActivity::class.java)
                    TaskStackBuilder.create(this@SecoBaseActivity)
                            .addNextIntent(mainActivityIntent)
                            .addNextIntent(myProductActivityIntent).startActivities()
                    return@OnNavigationItemSelectedListener true
                }
            }
            // When the current screen is already ToolSupportActivity, the tap is still accepted
            // but nothing changes.
            R.id.navigation_support -> {
                if (this@SecoBaseActivity !is ToolSupportActivity) {
                    Globals.removeAllNavigationItem()
                    Globals.addNavigationItem(R.id.navigation_scan)
                    Globals.lastSelectedTab = R.id.navigation_support
                    switchMenuItem(item)
                    val mainActivityIntent = Intent(this@SecoBaseActivity, MainActivity::class.java)
                    mainActivityIntent.flags = Intent.FLAG_ACTIVITY_CLEAR_TASK or Intent.FLAG_ACTIVITY_NEW_TASK
                    val supportActivityIntent = Intent(this@SecoBaseActivity, ToolSupportActivity::class.java)
                    TaskStackBuilder.create(this@SecoBaseActivity)
                            .addNextIntent(mainActivityIntent)
                            .addNextIntent(supportActivityIntent).startActivities()
                }
                return@OnNavigationItemSelectedListener true
            }
            // The More entry is added on top of the existing entries without clearing them; every
            // way of closing the sheet without leaving the screen removes the last entry again, so
            // the previously checked tab is restored.
            R.id.navigation_more -> {
                switchMenuItem(item)
                moreOptions()
                return@OnNavigationItemSelectedListener true
            }
        }
        // Ids not handled above return false, which tells BottomNavigationView not to mark the
        // item as selected.
        return@OnNavigationItemSelectedListener false
    }


    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)

        // Styled as a full-width sheet anchored to the bottom of the window, using the layout_more
        // content that moreOptions fills in.
        mBottomSheetDialog = Dialog(this, R.style.MaterialDialogSheet)
        mBottomSheetDialog.setContentView(R.layout.layout_more)
        mBottomSheetDialog.setCancelable(true)
        mBottomSheetDialog.window.setLayout(WindowManager.LayoutParams.MATCH_PARENT, WindowManager.LayoutParams.WRAP_CONTENT)
        mBottomSheetDialog.window.setGravity(Gravity.BOTTOM)
        mBottomSheetDialog.window.setWindowAnimations(R.style.MaterialDialogSheetAnimation)
        // Cancelable, so Back or a tap outside triggers this, which undoes the More entry and
        // re-checks the tab that was active before.
        mBottomSheetDialog.setOnCancelListener {
            mBottomSheetDialog.dismiss()
            Globals.removeLastNavigationItem()
            setNavigationButtonColor()
        }

        // User is only rebuilt from the stored token when it has no uuid; if decode returns null,
        // User stays as it was.
        if( User.userUuid.isEmpty()) {
            val jwtDecodeResponse: JWTDecodeResponse? = JWTDecoder().decode(sharedPrefs.getToken())
            if( jwtDecodeResponse != null) {
                setUserInfo(jwtDecodeResponse)
            }
        }

        // Features is loaded from stored permissions only while it is empty; a null stored value
        // leaves it empty, so every Features.support check then depends on that empty state.
        if (Features.isEmpty()) {
            val permissions = sharedPrefs.getUserPermissions()
            if( permissions != null) {
                Features.initialize(permissions)
            }
        }
    }

    /**
     * Runs on every return to the screen, so the tab bar is re-checked and pruned after any change
     * made elsewhere.
     */
    override fun onResume() {
        super.onResume()

        setNavigationButtonColor()
        // Menu.removeItem does nothing when the id is absent, so repeating this on each resume is
        // harmless.
        if (!Features.support(Feature.COMPATIBILITY_CHECK)) {
            findViewById<BottomNavigationView>(R.id.navigation)?.menu?.removeItem(R.id.navigation_compatibility)
        }
        // The support tab is removed only when both the create and view support features are off;
        // either one keeps it.
        if (!Features.support(Feature.CREATE_SUPPORT_REQUEST)
                && !Features.support(Feature.VIEW_SUPPORT_REQUEST)) {
            findViewById<BottomNavigationView>(R.id.navigation)?.menu?.removeItem(R.id.navigation_support)
        }
        // Applied after the removals so the shift-mode reset covers only the items that remain.
        findViewById<BottomNavigationView>(R.id.navigation)?.let {
            it.disableShiftMode()
        }
    }

    override fun instantiateActivityManager(): ToolIDActivityManager {
        return SecoActivityManager(this)
    }

    /**
     * Delegates to the Back handling, then returns whatever the framework's onNavigateUp reports.
     */
    override fun onSupportNavigateUp(): Boolean {
        onBackPressed()
        return super.onNavigateUp()
    }

    /**
     * Checks the tab whose id Globals reports as the last navigation entry, then titles the
     * products tab from group membership: "products" with a current group, "title_my_product"
     * without one.
     */
    fun setNavigationButtonColor() {
        if (findViewById<BottomNavigationView>(R.id.navigation) != null) {
            findViewById<BottomNavigationView>(R.id.navigation).menu.findItem(Globals.getNavigationLastItem()).isChecked = true
            if (User.userCurrentGroupUuid.isNotEmpty()) {
                findViewById<BottomNavigationView>(R.id.navigation).menu.findItem(R.id.navigation_my_product)?.title = getString(R.string.products)
            } else {
                findViewById<BottomNavigationView>(R.id.navigation).menu.findItem(R.id.navigation_my_product)?.title = getString(R.string.title_my_product)
            }
        }
    }

    /**
     * Records the tapped tab as the newest navigation entry; setNavigationButtonColor later reads
     * it back through getNavigationLastItem.
     */
    private fun switchMenuItem(item: MenuItem) {
        Globals.addNavigationItem(item.itemId)
    }

    private fun checkBluetoothAndStartActivity() {
        startActivity(Intent(this@SecoBaseActivity, ScanActivity::class.java))
    }

    /**
     * Below Android M, runtime permissions do not exist, so ScanActivity starts at once; from M
     * on, fine location must be granted first.
     */
    internal fun findDevices() {
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.M) {
            // The first-time flag is cleared before the dialog shows, so on later calls only the
            // grant check decides. In this branch ScanActivity is not started here; the request
            // result arrives with PERMISSION_ACCESS_FINE_LOCATION as its code.
            if (sharedPrefs.isUserLoggedInForFirstTime!!) {
                sharedPrefs.isUserLoggedInForFirstTime = false
                permissionRequestFirstTimeDialogBox(getString(R.string.bluetooth_permission_description),
                        Manifest.permission.ACCESS_FINE_LOCATION,
                        PERMISSION_ACCESS_FINE_LOCATION)
            } else if (!hasPermission(Manifest.permission.ACCESS_FINE_LOCATION)) {
                // Reached only when the user is past the first-time prompt and the permission is
                // still missing; an already granted permission falls through to starting the scan.
                permissionRequestDialogBox(getString(R.string.bluetooth_permission_description),
                        Manifest.permission.ACCESS_FINE_LOCATION,
                        PERMISSION_ACCESS_FINE_LOCATION)
            } else {
                checkBluetoothAndStartActivity()
            }
        } else {
            checkBluetoothAndStartActivity()
        }
    }

    private fun hasPermission(permission: String): Boolean {
        return ContextCompat.checkSelfPermission(this, permission) == PackageManager.PERMISSION_GRANTED
    }

    /**
     * Shows an explanation before the system prompt only when Android reports a rationale should
     * be shown, that is, after an earlier denial without "don't ask again"; otherwise the system
     * prompt is requested directly.
     */
    fun permissionRequestDialogBox(description: String, permission: String, requestCode: Int) {
        if (ActivityCompat.shouldShowRequestPermissionRationale(this,
                        Manifest.permission.ACCESS_FINE_LOCATION)) {

            val dialog = CustomDialogs().generalDialogOk(this)

            dialog.findViewById<TextView>(R.id.textViewDialogTitle).text = getString(R.string.permission_needed_title)
            dialog.findViewById<TextView>(R.id.textViewDialogDescription).text = description

            // The system request is made only from the OK button, so dismissing the dialog any
            // other way requests nothing.
            dialog.findViewById<Button>(R.id.btnDialogGeneralOK).setOnClickListener {
                dialog.dismiss()
                ActivityCompat.requestPermissions(this@SecoBaseActivity,
                        arrayOf(permission), requestCode)
            }
            dialog.show()
        } else {
            ActivityCompat.requestPermissions(this@SecoBaseActivity,
                    arrayOf(permission), requestCode)
        }
    }

    /**
     * Fills and wires the shared sheet each time the More tab is tapped, then shows it after a
     * short delay.
     */
    @SuppressLint("SetTextI18n")
    private fun moreOptions() {

        // The same sheet views are reused across calls, so every text and listener is set again
        // here. With empty first and last names the label is a single space.
        mBottomSheetDialog.findViewById<Button>(R.id.buttonUsername).text = User.userFirstName + " " + User.userLastName
        val groupName = User.userCurrentGroupName

        // Falls back to the generic "groups" label when the user has no current group name.
        mBottomSheetDialog.findViewById<Button>(R.id.buttonGroups).text = if (groupName.isNotEmpty()) groupName else getString(R.string.groups)

        // The close icon undoes the More entry like a cancel; the links below only dismiss the
        // sheet before starting their screen.
        mBottomSheetDialog.findViewById<Button>(R.id.buttonCloseIcon).setOnClickListener {
            mBottomSheetDialog.dismiss()
            Globals.removeLastNavigationItem()
            setNavigationButtonColor()
        }

        mBottomSheetDialog.findViewById<TextView>(R.id.textViewAbout).setOnClickListener {
            mBottomSheetDialog.dismiss()
            val intent = Intent(this@SecoBaseActivity, AboutActivity::class.java)
            startActivity(intent)
        }

        mBottomSheetDialog.findViewById<TextView>(R.id.textViewDeletedProducts).setOnClickListener {
            mBottomSheetDialog.dismiss()
            val intent = Intent(this@SecoBaseActivity, DeletedProductsActivity::class.java)
            startActivity(intent)
        }

        // Deleted products is hidden when the feature is not granted; the click listener set above
        // stays attached to the hidden view.
        if (!Features.support(Feature.LIST_PRODUCTS_EVENTS_DELETED)) {
            mBottomSheetDialog.findViewById<ConstraintLayout>(R.id.containerDeletedProducts).visibility = View.GONE
        }

        mBottomSheetDialog.findViewById<Button>(R.id.buttonLogOut).setOnClickListener {
            mBottomSheetDialog.dismiss()
            logoutDialogBox()
        }

        mBottomSheetDialog.findViewById<Button>(R.id.buttonUsername).setOnClickListener {
            mBottomSheetDialog.dismiss()
            val intent = Intent(this@SecoBaseActivity, MyProfileActivity::class.java)
            startActivity(intent)
        }

        // Made visible on every call, so the groups button shows unless its enclosing container is
        // hidden below.
        mBottomSheetDialog.findViewById<Button>(R.id.buttonGroups).visibility = View.VISIBLE

        // The group section is hidden only when the user has no current group and also may not
        // create one; either condition alone keeps it.
        if (User.userCurrentGroupUuid.isEmpty() && !Features.support(Feature.CREATE_GROUP)) {
            mBottomSheetDialog.findViewById<ConstraintLayout>(R.id.containerGroup).visibility = View.GONE
        }

        mBottomSheetDialog.findViewById<Button>(R.id.buttonGroups).setOnClickListener {
            mBottomSheetDialog.dismiss()
            val intent = Intent(this@SecoBaseActivity, GroupsMainActivity::class.java)
            startActivity(intent)
        }

        // Highlights the sheet entry for the screen currently open, using the brand colour. From M
        // on, Context.getColor is used; earlier versions use Resources.getColor.
        if (this is AboutActivity) {
            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.M) {
                mBottomSheetDialog.findViewById<TextView>(R.id.textViewAbout).setTextColor(this.getColor(R.color.complimentary_brandable))
            } else {
                mBottomSheetDialog.findViewById<TextView>(R.id.textViewAbout).setTextColor(this.resources.getColor(R.color.complimentary_brandable))
            }
            mBottomSheetDialog.findViewById<TextView>(R.id.textViewAbout).setCompoundDrawablesWithIntrinsicBounds(R.drawable.ic_myreader_grey, 0, 0, 0)
            // The icon is swapped first and then tinted with SRC_IN, which keeps the drawable's
            // shape but paints it fully in the brand colour.
            mBottomSheetDialog.findViewById<TextView>(R.id.textViewAbout).compoundDrawables[0].colorFilter = android.graphics.PorterDuffColorFilter(ContextCompat.getColor(mBottomSheetDialog.findViewById<TextView>(R.id.textViewAbout).context, R.color.complimentary_brandable), PorterDuff.Mode.SRC_IN)
        }
        if (this is MyProfileActivity) {
            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.M) {
                mBottomSheetDialog.findViewById<Button>(R.id.buttonUsername).setTextColor(this.getColor(R.color.complimentary_brandable))
            } else {
                mBottomSheetDialog.findViewById<Button>(R.id.buttonUsername).setTextColor(this.resources.getColor(R.color.complimentary_brandable))
            }
        }
        if (this is DeletedProductsActivity) {
            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.M) {
                mBottomSheetDialog.findViewById<TextView>(R.id.textViewDeletedProducts).setTextColor(this.getColor(R.color.complimentary_brandable))
            } else {
                mBottomSheetDialog.findViewById<TextView>(R.id.textViewDeletedProducts).setTextColor(this.resources.getColor(R.color.complimentary_brandable))
            }
        }
        if (this is GroupsMainActivity) {
            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.M) {
                mBottomSheetDialog.findViewById<Button>(R.id.buttonGroups).setTextColor(this.getColor(R.color.complimentary_brandable))
            } else {
                mBottomSheetDialog.findViewById<Button>(R.id.buttonGroups).setTextColor(this.resources.getColor(R.color.complimentary_brandable))
            }
        }
        // Delays showing the sheet by 300 ms; with the tick interval equal to the total time,
        // onTick has no work and only onFinish shows the dialog.
        val countdown = object : CountDownTimer(300, 300) {
            override fun onTick(millisUntilFinished: Long) {}
            override fun onFinish() {
                mBottomSheetDialog.show()
            }
        }
        countdown.start()
    }

    /**
     * Two-button confirmation reached from the sheet's log-out button; the sheet is already
     * dismissed at this point.
     */
    private fun logoutDialogBox() {
        var dialog = CustomDialogs().generalDialogTwoButton(this)

        dialog.findViewById<TextView>(R.id.textViewDialogGeneralTwoButtonTitle).text = getString(R.string.logout_title)
        dialog.findViewById<TextView>(R.id.textViewDialogGeneralTwoButtonDescription).visibility = View.GONE
        dialog.findViewById<Button>(R.id.btnDialogGeneralRight1).text = getString(R.string.log_out)
        dialog.findViewById<Button>(R.id.btnDialogGeneralLeft2).text = getString(R.string.cancel)

        // Confirming hands over to the inherited logout.
        dialog.findViewById<Button>(R.id.btnDialogGeneralRight1).setOnClickListener {
            dialog.dismiss()
            logout()
        }

        // Cancelling undoes the More entry added when the sheet opened, so the tab that was active
        // before is checked again.
        dialog.findViewById<Button>(R.id.btnDialogGeneralLeft2).setOnClickListener {
            dialog.dismiss()
            Globals.removeLastNavigationItem()
            setNavigationButtonColor()
        }

        dialog.show()
    }

    /**
     * Offers a shortcut to this app's system settings page, for the case where a permission can
     * only be granted there.
     */
    fun permissionNeededSettingDialogBox(description: String) {

        val dialog = CustomDialogs().generalDialogTwoButton(this)

        dialog.findViewById<TextView>(R.id.textViewDialogGeneralTwoButtonTitle).text = getString(R.string.permission_needed_title)
        dialog.findViewById<TextView>(R.id.textViewDialogGeneralTwoButtonDescription).text = description

        dialog.findViewById<Button>(R.id.btnDialogGeneralRight1).text = getString(R.string.settings)
        dialog.findViewById<Button>(R.id.btnDialogGeneralLeft2).text = getString(R.string.cancel)

        dialog.findViewById<Button>(R.id.btnDialogGeneralRight1).setOnClickListener {
            dialog.dismiss()
            // ACTION_APPLICATION_DETAILS_SETTINGS with a "package" URI built from this app's
            // package name opens that app's own details page.
            val intent = Intent()
            intent.action = android.provider.Settings.ACTION_APPLICATION_DETAILS_SETTINGS
            val uri = Uri.fromParts("package", this.packageName, null)
            intent.data = uri
            this.startActivity(intent)

        }
        dialog.findViewById<Button>(R.id.btnDialogGeneralLeft2).setOnClickListener {
            dialog.dismiss()
        }
        dialog.show()
    }

    /**
     * Same OK-then-request flow as permissionRequestDialogBox, but always explains first without
     * asking Android whether a rationale is due; findDevices uses it for the first prompt after
     * login.
     */
    private fun permissionRequestFirstTimeDialogBox(message: String, permission: String, requestCode: Int) {
        val dialog = CustomDialogs().generalDialogOk(this)
        dialog.findViewById<TextView>(R.id.textViewDialogTitle).text = getString(R.string.permission_needed_title)
        dialog.findViewById<TextView>(R.id.textViewDialogDescription).text = message
        dialog.findViewById<Button>(R.id.btnDialogGeneralOK).setOnClickListener {
            dialog.dismiss()
            ActivityCompat.requestPermissions(this@SecoBaseActivity,
                    arrayOf(permission), requestCode)
        }
        dialog.show()
    }

    /**
     * Clears the stored permissions and calls Features.restart, so a later onCreate that finds
     * Features empty has no stored permissions to load from.
     */
    protected fun resetUserPermission() {
        sharedPrefs.userPermissions = null
        Features.restart()
    }

    /**
     * Asks for coarse location and external storage together in one request with code 0; returns
     * true only when both are already granted and nothing is requested.
     */
    private fun requestPermission(): Boolean {
        // Fixed to ten slots, filled from index 0 upward as missing permissions are found.
        val permissionsToRequest = Array(10, init = { "" })

        // Starts at -1 so the pre-increment writes the first missing permission to index 0; it
        // stays -1 only when nothing is missing.
        var permissionarrayPosition = -1

        if (ContextCompat.checkSelfPermission(this, Manifest.permission.ACCESS_COARSE_LOCATION) != PackageManager.PERMISSION_GRANTED) {
            permissionsToRequest[++permissionarrayPosition] = Manifest.permission.ACCESS_COARSE_LOCATION
        }
        if (ContextCompat.checkSelfPermission(this, Manifest.permission.WRITE_EXTERNAL_STORAGE) != PackageManager.PERMISSION_GRANTED) {
            permissionsToRequest[++permissionarrayPosition] = Manifest.permission.WRITE_EXTERNAL_STORAGE
        }

        if (permissionarrayPosition != -1) {
            ActivityCompat.requestPermissions(this, permissionsToRequest, 0)
            return false
        } else {
            return true
        }
    }

    /**
     * Returns a path to an image that is JPEG and upright. The result is the input path unless a
     * conversion or rotation writes the cache file, and it falls back to the previous value
     * whenever a write throws.
     */
    fun checkAndUpdateSelectedImage(mContext: Context, mSelectedImage: Uri, mImagePath: String): String {
        var imagePath: String = ""
        // The MIME type may be null; the check below treats null like any non-JPEG type, so such
        // images are re-encoded.
        val contentType = mContext.contentResolver.getType(mSelectedImage)

        // Degrees read from the file's EXIF tag: 0, 90, 180 or 270.
        val orientation = getCameraPhotoOrientation(mContext, mSelectedImage, mImagePath)

        // One cache file serves both steps below, so when both run, the rotation output overwrites
        // the conversion output.
        val imageFilePath = ImageCache.createCacheMediaFile(mContext)

        imagePath = mImagePath
        // Case-insensitive match against the JPEG constant; only a type containing it skips
        // re-encoding.
        if (contentType?.contains(JPEG,true) != true) {

            val image = BitmapFactory.decodeFile(mImagePath)

            try {
                // Re-encodes at quality 100, and use closes the stream even when compress throws.
                FileOutputStream(imageFilePath).use { fos ->
                    image.compress(Bitmap.CompressFormat.JPEG, 100, fos)
                }
                // Switches the result to the cache file only after the write succeeded; a null
                // cache file keeps the current path.
                imagePath = imageFilePath?.absolutePath ?: imagePath

            } catch (e: Exception) {
                Log.e("ImageConverter", e.message)
            }
        }

        // Example: a PNG with EXIF rotation 90 is first written as JPEG, then decoded again from
        // the original path, rotated and written over the same cache file, so the returned file
        // holds the rotated JPEG.
        if (orientation != 0) {
            val image = BitmapFactory.decodeFile(mImagePath)
            val rotatedMap = rotateOrientation(image, orientation)
            try {
                FileOutputStream(imageFilePath).use { fos ->
                    rotatedMap.compress(Bitmap.CompressFormat.JPEG, 100, fos);
                }
                // After a successful rotation the result is the cache file, whether or not the
                // conversion step ran.
                imagePath = imageFilePath?.absolutePath ?: imagePath

            } catch (e: Exception) {
                Log.e("ImageConverter", e.message)
            }
        }
        return imagePath
    }

    // Screens call disableShiftMode(view); the JVM name keeps it apart from the extension below, which Java calls as disableShiftMode$app_release.
    @JvmName("disableShiftModeOf")
    internal fun disableShiftMode(view: BottomNavigationView) = view.disableShiftMode()

    /**
     * Switches off the label-shifting animation that the support library applies to bars with more
     * than three items, reaching into the library's private field because it offers no public
     * setter.
     */
    @SuppressLint("RestrictedApi")
    internal fun BottomNavigationView.disableShiftMode() {
        // The bar's first child is expected to be the menu view holding one item view per tab.
        val menuView = getChildAt(0) as BottomNavigationMenuView
        try {
            // Reflection fails with NoSuchFieldException if the library renames the field; that is
            // logged and the bar keeps shifting.
            val shiftingMode = menuView.javaClass.getDeclaredField("mShiftingMode")
            shiftingMode.isAccessible = true
            shiftingMode.setBoolean(menuView, false)
            shiftingMode.isAccessible = false
            // Each item must also be told to stop shifting, since the menu view's flag alone does
            // not reset views that already exist.
            for (i in 0 until menuView.childCount) {
                val item = menuView.getChildAt(i) as BottomNavigationItemView
                // Re-applying the current checked state makes each item redraw with the
                // non-shifting layout.
                item.setShiftingMode(false)
                // set once again checked value, so view will be updated
                item.setChecked(item.getItemData().isChecked)
            }
        } catch (e: NoSuchFieldException) {
            MyLog.e("Tag", "Unable to get shift mode field", e)
        } catch (e: IllegalStateException) {
            MyLog.e("Tag", "Unable to change value of shift mode", e)
        }
    }

    /**
     * Returns the clockwise rotation in degrees from the file's EXIF data; any failure, including
     * an unreadable file, yields 0.
     */
    private fun getCameraPhotoOrientation(context: Context, imageUri: Uri, imagePath: String): Int {
        var rotate = 0
        try {
            // Notifies content observers of the URI before the file at imagePath is read.
            context.contentResolver.notifyChange(imageUri, null)
            val imageFile = File(imagePath)
            val exif = ExifInterface(imageFile.absolutePath)
            // Reads the standard EXIF "Orientation" tag and falls back to normal when it is
            // missing.
            val orientation = exif.getAttributeInt("Orientation", ExifInterface.ORIENTATION_NORMAL)
            // Only the three pure rotations map to degrees; mirrored, transposed or undefined
            // values leave 0, so those images are not rotated.
            when (orientation) {
                ExifInterface.ORIENTATION_ROTATE_270 -> rotate = 270
                ExifInterface.ORIENTATION_ROTATE_180 -> rotate = 180
                ExifInterface.ORIENTATION_ROTATE_90 -> rotate = 90
                ExifInterface.ORIENTATION_NORMAL -> rotate = 0
            }
        } catch (e: Exception) {
            e.printStackTrace()
        }

        return rotate
    }

    /**
     * Returns a new bitmap and leaves the source unchanged. createBitmap sizes the result to the
     * rotated bounds, so a 400x300 source rotated by 90 becomes 300x400, and filtering smooths the
     * resampling.
     */
    private fun rotateOrientation(source: Bitmap, angle: Int): Bitmap {
        val matrix = Matrix()
        matrix.setRotate(angle.toFloat(), source.getWidth().toFloat(), source.getHeight().toFloat())
        return Bitmap.createBitmap(source, 0, 0, source.getWidth(), source.getHeight(),
                matrix, true)
    }

    /**
     * Same title rule as setNavigationButtonColor, without re-checking a tab; it runs after a
     * group refresh.
     */
    private fun setMyProductName() {
        if (findViewById<BottomNavigationView>(R.id.navigation) != null) {
            if (User.userCurrentGroupUuid.isEmpty()) {
                findViewById<BottomNavigationView>(R.id.navigation).menu.findItem(R.id.navigation_my_product)?.title = getString(R.string.title_my_product)
            } else {
                findViewById<BottomNavigationView>(R.id.navigation).menu.findItem(R.id.navigation_my_product)?.title = getString(R.string.products)
            }
        }
    }

    /**
     * Asynchronous: the request runs on the IO scheduler and the callbacks run on the main thread,
     * so User fields and the tab title change some time after the tap that started it.
     */
    fun updateGroupInfo() {
        ApiHandler.service
                .getUserGroupList(sharedPrefs.getToken(), User.userUuid)
                .subscribeOn(Schedulers.io())
                .observeOn(AndroidSchedulers.mainThread())
                .subscribe({ response ->
                    val resObject = response.body()
                    // The response body is read before this check; a successful response with a
                    // null body changes nothing, not even the title.
                    if (response.isSuccessful) {
                        if (resObject != null) {
                            // A count above zero means the user has a group, and only the first
                            // result is taken as the current one.
                            if (resObject.count > 0) {
                                val userGroup: CreateCustomerResponse = resObject.results[0]!!
                                User.userCurrentGroupName = userGroup.name
                                User.userCurrentGroupUuid = userGroup.uuid
                                // Stays "default" unless the user appears among the members. For a
                                // match, the first role name is taken; if the user appears more
                                // than once, the last match wins.
                                var role: String = "default"
                                if (userGroup.members != null) {
                                    for (member: UserData in userGroup.members!!) {
                                        if (member.uuid == User.userUuid) {
                                            role = member.roles[0].name
                                        }
                                    }
                                }
                                // Admin only when the chosen role name is exactly "admin"
                                // (case-sensitive); "default" and any other name give false.
                                User.adminOfCurrentGroup = role == "admin"
                            } else {
                                // With no groups, userGroupClear resets the group state, so the
                                // products tab falls back to the personal title.
                                userGroupClear()
                            }
                            // Renames the products tab to match the group state just stored.
                            setMyProductName()
                        }
                    } else {
                        // Shows the raw error body in lower case; when there is no error body, the
                        // safe call gives null and toString turns it into the text "null".
                        showToast(response.errorBody()?.string().toString().toLowerCase())
                    }
                }, { e ->
                    Log.d(this.TAG, Log.getStackTraceString(e))
                    // Network or parsing failures land here: they are logged with the full stack
                    // trace, and only the message is shown to the user.
                    showToast("Error" + e.message)
                })
    }

}
