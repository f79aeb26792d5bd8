/*
 * Runs the app's sign-in screen. On start it asks the server whether this app build must be
 * updated, and shows either a forced-update panel or the login form. A login first gets an auth
 * token, then a second token, whose decoded contents fill the shared user state. It then loads the
 * user's first group and the permissions in that order, each call starting only after the previous
 * one succeeds. The chain ends with a tick animation and a switch to the main screen. Usernames
 * used for recent logins are kept as JSON in shared preferences and fed back into the username
 * field's suggestions.
 */
package com.solmetor.account

import android.content.Intent
import android.net.Uri
import android.os.Bundle
import android.os.Handler
import android.util.Log
import android.view.View
import android.widget.AdapterView
import android.widget.ArrayAdapter
import android.widget.Button
import android.widget.TextView
import com.google.gson.Gson
import com.google.gson.reflect.TypeToken
import com.solmetor.BleActivity
import com.solmetor.MainActivity
import com.solmetor.R
import com.solmetor.network.ApiHandler
import com.solmetor.network.CheckVersionRequest
import com.solmetor.network.CreateAuthenticateTokenRequest
import com.solmetor.network.NetworkConnectionStatusKt.TYPE_NOT_CONNECTED
import com.solmetor.util.CustomDialogs
import com.solmetor.util.CustomProgressBar
import com.solmetor.util.Globals
import com.solmetor.util.Globals.INSTANCE as Globals
import com.solmetor.util.JWTDecoder
import com.solmetor.util.MyLog.Companion as MyLog
import com.solmetor.util.User
import com.solmetor.util.User.INSTANCE as User
import com.solmetor.util.UserKt.setUserInfo
import com.solmetor.util.UserKt.userGroupClear
import io.reactivex.android.schedulers.AndroidSchedulers
import io.reactivex.schedulers.Schedulers
import kotlinx.android.synthetic.main.activity_login.*
import java.util.Collections
import java.util.regex.Pattern

/**
 * Login screen built on BleActivity; every server callback is observed on the main thread, so
 * views and the progress dialog are touched only there.
 */
class LoginActivity : BleActivity() {
    /**
     * Created in onCreate after the earlier setup steps; onDestroy and every showProgress call
     * rely on it having been assigned.
     */
    private lateinit var customProgress: CustomProgressBar
    val TAG = LoginActivity::class.java.name
    /**
     * True while the login progress dialog is hidden; showProgress reads and flips it.
     */
    private var isNotShowing: Boolean = true

    /**
     * Set from the username field on each login attempt and read later by end() once the whole
     * login chain has finished.
     */
    private lateinit var userNameStr: String

    /**
     * Hides the progress dialog so it is not left attached to a destroyed activity.
     */
    public override fun onDestroy() {
        super.onDestroy()
        customProgress.notShow()
    }

    public override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        setContentView(R.layout.activity_login)
        // Clears permission state left over from a previous session before anything else is set
        // up.
        resetUserPermission()
        // Remembered usernames, most recently used first, used as autocomplete suggestions.
        var usernames = userNameList()

        val usernamesAdapter = ArrayAdapter(this, android.R.layout.simple_list_item_1, usernames)
        username.setAdapter(usernamesAdapter)

        // Prefills the field with the most recent username; a saved username further down replaces
        // it.
        if (usernames.isNotEmpty()) {
            username.setText(usernames[0])
        }
        // Auto select with 2 character inputted.
        username.threshold = 2

        // 116 dp gives room for about three suggestion rows at roughly 38.67 dp each.
        username.dropDownHeight = convertDpToPx(116) //3 row x 38.6667

        username.setOnItemClickListener { parent: AdapterView<*>, view: View?, position: Int, id: Long ->
            val selectedItem = parent.getItemAtPosition(position).toString() // The item selected
            username.setText(selectedItem)
        }

        // When the save box was ticked on an earlier login, the stored username and password
        // replace the prefill.
        if (sharedPrefs.isUserPassSaveChecked) {
            username.setText(sharedPrefs.userName)
            password.setText(sharedPrefs.userPass)
            checkBoxSaveUsernamePassword.isChecked = true
        }
        // Save username & password
        checkBoxSaveUsernamePassword.setOnCheckedChangeListener { _, isChecked ->
            sharedPrefs.isUserPassSaveChecked = isChecked
        }

        customProgress = CustomProgressBar(this)

