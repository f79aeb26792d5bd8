/*
 * Drives the account flows (start-up version check, login, sign-up, password reset, logout, and
 * profile viewing and editing) through the real screens under Robolectric, against the API server
 * that server() resets at each test's start. Navigation is checked by taking the intent a screen
 * started and building the next screen from it. Replies arrive on other threads, so every wait
 * goes through waitUntil or settle. Dialogs are found by their title view or by a control inside
 * them. Some steps call the API services directly, to seed data or to ask whether a token is still
 * accepted.
 */
package com.solmetor.account

import android.app.Activity
import android.app.Dialog
import android.content.Intent
import android.os.Looper.getMainLooper
import android.support.v7.widget.RecyclerView
import android.view.View
import android.widget.AutoCompleteTextView
import android.widget.Button
import android.widget.CheckBox
import android.widget.EditText
import android.widget.Spinner
import android.widget.TextView
import com.solmetor.BaseActivity
import com.solmetor.MainActivity
import com.solmetor.R
import com.solmetor.configuration.Features
import com.solmetor.logIn
import com.solmetor.network.ApiHandler
import com.solmetor.network.CreateCustomerGroup
import com.solmetor.network.CreateUserRequest
import com.solmetor.scan.text
import com.solmetor.server
import com.solmetor.settle
import com.solmetor.util.Globals
import com.solmetor.util.User
import com.solmetor.waitUntil
import org.junit.Assert.assertEquals
import org.junit.Assert.assertNotEquals
import org.junit.Assert.assertNull
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment
import org.robolectric.Shadows.shadowOf
import org.robolectric.android.controller.ActivityController
import org.robolectric.shadows.ShadowDialog

/** The account jobs, from the login screen against the REST stand-in. */
@RunWith(RobolectricTestRunner::class)
class AccountJobsTest {

    private val app = RuntimeEnvironment.getApplication()
    /**
     * Expected messages come from the string resources, so the assertions follow the app's own
     * texts rather than copies of them.
     */
    private fun text(id: Int) = app.getString(id)

    private fun loginScreen(): ActivityController<LoginActivity> {
        val login = Robolectric.buildActivity(LoginActivity::class.java).setup()
        // Waiting for the login form means the start-up version check has answered; the controller
        // is returned so callers can pause and resume the screen.
        waitUntil { login.get().findViewById<View>(R.id.email_login_form).visibility == View.VISIBLE }
        return login
    }

    /** Starts the activity [from] has just started, with the intent the app built. */
    private inline fun <reified T : Activity> next(from: Activity): T {
        // nextStartedActivity removes the intent from the shadow's queue, so each started activity
        // can be consumed only once.
        var intent: Intent? = null
        waitUntil { intent = shadowOf(from).nextStartedActivity; intent != null }
        // The component is checked before building, so navigation to the wrong screen fails here
        // rather than later as a missing view.
        assertEquals(T::class.java.name, intent!!.component!!.className)
        return Robolectric.buildActivity(T::class.java, intent).setup().get()
    }

    /** The dialog on screen, once one whose title is [title] is showing. */
    private fun dialog(title: String): Dialog {
        // The title is compared inside the wait, so a dialog with another title that is still
        // showing keeps the loop waiting instead of being returned.
        waitUntil { shown()?.let { titleOf(it) == title } == true }
        return shown()!!
    }

    /**
     * Only the most recently created dialog is looked at, and only while it is showing; a
     * dismissed one gives null.
     */
    private fun shown(): Dialog? = ShadowDialog.getLatestDialog()?.takeIf { it.isShowing }
    /**
     * The one-button and two-button dialogs keep their titles in different views, so both ids are
     * tried; the result is null if neither exists.
     */
    private fun titleOf(d: Dialog) = (d.findViewById<TextView?>(R.id.textViewDialogTitle)
            ?: d.findViewById<TextView?>(R.id.textViewDialogGeneralTwoButtonTitle))?.text?.toString()

