/*
 * Collects email addresses into an on-screen list and sends them as invitations to the user's
 * current group. Each typed address is validated, trimmed and lowercased, checked against the tags
 * of the rows already listed, and then inserted as a new row at the top. sendInvites first tries
 * to add any text still in the field, then reads every row's tag and posts them with the stored
 * token and current group uuid through an Rx call that runs on the io scheduler and reports back
 * on the main thread. The progress dialog, the error drawable and the OK dialog are lateinit and
 * set in onCreate, so the other methods must not run before it. Back and the close button finish
 * straight away only when both the list and the field are empty; otherwise they ask the user to
 * confirm.
 */
package com.solmetor.group

import android.content.BroadcastReceiver
import android.content.Context
import android.content.Intent
import android.graphics.drawable.Drawable
import android.app.Dialog
import android.os.Build
import android.os.Bundle
import android.os.CountDownTimer
import android.support.v7.app.ActionBar
import android.util.Log
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import android.view.WindowManager
import android.view.inputmethod.EditorInfo
import android.widget.Button
import android.widget.EditText
import android.widget.ImageButton
import android.widget.TextView

import com.solmetor.BleActivity
import com.solmetor.R
import com.solmetor.network.AddNewGroupUsers
import com.solmetor.network.ApiHandler
import com.solmetor.util.ConstantsKt.ERROR_MSG_PERMISSION_DENIED
import com.solmetor.util.CustomDialogs
import com.solmetor.util.CustomProgressBar
import com.solmetor.util.MyLog.Companion as MyLog
import com.solmetor.util.User
import com.solmetor.util.User.INSTANCE as User

import io.reactivex.android.schedulers.AndroidSchedulers
import io.reactivex.schedulers.Schedulers

import kotlinx.android.synthetic.main.activity_create_group_add_members.*

class InviteMembersToGroupActivity : BleActivity() {
    // True while customProgress is hidden, so that repeated showProgress(true, ...) calls only
    // update the message instead of opening the dialog again.
    private var isNotShowing: Boolean = true

    // Custom Progress bar - Orange dialog
    private lateinit var customProgress: CustomProgressBar

    // Error icon
    private lateinit var customErrorDrawable: Drawable

    // Dialogs
    private lateinit var generalDialogBox: Dialog

    companion object {
        val TAG : String = InviteMembersToGroupActivity::class.java.getName()

        const val KEY_SHOW_FULLSCREEN = "KEY_SHOW_FULLSCREEN"
        /**
         * onCreate reads this extra with a default of true, so an intent built without it still
         * gets the fullscreen layout.
         */
        fun newInstance(context: Context, fullscreen: Boolean): Intent {
            val intent = Intent(context, InviteMembersToGroupActivity::class.java)
            intent.putExtra(KEY_SHOW_FULLSCREEN, fullscreen)
            return intent
        }
    }

    // Hands the base class this screen's receiver by returning tagIdReceiver.
    override val tagIdReceived: BroadcastReceiver get() {
        return tagIdReceiver
    }

    // Every broadcast that reaches this receiver calls showNotification; the intent and its extras
    // are never read.
    private val tagIdReceiver: BroadcastReceiver = object : BroadcastReceiver() {
        override fun onReceive(context: Context, intent: Intent) {
            showNotification()
        }
    }

