/*
 * Collects the details for a new customer group from a form, checks them, and asks the server to
 * create the group. Empty fields are flagged as focus leaves them. When the group name field loses
 * focus, the server is asked whether that name already exists for the entered company. The save
 * button checks connectivity, then runs createNewGroup: it validates the form, copies the trimmed
 * text into the private fields and sends them in a create request. On success it records the new
 * group in User, shows a tick, and after a second replaces this screen with the invite-members
 * screen.
 */
package com.solmetor.group

import android.app.Dialog
import android.content.BroadcastReceiver
import android.content.Context
import android.content.Intent
import android.graphics.drawable.Drawable
import android.os.Bundle
import android.os.CountDownTimer
import android.view.View
import android.view.inputmethod.InputMethodManager
import android.widget.AdapterView
import android.widget.ArrayAdapter
import android.widget.Button
import android.widget.EditText
import android.widget.ImageButton
import android.widget.ListPopupWindow
import android.widget.ScrollView
import android.widget.Spinner
import android.widget.TextView
import com.solmetor.BaseActivity
import com.solmetor.BleActivity
import com.solmetor.R
import com.solmetor.network.ApiHandler
import com.solmetor.network.CreateCustomerGroup
import com.solmetor.network.GroupExistance
import com.solmetor.network.NetworkConnectionStatusKt.TYPE_NOT_CONNECTED
import com.solmetor.util.ConstantsKt.ERROR_MSG_CUSTOMER_GROUP_NAME_EXIST
import com.solmetor.util.ConstantsKt.ERROR_MSG_USER_ALREADY_MEMBER_OF_A_GROUP
import com.solmetor.util.CustomDialogs
import com.solmetor.util.CustomProgressBar
import com.solmetor.util.LocaleUtil
import com.solmetor.util.MyLog.Companion as MyLog
import com.solmetor.util.User
import com.solmetor.util.User.INSTANCE as User
import io.reactivex.android.schedulers.AndroidSchedulers
import io.reactivex.schedulers.Schedulers
import kotlinx.android.synthetic.main.activity_create_group.*
import java.lang.reflect.Field

/**
 * The activity is its own focus listener and spinner-selection listener, so one onFocusChange
 * serves every text field and one onItemSelected serves the country spinner.
 */
class CreateGroupActivity : BleActivity(), View.OnFocusChangeListener, AdapterView.OnItemSelectedListener {

    /**
     * Created in onCreate and shared by showProgress and showTick, so neither may run before
     * onCreate.
     */
    lateinit private var customProgress: CustomProgressBar
    /**
     * One dialog instance is reused; its title, description and OK handler are set again each time
     * the already-member error is shown.
     */
    lateinit var generalDialogBox: Dialog

    lateinit var spinner: Spinner
    /**
     * Bounds are set in onCreate because setError with a drawable needs bounds to draw the icon.
     */
    lateinit var customErrorDrawable: Drawable


    /**
     * These fields are filled only by createNewGroup from the trimmed form text, just before the
     * request is built.
     */
    private var name = ""
    private var description = ""
    /**
     * Nothing here changes active or private_, so every request sends true and false.
     */
    private var active = true
    private var private_ = false
    private var company = ""
    private var postCode = ""
    private var city = ""
    private var country = ""
    private var customerAddresses1 = ""
    /**
     * Set only when the second address field has text, and then added as a second entry in the
     * address list.
     */
    private var customerAddresses2: String? = null

    val TAG: String = CreateGroupActivity::class.java.name

    /**
     * Gives the base class this screen's receiver through the overridden property.
     */
    override val tagIdReceived: BroadcastReceiver get() {
        return tagIdReceiver
    }

    /**
     * Any broadcast delivered to this receiver shows the scanned-tag notification; the intent
     * contents are not read.
     */
    private val tagIdReceiver = object : BroadcastReceiver() {
        override fun onReceive(context: Context, intent: Intent) {
            showNotification()
        }
    }

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        setContentView(R.layout.activity_create_group)
        // The safe call leaves the toolbar unchanged if the layout has no back button with this
        // id.
        findViewById<ImageButton>(R.id.toolbarBackButton)?.setImageResource(R.drawable.ic_close_white)
        toolbarSaveButton.visibility = View.VISIBLE
        editTextCGGroupName.onFocusChangeListener = this
        editTextCGDescription.onFocusChangeListener = this
        editTextCGCompanyName.onFocusChangeListener = this
        editTextCGAddress1.onFocusChangeListener = this
        editTextCGAddress2.onFocusChangeListener = this
        editTextCGPostcode.onFocusChangeListener = this
        editTextCGCity.onFocusChangeListener = this
        // The spinner must be set up here, because createNewGroup reads spinner.selectedItem.
        setCountryList()