    private fun signIn(login: Activity, user: String, password: String) {
        login.findViewById<EditText>(R.id.username).setText(user)
        login.findViewById<EditText>(R.id.password).setText(password)
        login.findViewById<Button>(R.id.email_sign_in_button).performClick()
        // idle() runs only work already posted to the main thread; a server reply that has not
        // arrived yet is not waited for here.
        shadowOf(getMainLooper()).idle()
    }

    /** Opens the More sheet from the bottom navigation and taps [button] in it. */
    private fun more(activity: Activity, button: Int) {
        activity.findViewById<View>(R.id.navigation_more).performClick()
        // The More sheet is itself a dialog, so its buttons are reached through shown() once the
        // wanted one exists.
        waitUntil { shown()?.findViewById<View>(button) != null }
        shown()!!.findViewById<View>(button).performClick()
    }

    /** Whether the stand-in still takes this auth token. */
    private fun tokenLives(authToken: String) = ApiHandler.getUserService().getUserProfile("Token $authToken").blockingFirst().isSuccessful

    private fun profile(): MyProfileActivity {
        val main = logIn()
        more(main, R.id.buttonUsername)
        val profile = next<MyProfileActivity>(main)
        // The test waits for the toolbar button to be enabled before returning, so a caller's tap
        // on it is not lost.
        waitUntil { profile.findViewById<View>(R.id.toolbarButton).isEnabled }
        return profile
    }

    // The version check at the start

    @Test
    fun aRequiredUpdateShowsTheForcedUpdateViewOnTheLoginScreen() {
        // With both versions at 2.2.0, the update is required; the next test shows the app's own
        // version is no longer enough once the first value is 2.2.0.
        server().setVersions("2.2.0", "2.2.0")
        val login = Robolectric.buildActivity(LoginActivity::class.java).setup().get()
        waitUntil { login.findViewById<View>(R.id.newUpdateForceContainer).visibility == View.VISIBLE }
        assertEquals(View.GONE, login.findViewById<View>(R.id.email_login_form).visibility)
        assertEquals(View.GONE, login.findViewById<View>(R.id.textViewCreateANewUser).visibility)
    }

    /**
     * getShownDialogs also keeps dismissed dialogs, so this count only grows during a test; the
     * later expected values of 1 and 2 are totals, not dialogs open now.
     */
    private fun updateDialogs() = ShadowDialog.getShownDialogs().count { it.findViewById<View>(R.id.buttonUpdateLater) != null }

    @Test
    fun onTheMainScreenARecommendedUpdateAsksOncePerVersionAndARequiredOneLogsOut() {
        val server = server()
        logIn()
        // settle gives any update dialog time to appear before the count of zero is asserted.
        settle()
        assertEquals("the app's own version is the recommended one", 0, updateDialogs())

        // each buildActivity below: the user comes back to the main screen, which checks again
        server.setVersions("2.0.0", "2.2.0")
        Robolectric.buildActivity(MainActivity::class.java).setup()
        waitUntil { updateDialogs() == 1 }
        shown()!!.findViewById<View>(R.id.buttonUpdateLater).performClick()
        // Same versions as before: after Later, the count must stay at 1.
        Robolectric.buildActivity(MainActivity::class.java).setup()
        settle()
        assertEquals("later: not asked again for 2.2.0", 1, updateDialogs())
        // A newer recommended version, 2.3.0, is asked about again, so the total reaches 2.
        server.setVersions("2.0.0", "2.3.0")
        Robolectric.buildActivity(MainActivity::class.java).setup()
        waitUntil { updateDialogs() == 2 }

        // A first version of 2.2.0 is above the app's own, so the main screen logs out and starts
        // LoginActivity.
        server.setVersions("2.2.0", "2.3.0")
        // The token is read before the logout clears it, so it can be checked against the server
        // afterwards.
        val authToken = BaseActivity.sharedPrefs.authToken
        val again = Robolectric.buildActivity(MainActivity::class.java).setup().get()
        next<LoginActivity>(again)
        assertTrue(!tokenLives(authToken))
        // Both stored credentials are cleared: authToken, sent with the Token prefix, and token,
        // which the service calls take as is.
        assertEquals("", BaseActivity.sharedPrefs.token)
    }