    // Returns true only when a valid, new address was added as a row. It returns false when the
    // field is empty, invalid or a duplicate, and in each of those cases an error is set on the
    // field.
    private fun addEmailToList(): Boolean {
        // Return false as a default value
        if(checkTextValidity()) {
            val email = editTextCGAMEmailAddress.text.toString().trim().toLowerCase()

            // If user exists, show error, else add
            if(isNewEmail(email)) {
                // Layout inflater, to help in creating multiple layouts
                val inflater = getSystemService(Context.LAYOUT_INFLATER_SERVICE) as LayoutInflater
                // attachToRoot is false, so the row is inflated with the list's layout params but
                // is only attached by the addView call below.
                val child = inflater.inflate(R.layout.item_email_address, emailListLayout, false)

                // Add the view for our new child to the top of the list.
                // With 0 index, the new email is always at top, else at the end
                emailListLayout.addView(child, 0)

                // Get the "top" email view
                val newEmailView = emailListLayout.getChildAt(0)


                // Also, set the remove button functionality to adjust the list
                val removeEmailButton = newEmailView.findViewById(R.id.removeEmailAddress) as? ImageButton
                // Removing the row is the only removal step needed, because the list of views is
                // the only place the emails are kept and sendInvites reads it directly.
                removeEmailButton?.setOnClickListener {
                    (newEmailView.parent as ViewGroup).removeView(newEmailView)
                }

                // Store the cleaned email as the view's tag
                val cleanEmail = editTextCGAMEmailAddress.text.toString().trim().toLowerCase()
                // isNewEmail and sendInvites both cast each row's tag to String, so every row
                // added to emailListLayout must carry its email as a String tag or those casts
                // throw.
                newEmailView.tag = cleanEmail

                // Show the email in the list item
                val memberEmailAddress = newEmailView.findViewById(R.id.memberEmailAddress) as? TextView
                memberEmailAddress?.let {
                    memberEmailAddress.text = editTextCGAMEmailAddress.text.toString().trim().toLowerCase()
                }
                // The field is cleared only after the tag and the row text have been read from it,
                // since both lines above take their value from the field.
                editTextCGAMEmailAddress.setText("")

                return true
            }else{
                // In the duplicate case the text stays in the field so the user can correct it.
                editTextCGAMEmailAddress.setError(getString(R.string.user_added_already_to_list), customErrorDrawable)
            }

            editTextCGAMEmailAddress.requestFocus() //Focus on the error field
        }

        return false
    }

    // Returns true only when the field has text and isEmailValid accepts the normalised value.
    // Every false path moves focus to the field.
    private fun checkTextValidity(): Boolean{
        if(!noTextFound(editTextCGAMEmailAddress)){
            val email = editTextCGAMEmailAddress.text.toString().trim().toLowerCase()

            //if email is not valid
            if(!isEmailValid(email)) {
                editTextCGAMEmailAddress.setError(getString(R.string.enter_a_valid_email), customErrorDrawable)
            }else{
                return true
            }
        }

        // Reached both for an empty field, where noTextFound has already set the error, and for an
        // invalid address.
        editTextCGAMEmailAddress.requestFocus() //Focus on the error field
        return false
    }

    // A linear scan that compares each row's tag with the given address. An empty list returns
    // true.
    private fun isNewEmail(email: String): Boolean {
        // If people exist in the viewer, check them
        if (emailListLayout.childCount > 0) {
            // Iterate through the list of email and check if a user already exists
            for (index in 0 until emailListLayout.childCount) {
                val childView = emailListLayout.getChildAt(index)
                val itemEmail = childView.tag as String
                if(itemEmail == email)
                    return false
            }
        }
        return true
    }

    // Returns true only for an EditText whose text is null or empty, and sets an error message
    // that depends on which field it is.
    private fun noTextFound(view: View): Boolean{
        if (view is EditText) {
            if(view.text.isNullOrEmpty()){
                val field = if(view == editTextCGAMEmailAddress) getString(R.string.email_is_missing) else getString(R.string.required)
                view.setError(field, customErrorDrawable)
                return true
            }
        }

        return false
    }