        email_sign_in_button.setOnClickListener { attemptLogin() }

        textViewCreateANewUser.setOnClickListener { startActivity(Intent(this, CreateNewAccountActivity::class.java)) }

        textViewForgotPassword.setOnClickListener { startActivity(Intent(this, ForgotCredentialsActivity::class.java)) }

        // Update button for the forced-update panel: it opens the store app's page for this
        // package and falls back to the web store page when no activity handles the market scheme.
        buttonNUF.setOnClickListener {
            val appPackageName = packageName
            try {
                startActivity(Intent(Intent.ACTION_VIEW, Uri.parse("market://details?id=$appPackageName")))
            } catch (anfe: android.content.ActivityNotFoundException) {
                startActivity(Intent(Intent.ACTION_VIEW, Uri.parse("https://play.google.com/store/apps/details?id=$appPackageName")))
            }
        }

        // Clears the user's group data, so group information from an earlier session is not
        // reused.
        userGroupClear()
    }

    public override fun onStart() {
        super.onStart()
        username.dismissDropDown()

        // Runs on every start, so coming back to the screen checks the required version again.
        checkForUpdate()
    }

    public override fun onResume() {
        super.onResume()

        // Reopens the reset screen if a password reset was left unfinished.
        if (ForgotCredentialsActivity.isOngoingPasswordReset(applicationContext))
            startActivity(Intent(this, ForgotCredentialsActivity::class.java))
    }

    /**
     * Checks whether an update is required and shows either the update screen or the login form
     */
    private fun checkForUpdate() {
        // Version string sent to the server; the response's update_required flag decides which
        // panel is shown.
        val API_VERSION = "2.1.5"
        val request = CheckVersionRequest(API_VERSION)
        ApiHandler.service.checkVersion(request)
                .subscribeOn(Schedulers.io())
                .observeOn(AndroidSchedulers.mainThread())
                .subscribe({ response ->

                    val checkVersionResponse = response.body()

                    // A successful response with an empty body leaves the view unchanged.
                    if (response.isSuccessful)  // Code is in 200s
                    {
                        if (checkVersionResponse != null) {
                            updateUI(if (checkVersionResponse.update_required)
                                "update"
                            else
                                "login")
                        }
                    }
                    else // Code is in 400,500s
                    {
                        // On an HTTP error or a network failure the login form is still shown, so
                        // a failed check never blocks signing in.
                        updateUI("login")
                         val errorMessage = response.errorBody()?.string().toString().toLowerCase()
                        showToast(errorMessage)
                    } },
                        {error->
                            updateUI("login")
                            MyLog.d(TAG, Log.getStackTraceString(error))
                            showToast("Error" + error.message)
                        })
    }


    /**
     * Only "update" and "login" change visibility; any other value leaves the views as they are.
     */
    private fun updateUI(state: String) {
        if (state == "update") {
            newUpdateForceContainer.visibility = View.VISIBLE
            email_login_form.visibility = View.GONE
            textViewCreateANewUser.visibility = View.GONE
        } else if (state == "login") {
            newUpdateForceContainer.visibility = View.GONE
            email_login_form.visibility = View.VISIBLE
            textViewCreateANewUser.visibility = View.VISIBLE
        }
    }

    /**
     * Sends the task to the background instead of finishing, so Back cannot leave the login screen
     * to reach another one.
     */
    override fun onBackPressed() {
        moveTaskToBack(true)
    }

    /**
     * Attempts to sign in with the account specified by the login form.
     * If a field is missing, the error is presented and no actual login
     * attempt is made.
     */
    internal fun attemptLogin() {

        // Reset errors.
        username.error = null
        password.error = null

        // Store values at the time of the login attempt.
        userNameStr = username.text.toString().trim()
        // The password is not trimmed, so spaces at either end are sent as typed.
        val passwordStr = password.text.toString()

        var cancel = false
        var focusView: View? = null
        // Bounds must be set before the drawable is passed to setError, or the error icon would
        // not be drawn.
        val drawable = getDrawable(R.drawable.error_icon)
        drawable.setBounds(0, 0, drawable.intrinsicWidth, drawable.intrinsicHeight)

        // Check for a missing username or password.
        if (userNameStr.isEmpty()) {
            username.setError(getString(R.string.username_is_missing), drawable)
            focusView = username
            cancel = true
        } else if (passwordStr.isEmpty()) {
            password.setError(getString(R.string.password_is_missing), drawable)
            focusView = password
            cancel = true
        }

        // Only the first missing field gets an error, because the username check comes first; the
        // password is checked only when a username is present.
        if (cancel) {
            // There was an error; don't attempt login and focus the first
            // form field with an error.
            focusView?.requestFocus()
        } else {
            // Save Username, Password
            if (checkBoxSaveUsernamePassword.isChecked) {
                // Saved values are written before the network check, so they are stored even when
                // there is no connection.
                sharedPrefs.userName = username.text.toString().trim()
                sharedPrefs.userPass = password.text.toString()
                sharedPrefs.isUserPassSaveChecked = true
            } else {
                // Unticking the box wipes any stored credentials on the next attempt.
                sharedPrefs.userName = ""
                sharedPrefs.userPass = ""
                sharedPrefs.isUserPassSaveChecked = false
            }

            // check state of connection
            if (connectionStatus.getConnectivityStatus(this) != TYPE_NOT_CONNECTED)
                // With no connection no request is made and the dialog is shown instead.
                userLoginTask(userNameStr, passwordStr)
            else
                connectionStatusDialogBox()
        }
    }

    private fun isPasswordValid(password: String): Boolean {
        val passwordPattern = "^(?=.*[0-9])(?=.*[a-z])(?=.*[A-Z])(?=\\S+$).{8,}$"
        val pattern = Pattern.compile(passwordPattern)
        val matcher = pattern.matcher(password)

        return matcher.matches()
    }

    /**
     * Passing true shows the dialog only if it is hidden. Passing false hides it and resets the
     * flag.
     */
    internal fun showProgress(show: Boolean) {
        if (show && isNotShowing) {
            customProgress.show(getString(R.string.login), true, false)
            isNotShowing = false
        } else {
            customProgress.notShow()
            isNotShowing = true
        }
    }

    private fun showTick() {
        customProgress.showTick()
        val handler = Handler()
        // After 750 ms, so the tick stays visible briefly before the screen changes.
        handler.postDelayed({ end() }, 750)
    }

    private fun end() {
        // Stores the name taken from the field at the start of the attempt, not the one passed
        // through the network chain.
        Globals.setUsername(userNameStr)
        // Reset Navigation bar. Remove ALL navigation item and reset.
        Globals.removeAllNavigationItem()
        // The navigation bar starts again with only the scan item after each login.
        Globals.addNavigationItem(R.id.navigation_scan)

        // Go to main page
        startActivity(Intent(this, MainActivity::class.java))
        // Finishing removes the login screen from the back stack.
        finish()
    }

    /**
     * Records a username with the current Unix time in seconds. A known name only gets its time
     * refreshed, and a new name is appended while fewer than 10 are stored. Otherwise the name
     * with the smallest timestamp is replaced. Example: with 10 entries and the oldest at index 3,
     * entry 3 is removed and the new name is appended at the end.
     */
    private fun setUserNames(usernameStr: String) {
        var foundSameUserName = false

        val userNames = getUserNames()
        // Size before any change; it decides below whether the list is full.
        val index = userNames.size

        //Check username, create or update
        if (userNames.isNotEmpty()) {
            // The match is exact and case-sensitive against the trimmed username.
            for (i in 0 until index) {
                if (userNames[i].username == usernameStr) {
                    foundSameUserName = true
                    userNames[i].createdDate = (System.currentTimeMillis() / 1000).toString().trim()
                    break
                }
            }
        }

        //Get Unix Date
        val currentTime = (System.currentTimeMillis() / 1000).toString().trim()

        //If Username not in sharedPref and users are < 10
        if (!foundSameUserName && index < 10) {
            userNames.add(Usernames(usernameStr.trim(), currentTime))
        } else if (foundSameUserName) {
            //createdDate was already updated above
            //Remove oldest index when users >= 10
        } else if (!foundSameUserName && index >= 10) {
            // The search starts from the current time, so any stored time that compares lower
            // wins. Times are compared as strings, and entries whose times tie keep the earliest
            // index.
            var oldestCreatedDate = currentTime
            var oldestIndex = 0
            for (i in 0 until index) {
                if (userNames[i].createdDate < oldestCreatedDate) {
                    oldestIndex = i
                    oldestCreatedDate = userNames[i].createdDate
                }
            }
            userNames.removeAt(oldestIndex)
            userNames.add(Usernames(usernameStr.trim(), currentTime))
        } else {
            // Every combination is handled above, so this branch does not run.
            return
        }

        //Save changes
        val userNamesJson = Gson().toJson(userNames)
        sharedPrefs.userNames = userNamesJson
    }


    private fun getUserNames(): ArrayList<Usernames> {
        val usernamesJson = sharedPrefs.userNames

        // An absent or empty preferences value gives an empty list instead of a parse attempt.
        return if (usernamesJson.isNullOrEmpty()) {
            ArrayList()
        } else {
            Gson().fromJson(usernamesJson, object : TypeToken<ArrayList<Usernames>>() {}.type)
        }

    }

    /**
     * Returns only the names, ordered from the newest timestamp to the oldest; Gson needs the
     * TypeToken to rebuild the generic list.
     */
    private fun userNameList(): ArrayList<String> {
        val usernamesJson = sharedPrefs.userNames
        var nameList = ArrayList<String>()
        if (!usernamesJson.isNullOrEmpty()) {
            var notSortedList = Gson().fromJson<ArrayList<Usernames>>(usernamesJson, object : TypeToken<ArrayList<Usernames>>() {}.type)
            val sortedList = notSortedList.sortedWith(compareBy({ it.createdDate })).toMutableList()
            // The ascending sort is reversed, so the most recent login comes first. For example,
            // times 100, 300, 200 give the order 300, 200, 100.
            Collections.reverse(sortedList)

            for (index in sortedList) {
                nameList.add(index.username)
            }
        } else {
            nameList = arrayListOf()
        }
        return nameList
    }

    /**
     * Authenticates the user with the given credentials.
     */
    //region userLoginTask
    private fun userLoginTask(usernameStr: String, passwordStr: String) {
        // The progress dialog stays up across every later request in the chain and is hidden only
        // on a failure.
        showProgress(true)

        ApiHandler.userService
                .createAuthenticateToken(CreateAuthenticateTokenRequest(usernameStr, passwordStr))
                .subscribeOn(Schedulers.io())
                .observeOn(AndroidSchedulers.mainThread())
                .subscribe({ response ->
                    if (response.isSuccessful)  // Code is in 200s
                    {
                        // The auth token is stored before the second token is requested, so it
                        // stays saved even if a later step fails.
                        val credential = response.body()!!
                        sharedPrefs.authToken = credential.authToken

                        tokenTask(credential.authToken, usernameStr)
                    }
                    else // Code is in 400,500s
                    {
                        showProgress(false)
                        // The error body is matched by substring, so the branches below depend on
                        // the server's exact English wording.
                        val errorMessage = response.errorBody()?.string().toString()

                        // A credentials failure marks both fields, because the server does not say
                        // which one is wrong.
                        if (errorMessage.contains("Unable to login with provided credentials")) {
                            val drawable = getDrawable(R.drawable.error_icon)
                            drawable.setBounds(0, 0, drawable.intrinsicWidth, drawable.intrinsicHeight)

                            username.setError(getString(R.string.username_or_password_is_incorrect), drawable)
                            password.setError(getString(R.string.username_or_password_is_incorrect), drawable)

                            username.requestFocus()

                        } else if (errorMessage.contains("User account is disabled") ) {
                            val dialog = CustomDialogs().generalDialogOk(this)
                            dialog.findViewById<TextView>(R.id.textViewDialogTitle).text = getString(R.string.login_failed_not_activated_title)
                            dialog.findViewById<TextView>(R.id.textViewDialogDescription).text = getString(R.string.login_failed_not_activated_description)
                            dialog.findViewById<Button>(R.id.btnDialogGeneralOK).setOnClickListener { dialog.dismiss() }
                            dialog.show()
                        } else
                            showToast(errorMessage)
                    }
                },
                        { error ->
                            showProgress(false)

                            // Timeouts and connection failures offer a retry that runs the whole
                            // attempt again, reading the fields anew. Other errors are only
                            // logged.
                            val errorMsg = error.message.toString()
                            if (errorMsg.contains("timeout")) {
                                connectionTimeoutDialogBox { attemptLogin() }
                            } else if (errorMsg.contains("failed to connect to"))
                                connectionTimeoutDialogBox { attemptLogin() }
                            MyLog.d(TAG, Log.getStackTraceString(error))
                        })
    }

    /**
     * Second step of the login: exchanges the auth token for the token whose decoded contents
     * describe the user.
     */
    private fun tokenTask(authTokenStr: String, usernameStr: String) {
        // The auth token is sent with a "Token " prefix.
        ApiHandler.userService.serverCenterToken("Token $authTokenStr")
                .subscribeOn(Schedulers.io())
                .observeOn(AndroidSchedulers.mainThread())
                .subscribe({ response ->
                    val token = response.token
                    if (token != null) {
                        sharedPrefs.token = token

                        // The token is decoded from preferences right after being stored there,
                        // and setUserInfo must run before getGroupName, which reads User.userUuid.
                        val json = JWTDecoder().decode(sharedPrefs.token)
                        if (json != null) {
                            // Store the user info from the token
                            setUserInfo(json)

                            // The username is recorded only after the second token has been
                            // decoded.
                            setUserNames(usernameStr)

                            // Get jobTitle List
                            getJobTitleList()

                            // Get GroupName
                            getGroupName()
                        }
                    } else {
                        // With no token in the response, the progress dialog is hidden and the
                        // chain stops here.
                        showProgress(false)
                    }
                },
                        { error ->
                            showProgress(false)
                            val errorMsg = error.message.toString()
                            if (errorMsg.contains("timeout")) {
                                connectionTimeoutDialogBox { attemptLogin() }
                            } else if (errorMsg.contains("failed to connect to"))
                                connectionTimeoutDialogBox { attemptLogin() }
                            Log.d(TAG, Log.getStackTraceString(error))
                        })
    }

    /**
     * Takes the first group in the server's list as the user's current group, then moves on to
     * loading permissions.
     */
    private fun getGroupName() {
        ApiHandler.service.getUserGroupList(sharedPrefs.token, User.userUuid)
                .subscribeOn(Schedulers.io())
                .observeOn(AndroidSchedulers.mainThread())
                .subscribe({ response ->
                    val groupListDataAPI = response.body()

                    if (response.isSuccessful)  // Code is in 200s
                    {
                        if (groupListDataAPI != null) {
                            // With no groups, the group name shows a placeholder string and the
                            // stored uuid and admin flag are left unchanged.
                            if (groupListDataAPI.count > 0) {
                                User.userCurrentGroupName = groupListDataAPI.results[0].name
                                User.userCurrentGroupUuid = groupListDataAPI.results[0].uuid

                                // Check if the user is admin of the current group
                                var role = ApiHandler.apiConstants.ROLE_MEMBER
                                // The role stays member unless the user appears in the group's
                                // member list, and then the first role listed for them counts.
                                groupListDataAPI.results[0].members?.forEach { member ->
                                    if (member.uuid == User.userUuid) {
                                        role = member.roles[0].name
                                    }
                                }
                                User.adminOfCurrentGroup = (role == ApiHandler.apiConstants.ROLE_ADMIN)
                            } else {
                                // User has no group yet
                                User.userCurrentGroupName = getString(R.string.groups)
                            }

                            // Get permissions
                            getPermissions()
                        }
                    } else // Code is in 400,500s
                    {
                        showProgress(false)
                        val errorMessage = response.errorBody()?.string().toString().toLowerCase()
                        showToast(errorMessage)
                    }
                },
                        { error ->
                            showProgress(false)
                            Log.d(TAG, Log.getStackTraceString(error))
                            showToast("Error" + error.message)
                        })
    }

    /**
     * Last network step: stores the permissions body as given and shows the success tick, which
     * leads to end().
     */
    private fun getPermissions() {
        ApiHandler.service.getPermissions(sharedPrefs.token)
                .subscribeOn(Schedulers.io())
                .observeOn(AndroidSchedulers.mainThread())
                .subscribe({ response ->
                    if (response.isSuccessful)  // Code is in 200s
                    {
                        sharedPrefs.userPermissions = response.body()

                        // On success the dialog is not hidden here; the tick takes its place until
                        // the activity finishes.
                        showTick()
                    } else // Code is in 400,500s
                    {
                        showProgress(false)
                        val errorMessage = response.errorBody()?.string().toString().toLowerCase()
                        showToast(errorMessage)
                    }
                },
                        { error ->
                            showProgress(false)
                            Log.d(TAG, Log.getStackTraceString(error))
                            showToast("Error" + error.message)
                        })
    }
    //endregion
}