    // Log in

    @Test
    fun logInStoresTokensUserFeaturesAndGroupAndOffersTheUserNameNextTime() {
        server()
        val main = logIn()
        assertTrue(tokenLives(BaseActivity.sharedPrefs.authToken))
        assertEquals("demo", User.INSTANCE.username)
        // The feature flags are expected to have been stored from the login exchange.
        assertTrue(Features.INSTANCE.support(Features.Feature.LIST_PRODUCTS_EVENTS_DELETED))
        // Before the user is in any group, the current group name is the generic groups string.
        assertEquals(text(R.string.groups), User.INSTANCE.userCurrentGroupName)
        assertEquals(View.VISIBLE, main.findViewById<View>(R.id.textViewWelcome).visibility)
        // The first name comes from a later profile request, so it is waited for rather than
        // asserted at once.
        waitUntil { User.INSTANCE.userFirstName == "Dana" }

        // demo founds a group; the next login makes it the current one, demo its admin
        val group = ApiHandler.service.createCustomerGroup(BaseActivity.sharedPrefs.token, CreateCustomerGroup("Milling", "Milling cell",
                true, false, "Demo Machining AB", "73740", "Avesta", "SE", listOf("Verkstadsgatan 1"))).blockingFirst().body()!!
        val login = loginScreen().get()
        val userName = login.findViewById<AutoCompleteTextView>(R.id.username)
        // The last user name is filled in and also offered as the first suggestion of the
        // auto-complete adapter.
        assertEquals("demo", userName.text.toString())
        assertEquals("demo", userName.adapter.getItem(0))
        login.findViewById<EditText>(R.id.password).setText("Demo1234")
        login.findViewById<Button>(R.id.email_sign_in_button).performClick()
        next<MainActivity>(login)
        // The new login picks up the group created above as the current one.
        assertEquals(group.uuid, User.INSTANCE.userCurrentGroupUuid)
        assertEquals("Milling", User.INSTANCE.userCurrentGroupName)
        assertTrue(User.INSTANCE.adminOfCurrentGroup)
    }

    @Test
    fun logInNamesAMissingFieldWrongCredentialsAndAnUnconfirmedAccount() {
        server()
        // The account is created through the service and never confirmed, for the
        // unconfirmed-login case below.
        ApiHandler.getUserService().createUser(CreateUserRequest("newbie", "newbie@example.com", "Newbie123", "New", "Bie", "", "", "",
                null, "SE", "en")).blockingFirst()
        val login = loginScreen().get()
        val userName = login.findViewById<EditText>(R.id.username)
        val password = login.findViewById<EditText>(R.id.password)

        // Each missing field is reported without a server call, so its error can be asserted
        // straight after signIn.
        signIn(login, "", "Demo1234")
        assertEquals(text(R.string.username_is_missing), userName.error.toString())
        signIn(login, "demo", "")
        assertEquals(text(R.string.password_is_missing), password.error.toString())
        signIn(login, "demo", "Wrong1234")
        // Wrong credentials need the server's answer, hence the wait; the same message is then set
        // on both fields.
        waitUntil { userName.error != null }
        assertEquals(text(R.string.username_or_password_is_incorrect), userName.error.toString())
        assertEquals(text(R.string.username_or_password_is_incorrect), password.error.toString())
        signIn(login, "newbie", "Newbie123")
        dialog(text(R.string.login_failed_not_activated_title))
        // An unconfirmed account shows its dialog and starts no other screen.
        assertNull(shadowOf(login).nextStartedActivity)
    }

    // Sign up