    // Any text left in the field must be added successfully before anything is sent. If adding
    // fails, the error is already shown and the method stops.
    fun sendInvites(){
        //Check if the last entry was valid - should have added it
        if(!(editTextCGAMEmailAddress.text.isNullOrEmpty()) && !addEmailToList()){
            // Not valid. Please check
            return
        }

        //set the error message
        if(emailListLayout.childCount <= 0){
            // Reached when, after the step above, the list is still empty, so there is nothing to
            // send.
            editTextCGAMEmailAddress.setError(getString(R.string.please_add_email_address), customErrorDrawable)
            editTextCGAMEmailAddress.requestFocus() //Focus on the error field
            return
        }

        // Get the emails
        val emails = mutableListOf<String>()

        // Collect the emails from the list
        for(index in 0 until emailListLayout.childCount){
            // Rows are read from index 0 down, so the newest entry comes first in the request.
            val childView = emailListLayout.getChildAt(index)
            val itemEmail = childView.tag as String
            emails.add(itemEmail)
        }

        // Add the group members
        val sendingString = getString(R.string.sending)
        showProgress(true, sendingString)
        // The request runs on the io scheduler and its callbacks run on the main thread, which
        // lets them change views and dialogs directly.
        ApiHandler.service.addGroupUsers(
                sharedPrefs.token,
                User.getUserCurrentGroupUuid(),
                AddNewGroupUsers(emails)
        )
                .subscribeOn(Schedulers.io())
                .observeOn(AndroidSchedulers.mainThread())
                .subscribe(
                        {response ->
                            // Hide the loading view
                            showProgress(false, "")

                            // Check if the invites were sent
                            if(response.isSuccessful){
                                // On success showTick shows a tick and closes the screen after one
                                // second.
                                showTick()
                            }else{
                                // Read the error message
                                val errorMessage = response?.errorBody()?.string().toString().toLowerCase()

                                // The body is lowercased before the check, so the match only works
                                // while ERROR_MSG_PERMISSION_DENIED is itself lowercase.
                                if(errorMessage.contains(ERROR_MSG_PERMISSION_DENIED)){
                                    // Set from template dialog
                                    generalDialogBox.findViewById<TextView>(R.id.textViewDialogTitle).text = getString(R.string.permission_denied)
                                    generalDialogBox.findViewById<TextView>(R.id.textViewDialogDescription).text = getString(R.string.permission_denied_description)

                                    // Add button
                                    generalDialogBox.findViewById<Button>(R.id.btnDialogGeneralOK).setOnClickListener {
                                        generalDialogBox.dismiss()
                                        // Dismissing the dialog also closes the screen, because
                                        // the user cannot invite to this group.
                                        finish()
                                    }

                                    generalDialogBox.show()
                                }else {
                                    // Any other error text from the server is shown as a toast.
                                    showToast(errorMessage)
                                }
                            }
                        },
                        { e ->
                            // Hide the loading view
                            showProgress(false, "")

                            // A null message becomes the string "null", which matches neither
                            // branch.
                            val errorString = e.message.toString()
                            if(errorString.contains("timeout")){
                                // The retry callback calls sendInvites again, which reads the list
                                // as it stands at that moment.
                                connectionTimeoutDialogBox{
                                    sendInvites()
                                }
                            }else if(errorString.contains("failed to connect to")){
                                connectionTimeoutDialogBox{
                                    sendInvites()
                                }
                            }

                            // This runs for every failure, including the timeout cases above, so
                            // those also log the error and show a toast.
                            MyLog.d(TAG, Log.getStackTraceString(e))
                            showToast("Error" + e.message)
                        })
    }

    // show true opens the dialog or updates its message, depending on isNotShowing. show false
    // always hides it and resets the flag.
    fun showProgress(show: Boolean, message: String) {
        if(show){
            if(isNotShowing) {
                customProgress.show(message, true, false)
                isNotShowing = false
            }else{
                customProgress.setMessage(message)
            }
        }else{
            customProgress.notShow()
            isNotShowing = true
        }
    }

    // The timer runs for 1 × 1000 ms with a 1000 ms interval, so onTick does nothing and onFinish
    // hides the tick and closes the screen after about one second.
    fun showTick(){
        customProgress.showTick()

        //Specify the duration
        val durationInSeconds: Long = 1

        object : CountDownTimer(durationInSeconds*1_000, 1_000){
            override fun onFinish() {
                customProgress.notShow()

                finish()
            }

            override fun onTick(millisUntilFinished: Long) {
            }
        }.start()
    }

    // The right button discards the unsent addresses and closes the screen. The left button only
    // dismisses the dialog, so the list is kept.
    private fun unSentInvitesDialogBox() {
        // Set from template dialog
        val dialog = CustomDialogs().generalDialogTwoButton(this)

        //Title
        dialog.findViewById<TextView>(R.id.textViewDialogGeneralTwoButtonTitle).text = getString(R.string.unsent_invites_title)

        //Description
        dialog.findViewById<TextView>(R.id.textViewDialogGeneralTwoButtonDescription).text = getString(R.string.unsent_invites_description)

        //Button names
        dialog.findViewById<Button>(R.id.btnDialogGeneralRight1).text = getString(R.string.continue_button)
        dialog.findViewById<Button>(R.id.btnDialogGeneralLeft2).text = getString(R.string.cancel)

        // Add button yes
        dialog.findViewById<Button>(R.id.btnDialogGeneralRight1).setOnClickListener {
            dialog.dismiss()
            finish()
        }

        // Add button no
        dialog.findViewById<Button>(R.id.btnDialogGeneralLeft2).setOnClickListener {
            dialog.dismiss()
        }

        dialog.show()
    }

    // Back passes through only when the list has no rows and the field is empty; otherwise the
    // unsent-invites dialog is shown.
    override fun onBackPressed() {
        if(emailListLayout.childCount <= 0 && editTextCGAMEmailAddress.text.isNullOrEmpty()) {
            super.onBackPressed()

            return
        }

        // Tell user there are unsent invited
        unSentInvitesDialogBox()
    }

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        // The synthetic view properties used below, such as navigation and emailListLayout, look
        // up views in the layout set here, so this call must come first.
        setContentView(R.layout.activity_create_group_add_members)