        customProgress = CustomProgressBar(this)
        generalDialogBox = CustomDialogs().generalDialogOk(this)

        customErrorDrawable = getDrawable(R.drawable.error_icon)
        customErrorDrawable.setBounds(
            0,
            0,
            customErrorDrawable.intrinsicWidth,
            customErrorDrawable.intrinsicHeight
        )
        // Connectivity is checked on each tap, so no request is sent while there is no connection.
        toolbarSaveButton.setOnClickListener {
            // 0 means no connection
            when (connectionStatus.getConnectivityStatus(this)) {
                TYPE_NOT_CONNECTED -> {
                    connectionStatusDialogBox()
                }
                else -> {
                    createNewGroup()
                }
            }
        }

        setupNotification(cABViewContainer)
        btnViewScannedTag?.setOnClickListener {
            notificationDialogBox()
        }
        imageViewNotificationForScanning?.setOnClickListener {
            dismissNotification()
        }
    }

    /**
     * Fields are validated when they lose focus; a null view matches no branch and nothing
     * happens.
     */
    override fun onFocusChange(v: View?, hasFocus: Boolean) {
        when {
            hasFocus -> {
                when {
                    v?.id == editTextCGAddress2.id -> checkTextValidity(editTextCGAddress2)
                }
            }
            else -> {
                when {
                    v?.id == editTextCGCompanyName.id -> checkTextValidity(editTextCGCompanyName)
                    v?.id == editTextCGGroupName.id -> checkTextValidity(editTextCGGroupName)
                    v?.id == editTextCGDescription.id -> checkTextValidity(editTextCGDescription)
                    v?.id == editTextCGAddress1.id -> checkTextValidity(editTextCGAddress1)
                    v?.id == editTextCGAddress2.id -> checkTextValidity(editTextCGAddress2)
                    v?.id == editTextCGPostcode.id -> checkTextValidity(editTextCGPostcode)
                    v?.id == editTextCGCity.id -> checkTextValidity(editTextCGCity)
                }
            }
        }
    }


    /**
     * Matches the field by reference. The group name gets both the required-text check and the
     * server existence check; the other fields get only the required-text check.
     */
    private fun checkTextValidity(editText: EditText?) {
        when {
            editText == editTextCGCompanyName -> noTextFound(editTextCGCompanyName)
            editText == editTextCGGroupName -> {
                noTextFound(editTextCGGroupName)
                checkGroupNameExistence(editTextCGGroupName)
            }
            editText == editTextCGDescription -> noTextFound(editTextCGDescription)
            editText == editTextCGAddress1 -> noTextFound(editTextCGAddress1)
            editText == editTextCGPostcode -> noTextFound(editTextCGPostcode)
            editText == editTextCGCity -> noTextFound(editTextCGCity)
        }
    }

    /**
     * The parameter shadows the property of the same name. The lookup runs only when both company
     * and group name are non-blank after trimming, because the request sends both.
     */
    private fun checkGroupNameExistence(editTextCGGroupName: EditText) {
        if (editTextCGCompanyName.text.trim().isNotEmpty() && editTextCGGroupName.text.trim().isNotEmpty()) {
            ApiHandler.service.getGroupExistence(
                BaseActivity.sharedPrefs.token, GroupExistance(
                    company = editTextCGCompanyName.text.toString().trim(),
                    name = editTextCGGroupName.text.toString().trim()
                )
            )
                .subscribeOn(Schedulers.io())
                .observeOn(AndroidSchedulers.mainThread())
                .subscribe(
                    {
                        // A successful response means the name already exists, so the field is
                        // marked with an error and focus is pulled back to it.
                        if (it.isSuccessful) {
                            editTextCGGroupName.setError(
                                getString(R.string.group_name_exist),
                                customErrorDrawable
                            )
                            editTextCGGroupName.requestFocus()
                        } else {
                            // A 404 means the name was not found and is free, so no message is
                            // shown. Any other error code shows the error body, lowercased, as a
                            // toast.
                            if (it.code() != 404) {
                                showToast(it.errorBody()?.string().toString().toLowerCase())
                            }
                        }
                    }
                    ,
                    { throwable ->
                        MyLog.d(TAG, android.util.Log.getStackTraceString(throwable))
                        // A transport failure is logged with its stack trace and shown as a toast;
                        // the field keeps whatever error state it had.
                        showToast("Error${throwable.message}")
                    }
                )
        }
    }


    /**
     * Returns true and marks the field when it is blank after trimming, e.g. "   " counts as
     * empty, so callers get the error mark as a side effect of the check.
     */
    private fun noTextFound(editText: EditText): Boolean {
        val value = editText.text.toString().trim()
        return if (value.isEmpty()) {
            editText.setError(getString(R.string.required), customErrorDrawable)
            true
        } else {
            false
        }
    }

    /**
     * The fields are checked in a fixed order, and checking stops at the first empty one. For
     * example, with the name filled but the description blank, only the description is flagged and
     * focused, and the company is not checked. The second address is optional.
     */
    private fun checkValidity(): Boolean {
        return when {
            noTextFound(editTextCGGroupName) -> {
                editTextCGGroupName.requestFocus()
                false
            }
            noTextFound(editTextCGDescription) -> {
                editTextCGDescription.requestFocus()
                false
            }
            noTextFound(editTextCGCompanyName) -> {
                editTextCGCompanyName.requestFocus()
                false
            }
            noTextFound(editTextCGAddress1) -> {
                editTextCGAddress1.requestFocus()
                false
            }
            noTextFound(editTextCGPostcode) -> {
                editTextCGPostcode.requestFocus()
                false
            }
            noTextFound(editTextCGCity) -> {
                editTextCGCity.requestFocus()
                false
            }
            else -> true
        }
    }

    private fun setCountryList() {
        spinner = findViewById(R.id.spinnerCGCountry)
        try {
            // Reads the spinner's private popup field by reflection to cap the dropdown height at
            // 600 pixels. Any failure is swallowed, so the spinner keeps its default popup height.
            val popup: Field = Spinner::class.java.getDeclaredField("mPopup")
            popup.isAccessible = true
            val popupWindow = popup.get(spinner) as ListPopupWindow
            popupWindow.height = 600
        } catch (e: NoClassDefFoundError) {
            // silently fail...
        } catch (e: ClassCastException) {
        } catch (e: NoSuchFieldException) {
        } catch (e: IllegalAccessException) {
        }

        // The list shows country display names; createNewGroup later turns the selected name into
        // a country code.
        val adapter = ArrayAdapter<String>(
            this,
            R.layout.spinner_item,
            LocaleUtil().getCountries(applicationContext)
        )
        // Apply the adapter to the spinner
        adapter.setDropDownViewResource(android.R.layout.simple_spinner_dropdown_item)
        spinner.adapter = adapter
        spinner.onItemSelectedListener = this

        // Preselects the country that matches the device locale's display name in the list.
        val displayCountry = resources.configuration.locale.displayCountry
        spinner.setSelection(adapter.getPosition(displayCountry))

        // Returning true consumes the touch, so the spinner does not open on its own. The listener
        // scrolls the form to the bottom, hides the keyboard, and then opens the dropdown itself.
        spinner.setOnTouchListener { _, _ ->
            val scrollView: ScrollView = scrollViewCG
            scrollView.smoothScrollTo(0, scrollView.bottom)

            /*hide soft keyboard*/
            val view = this.currentFocus
            if (view != null) {
                val imm =
                    getSystemService(Context.INPUT_METHOD_SERVICE) as InputMethodManager
                imm.hideSoftInputFromWindow(view.windowToken, 0)
            }

            // Opens the dropdown one 100 ms tick later, after the scroll and the keyboard hide
            // have been requested.
            object : CountDownTimer(100, 100) {
                override fun onTick(millisUntilFinished: Long) {}
                override fun onFinish() {
                    spinner.performClick()
                }
            }.start()
            true
        }
    }

    override fun onItemSelected(parent: AdapterView<*>?, view: View?, position: Int, id: Long) {
        // Stores the display name; createNewGroup replaces it with the country code before
        // sending.
        country = spinner.selectedItem.toString()
    }

    override fun onNothingSelected(parent: AdapterView<*>?) {
        TODO("not implemented")
    }


    /**
     * Tracks whether the progress dialog is up. A second show call only updates the message
     * instead of showing the dialog again.
     */
    private var isNotShowing = true
    fun showProgress(show: Boolean, message: String) {
        when {
            show -> {
                if (isNotShowing) {
                    customProgress.show(message, true, false)
                } else {
                    customProgress.setMessage(message)
                }
                isNotShowing = false
            }
            else -> {
                customProgress.notShow()
                isNotShowing = true
            }
        }
    }

    /**
     * Does nothing when validation fails, because checkValidity has already marked and focused the
     * first empty field.
     */
    fun createNewGroup() {
        if (checkValidity()) {
            val customerAddresses = mutableListOf<String>()
            name = editTextCGGroupName.text.toString().trim()
            description = editTextCGDescription.text.toString().trim()
            company = editTextCGCompanyName.text.toString().trim()
            postCode = editTextCGPostcode.text.toString().trim()
            city = editTextCGCity.text.toString().trim()
            // The server receives the code that LocaleUtil gives for the selected display name,
            // not the name itself.
            country = LocaleUtil().getCountryCode(this, spinner.selectedItem.toString().trim())
            customerAddresses1 = editTextCGAddress1.text.toString().trim()
            customerAddresses.add(customerAddresses1)

            // The address list holds one entry, or two when the second field has text.
            if (editTextCGAddress2.text.isNotEmpty()) {
                customerAddresses2 = editTextCGAddress2.text.toString().trim()
                customerAddresses.add(customerAddresses2!!)
            }

            val message = getString(R.string.saving_group)
            // The progress dialog shown here is hidden first thing in both the success and the
            // error callback.
            showProgress(true, message)

            ApiHandler.service.createCustomerGroup(
                BaseActivity.sharedPrefs.token,
                CreateCustomerGroup(
                    name,
                    description,
                    active,
                    private_,
                    company,
                    postCode,
                    city,
                    country,
                    customerAddresses
                )
            )
                .subscribeOn(Schedulers.io())
                .observeOn(AndroidSchedulers.mainThread())
                .subscribe(
                    {
                        showProgress(false, "")
                        if (it.isSuccessful) {
                            // If the body is null, User is not updated, but the tick and the move
                            // to the invite screen still happen.
                            it.body()?.apply {
                                User.userCurrentGroupUuid = this.uuid
                                User.userCurrentGroupName = this.name
                                User.adminOfCurrentGroup = true
                            }
                            showTick()
                        } else {
                            // The error body is lowercased before it is matched, so the constants
                            // are compared against lowercase text.
                            val errorText = it.errorBody()?.string().toString().toLowerCase()
                            when {
                                errorText.contains(ERROR_MSG_CUSTOMER_GROUP_NAME_EXIST) -> {
                                    editTextCGGroupName.setError(
                                        getString(R.string.group_name_exist),
                                        customErrorDrawable
                                    )
                                    editTextCGGroupName.requestFocus()
                                }
                                // The reused dialog gets its text and dismiss handler set here
                                // each time before it is shown.
                                errorText.contains(ERROR_MSG_USER_ALREADY_MEMBER_OF_A_GROUP) -> {
                                    // User is a member in another group
                                    generalDialogBox.findViewById<TextView>(R.id.textViewDialogTitle).setText(
                                        getString(R.string.user_already_member_title)
                                    )
                                    generalDialogBox.findViewById<TextView>(R.id.textViewDialogDescription).setText(
                                        getString(R.string.user_already_member_description)
                                    )
                                    generalDialogBox.findViewById<Button>(R.id.btnDialogGeneralOK).setOnClickListener {
                                        generalDialogBox.dismiss()
                                    }
                                    generalDialogBox.show()
                                }
                                else -> {
                                    showToast(errorText)
                                }
                            }
                        }
                    }
                    ,
                    {
                        showProgress(false, "")

                        // A message containing "timeout" or "failed to connect to" opens a dialog
                        // whose retry action calls createNewGroup again, which re-validates and
                        // re-reads the form. The error toast below is shown in every case.
                        if (it.message.toString().contains("timeout")) {
                            connectionTimeoutDialogBox { createNewGroup() }
                        } else if (it.message.toString().contains("failed to connect to")) {
                            connectionTimeoutDialogBox { createNewGroup() }
                        }

                        MyLog.d(
                            CreateGroupActivity::class.java.name,
                            android.util.Log.getStackTraceString(it)
                        )

                        showToast("Error${it.message}")
                    }
                )
        }
    }

    /**
     * Shows the tick for one 1000 ms timer period. When the timer finishes, it hides the progress,
     * finishes this activity and starts InviteMembersToGroupActivity; calling finish first does
     * not stop the code that follows it.
     */
    fun showTick() {
        customProgress.showTick()
        object : CountDownTimer(1000, 1000) {
            override fun onTick(millisUntilFinished: Long) {}
            override fun onFinish() {
                customProgress.notShow()
                finish()
                startActivity(
                    Intent(
                        this@CreateGroupActivity,
                        InviteMembersToGroupActivity::class.java
                    )
                )
            }
        }.start()
    }

}