    private fun fillSignUp(a: Activity, first: String, last: String, email: String, user: String, password: String, repeat: String,
                           terms: Boolean) {
        for ((id, value) in listOf(R.id.editTextCNAFirstName to first, R.id.editTextCNALastName to last, R.id.editTextCNAEmailAddress to email,
                R.id.editTextCNAUserName to user, R.id.editTextCNAPassword to password, R.id.editTextCNARepeatPassword to repeat))
            // Each error is cleared before the text is set, so an error left by an earlier call
            // cannot pass for the new one.
            a.findViewById<EditText>(id).apply { error = null; setText(value) }
        a.findViewById<CheckBox>(R.id.checkBoxTermsConditions).isChecked = terms
        a.findViewById<Button>(R.id.buttonCNACreateAccount).performClick()
    }

    @Test
    fun createAccountMailsAConfirmationAndTheConfirmedAccountLogsIn() {
        val server = server()
        val login = loginScreen().get()
        login.findViewById<View>(R.id.textViewCreateANewUser).performClick()
        val signUp = next<CreateNewAccountActivity>(login)
        // The address is typed in mixed case; the mail is looked up below under the lower-case
        // address.
        fillSignUp(signUp, "Nina", "New", "Nina.New@Example.com", "nina", "Nina1234", "Nina1234", true)
        dialog(text(R.string.email_confirmation)).findViewById<View>(R.id.btnDialogGeneralOK).performClick()
        assertTrue(signUp.isFinishing)

        assertTrue(server.lastMail("nina.new@example.com").body.contains("nina"))
        // confirm() activates the account on the server, after which the new credentials log in.
        assertTrue(server.confirm("nina.new@example.com"))
        logIn("nina", "Nina1234")
        assertEquals("nina", User.INSTANCE.username)
    }

    @Test
    fun createAccountChecksTheFieldsInOrderAndNamesATakenUserNameOrEmail() {
        server()
        // The sign-up screen is built directly, without going through the login screen.
        val a = Robolectric.buildActivity(CreateNewAccountActivity::class.java).setup().get()
        fun errorOf(id: Int) = a.findViewById<EditText>(id).error?.toString()

        // Each call below completes one more field, and only the first failing field gets an
        // error: first name, last name, email, email form, user name, password, password rules,
        // repeated password, match, terms.
        fillSignUp(a, "", "", "", "", "", "", false)
        assertEquals(text(R.string.first_name_is_missing), errorOf(R.id.editTextCNAFirstName))
        assertNull(errorOf(R.id.editTextCNALastName))
        fillSignUp(a, "Nina", "", "", "", "", "", false)
        assertEquals(text(R.string.last_name_is_missing), errorOf(R.id.editTextCNALastName))
        fillSignUp(a, "Nina", "New", "", "", "", "", false)
        assertEquals(text(R.string.email_is_missing), errorOf(R.id.editTextCNAEmailAddress))
        fillSignUp(a, "Nina", "New", "nina@", "", "", "", false)
        assertEquals(text(R.string.enter_a_valid_email), errorOf(R.id.editTextCNAEmailAddress))
        fillSignUp(a, "Nina", "New", "nina@example.com", "", "", "", false)
        assertEquals(text(R.string.username_is_missing), errorOf(R.id.editTextCNAUserName))
        fillSignUp(a, "Nina", "New", "nina@example.com", "nina", "", "", false)
        assertEquals(text(R.string.password_is_missing), errorOf(R.id.editTextCNAPassword))
        // nina1234 breaks the password rules while Nina1234 passes: the only difference is the
        // capital letter.
        fillSignUp(a, "Nina", "New", "nina@example.com", "nina", "nina1234", "", false)
        assertEquals(text(R.string.password_rules), errorOf(R.id.editTextCNAPassword))
        fillSignUp(a, "Nina", "New", "nina@example.com", "nina", "Nina1234", "", false)
        assertEquals(text(R.string.repeat_the_password), errorOf(R.id.editTextCNARepeatPassword))
        fillSignUp(a, "Nina", "New", "nina@example.com", "nina", "Nina1234", "Nina12345", false)
        assertEquals(text(R.string.the_password_does_not_match), errorOf(R.id.editTextCNARepeatPassword))
        fillSignUp(a, "Nina", "New", "nina@example.com", "nina", "Nina1234", "Nina1234", false)
        // With every field valid, an unchecked terms box shows the terms dialog instead of sending
        // the request.
        dialog(text(R.string.terms_and_conditions)).dismiss()

        // demo is the seeded user, so its name is taken.
        fillSignUp(a, "Nina", "New", "nina@example.com", "demo", "Nina1234", "Nina1234", true)
        dialog(text(R.string.username_already_exist)).dismiss()
        fillSignUp(a, "Nina", "New", "DEMO@example.com", "nina", "Nina1234", "Nina1234", true)
        dialog(text(R.string.email_already_exist)).dismiss()
    }