        // Adjustment of screen layout
        window.setSoftInputMode(WindowManager.LayoutParams.SOFT_INPUT_ADJUST_RESIZE)

        // Navigation items
        disableShiftMode(navigation)
        navigation.setOnNavigationItemSelectedListener(mOnNavigationItemSelectedListener)

        // Dialogs
        generalDialogBox = CustomDialogs().generalDialogOk(this)

        // Display custom view in action bar
        supportActionBar?.setDisplayOptions(ActionBar.DISPLAY_SHOW_CUSTOM)

        // Check if we want to show the Fullscreen
        if(intent != null && intent.getBooleanExtra(KEY_SHOW_FULLSCREEN, true)) {
            // Fullscreen mode uses the titled action bar layout and hides the bottom navigation,
            // keeping the close button.
            supportActionBar?.setCustomView(R.layout.actionbar_with_title)

            // Hide bottom nav bar
            navigation.apply {
                // Setting the height to 0 as well as making the view INVISIBLE means it takes up
                // no space in the layout.
                val params = layoutParams
                params.height = 0
                layoutParams = params
                visibility = View.INVISIBLE
            }
        }else{
            // Hide bottom nav bar
            navigation.apply {
                // The non-fullscreen mode hides the navigation through hideNavigationBar and hides
                // the close button instead.
                hideNavigationBar(this)
            }

            // Hide the close button
            buttonCGAMCloseView.apply {
                val params = layoutParams
                params.height = 0
                layoutParams = params
                visibility = View.INVISIBLE
            }
        }

        //set the title
        findViewById<TextView>(R.id.actionbar_title)?.text = this.resources.getString(R.string.add_members)

        //Styling
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.M) {
            // The SDK check chooses between the context's getDrawable and the older
            // resources.getDrawable.
            supportActionBar?.setBackgroundDrawable(getDrawable(R.color.primary_brandable))
        }else{
            supportActionBar?.setBackgroundDrawable(resources.getDrawable(R.color.primary_brandable))
        }
        supportActionBar?.setDisplayHomeAsUpEnabled(false)
        supportActionBar?.setDisplayShowHomeEnabled(false)
        supportActionBar?.setElevation(0.0f) //Remove shadow

        // Custom progress view
        customProgress = CustomProgressBar(this)

        // Get the error drawable icon and add padding
        @Suppress("DEPRECATION")
        customErrorDrawable = getDrawable(R.drawable.error_icon)
        // TextView.setError with a drawable needs the icon's bounds to be set first, so they are
        // set here to its full size.
        customErrorDrawable.setBounds(0, 0, customErrorDrawable.intrinsicWidth, customErrorDrawable.intrinsicHeight)

        // Notification Setup
        setupNotification(supportActionBar!!.customView.parent.parent as ViewGroup)

        // Opens the notification dialog.
        findViewById<Button>(R.id.btnViewScannedTag)?.setOnClickListener {
            notificationDialogBox()
        }

        // Dismisses the scanning notification.
        findViewById<ImageButton>(R.id.imageViewNotificationForScanning)?.setOnClickListener {
            dismissNotification()
        }

        // Action listeners
        viewContainerCGAM.setOnTouchListener { _, _ ->
            hideSoftKeyboard(this)
            // Returning true consumes the touch after hiding the keyboard.
            true
        }

        // Action listeners
        emailListLayout.setOnTouchListener { _, _ ->
            hideSoftKeyboard(this)
            true
        }

        // IME_ACTION_NEXT adds the typed address. Returning false lets the default editor handling
        // go on afterwards.
        editTextCGAMEmailAddress.setOnEditorActionListener{ _, actionId, _ ->
            when (actionId) {
                EditorInfo.IME_ACTION_NEXT ->{
                    addEmailToList()
                }
            }

            false
        }

        // The send button runs sendInvites.
        buttonCGAMSendInvites.setOnClickListener{
            sendInvites()
        }

        buttonCGAMCloseView.setOnClickListener{
            // Uses the same empty check as onBackPressed, so both exits treat unsent addresses the
            // same way.
            if(emailListLayout.childCount <= 0 && editTextCGAMEmailAddress.text.isNullOrEmpty()){
                finish()
            }else{
                // Tell user there are unsent invited
                unSentInvitesDialogBox()
            }
        }


        // Get current group profile
        this.updateGroupInfo()
    }
}