    @Test
    fun aSignUpClosedBeforeTheServerAnswersShowsNoDialog() {
        server()
        val signUp = Robolectric.buildActivity(CreateNewAccountActivity::class.java).setup()
        fillSignUp(signUp.get(), "Nina", "New", "nina@example.com", "nina", "Nina1234", "Nina1234", true)
        // The screen is destroyed before the reply arrives; settle lets the reply come, and no
        // confirmation dialog may show for the dead screen.
        signUp.pause().stop().destroy()
        settle()
        assertNotEquals(text(R.string.email_confirmation), shown()?.let { titleOf(it) })
    }

    // Password reset

    /** From the login screen: asks for a reset of demo's password and comes back to the passcode view. */
    private fun askForReset(): ForgotCredentialsActivity {
        val login = loginScreen()
        login.get().findViewById<View>(R.id.textViewForgotPassword).performClick()
        val forgot = next<ForgotCredentialsActivity>(login.get())
        forgot.findViewById<EditText>(R.id.edit_text_forgot_password_email_address).setText("demo@example.com")
        forgot.findViewById<View>(R.id.sendCredentialsButton).performClick()
        // Confirming the sent-mail dialog finishes the forgot screen.
        dialog(text(R.string.credentials_sending_email_sent_title)).findViewById<View>(R.id.btnDialogGeneralOK).performClick()
        assertTrue(forgot.isFinishing)
        // back on the login screen, which forwards to the ongoing reset
        login.pause().resume()
        val again = next<ForgotCredentialsActivity>(login.get())
        assertEquals(View.VISIBLE, again.findViewById<View>(R.id.enterPasscodeView).visibility)
        return again
    }

    private fun setPassword(forgot: Activity, passcode: String, password: String) {
        forgot.findViewById<EditText>(R.id.passcodeEditText).setText(passcode)
        forgot.findViewById<View>(R.id.sendPasscodeButton).performClick()
        // The new-password view is asserted straight after the tap, with no wait.
        assertEquals(View.VISIBLE, forgot.findViewById<View>(R.id.newPasswordView).visibility)
        forgot.findViewById<EditText>(R.id.editTextCNAPassword).setText(password)
        forgot.findViewById<EditText>(R.id.editTextCNARepeatPassword).setText(password)
        forgot.findViewById<View>(R.id.savePasswordButton).performClick()
    }

    @Test
    fun resetPasswordWithTheMailedPasscodeThenTheNewPasswordLogsIn() {
        val server = server()
        val forgot = askForReset()
        val mail = server.lastMail("demo@example.com")
        // The mailed code is typed with a hyphen after its third character, so for example 123456
        // becomes 123-456; the test expects the app to accept that form.
        setPassword(forgot, mail.code.substring(0, 3) + "-" + mail.code.substring(3), "Fresh5678")
        waitUntil { forgot.isFinishing }
        // After a successful save, the reset no longer counts as ongoing.
        assertTrue(!ForgotCredentialsActivity.isOngoingPasswordReset(app))

        logIn("demo", "Fresh5678")
        assertEquals("demo", User.INSTANCE.username)
    }

    @Test
    fun aWrongPasscodeShowsTheInvalidPasscodeDialogAndAsksForItAgain() {
        val server = server()
        val forgot = askForReset()
        // Either candidate is a six-digit code that cannot equal the mailed one.
        val wrong = if (server.lastMail("demo@example.com").code == "000000") "111111" else "000000"
        setPassword(forgot, wrong, "Fresh5678")
        dialog(text(R.string.credentials_invalid_passcode_title)).findViewById<View>(R.id.btnDialogGeneralOK).performClick()
        assertEquals(View.VISIBLE, forgot.findViewById<View>(R.id.enterPasscodeView).visibility)
        // A rejected passcode goes back to the passcode view and leaves the reset ongoing.
        assertTrue(ForgotCredentialsActivity.isOngoingPasswordReset(app))
    }

    // Log out

    @Test
    fun logOutFromMoreDestroysTheTokenAndOpensTheLoginScreen() {
        server()
        val main = logIn()
        val authToken = BaseActivity.sharedPrefs.authToken
        more(main, R.id.buttonLogOut)
        // The right button of the logout dialog confirms it.
        dialog(text(R.string.logout_title)).findViewById<View>(R.id.btnDialogGeneralRight1).performClick()
        var intent: Intent? = null
        waitUntil { intent = shadowOf(main).nextStartedActivity; intent != null }
        assertEquals(LoginActivity::class.java.name, intent!!.component!!.className)
        // CLEAR_TASK removes the main screen from the back stack, so back cannot return to it.
        assertTrue(intent!!.flags and Intent.FLAG_ACTIVITY_CLEAR_TASK != 0)
        assertEquals("", BaseActivity.sharedPrefs.authToken)
        // The token is revoked on the server as well as cleared locally.
        assertTrue("the server no longer takes the token", !tokenLives(authToken))
    }

    // The profile and its editing

    @Test
    fun myProfileShowsNameEmailCountryAndJobTitle() {
        server()
        val profile = profile()
        // These values are the seeded demo profile; the country is shown by its name.
        assertEquals("Dana Demo", profile.text(R.id.textViewUserProfileName))
        assertEquals("demo@example.com", profile.text(R.id.textViewEmail))
        assertEquals("Sweden", profile.text(R.id.textViewCountry))
        assertEquals("Tool setter", profile.text(R.id.textViewUserJobTitle))
    }

    @Test
    fun editProfileSavesNameCountryAndTheJobTitlePicked() {
        server()
        val profile = profile()
        profile.findViewById<View>(R.id.toolbarButton).performClick()
        val edit = next<EditProfileActivity>(profile)
        assertEquals("Tool setter", edit.text(R.id.editTextEPJobTitle))

        edit.findViewById<View>(R.id.editTextEPJobTitle).performClick()
        // The job title list is started for a result, so the request is taken from the shadow and
        // the screen is built from its intent.
        val request = shadowOf(edit).nextStartedActivityForResult
        val titles = Robolectric.buildActivity(JobTitleActivity::class.java, request.intent).setup().get()
        val list = titles.findViewById<RecyclerView>(R.id.jobTitleRecyclerView)
        // Rows are bound after the list loads, so the wait lasts until the wanted title has a row.
        waitUntil { (0 until list.childCount).any { isTitle(list.getChildAt(it), "Production engineer") } }
        (0 until list.childCount).map { list.getChildAt(it) }.first { isTitle(it, "Production engineer") }.performClick()
        waitUntil { titles.isFinishing }
        // Robolectric does not pass the result back on its own, so the title screen's result code
        // and intent are handed to the edit screen by hand.
        shadowOf(edit).receiveResult(request.intent, shadowOf(titles).resultCode, shadowOf(titles).resultIntent)
        assertEquals("Production engineer", edit.text(R.id.editTextEPJobTitle))

        edit.findViewById<EditText>(R.id.editTextEPFirstName).setText("Daniela")
        val countries = edit.findViewById<Spinner>(R.id.spinnerEPCountry)
        // The spinner is set by finding the position whose item text is Norway.
        countries.setSelection((0 until countries.count).first { countries.getItemAtPosition(it) == "Norway" })
        edit.findViewById<View>(R.id.toolbarSaveButton).performClick()
        waitUntil { edit.isFinishing }

        // A new profile screen loads again, so the saved values are read back rather than kept in
        // memory.
        val shown = Robolectric.buildActivity(MyProfileActivity::class.java).setup().get()
        waitUntil { shown.text(R.id.textViewUserProfileName) == "Daniela Demo" }
        assertEquals("Norway", shown.text(R.id.textViewCountry))
        assertEquals("Production engineer", shown.text(R.id.textViewUserJobTitle))
    }

    /** Confirms an email change with [password] in the dialog that asks for it. */
    private fun enter(password: String) {
        // The password dialog is recognised by its field, since it has no title view that titleOf
        // checks.
        waitUntil { shown()?.findViewById<View>(R.id.editTextDialogUserVerificationPassword) != null }
        val d = shown()!!
        d.findViewById<EditText>(R.id.editTextDialogUserVerificationPassword).setText(password)
        d.findViewById<View>(R.id.btnDialogUserVerificationRight1).performClick()
    }

    @Test
    fun aSaveThatFailsKeepsTheCountryShownWhenTheScreenComesBack() {
        server()
        val profile = profile()
        profile.findViewById<View>(R.id.toolbarButton).performClick()
        // The started intent is taken at once, without a wait, and kept as a controller so the
        // screen's lifecycle can be driven below.
        val screen = Robolectric.buildActivity(EditProfileActivity::class.java, shadowOf(profile).nextStartedActivity).setup()
        screen.get().findViewById<EditText>(R.id.editTextEPEmailAddress).setText("alex@example.com")
        screen.get().findViewById<View>(R.id.toolbarSaveButton).performClick()
        enter("Demo1234")
        dialog(text(R.string.email_already_exist)).findViewById<View>(R.id.btnDialogGeneralOK).performClick()
        // Leaving and coming back must not reset the country spinner, even though the save failed.
        screen.pause().stop().restart().start().resume()
        assertEquals("Sweden", screen.get().findViewById<Spinner>(R.id.spinnerEPCountry).selectedItem)
    }

    /**
     * A row without that text view gives null, so it never matches.
     */
    private fun isTitle(row: View, title: String) = row.findViewById<TextView>(R.id.textViewJobTitle)?.text?.toString() == title

    @Test
    fun anEmailChangeAsksForThePasswordAndAWrongOneSaysSoAlsoAfterARestart() {
        server()
        val profile = profile()
        // the process restarts: what lives only in memory is gone, the stored JWT is not
        Globals.INSTANCE.setUsername("")
        User.INSTANCE.setUserUuid("")
        User.INSTANCE.setUsername("")
        profile.findViewById<View>(R.id.toolbarButton).performClick()
        val edit = next<EditProfileActivity>(profile)
        edit.findViewById<EditText>(R.id.editTextEPEmailAddress).setText("dana@example.com")
        edit.findViewById<View>(R.id.toolbarSaveButton).performClick()

        enter("Wrong1234")
        // A wrong password leaves the dialog open with an error on its field.
        waitUntil { shown()?.findViewById<EditText>(R.id.editTextDialogUserVerificationPassword)?.error != null }
        assertEquals(text(R.string.wrong_password),
                shown()!!.findViewById<EditText>(R.id.editTextDialogUserVerificationPassword).error.toString())
        // The correct password is entered in the same dialog, which is still showing.
        enter("Demo1234")
        dialog(text(R.string.email_confirmation))

        val shown = Robolectric.buildActivity(MyProfileActivity::class.java).setup().get()
        // The profile reloads the changed address from the server, so it is waited for.
        waitUntil { shown.text(R.id.textViewEmail) == "dana@example.com" }
    }
}
