package com.solmetor.group

import android.app.Activity
import android.content.Intent
import android.support.design.widget.BottomNavigationView
import android.support.v4.content.LocalBroadcastManager
import android.support.v4.view.ViewPager
import android.support.v7.widget.RecyclerView
import android.view.MenuItem
import android.view.MotionEvent
import android.view.View
import android.view.ViewGroup
import android.view.inputmethod.EditorInfo
import android.widget.EditText
import android.widget.ListView
import android.widget.Spinner
import android.widget.TextView
import com.solmetor.R
import com.solmetor.about.AboutActivity
import com.solmetor.group.adminLeft.ReportAdminLeftActivity
import com.solmetor.network.AddNewGroupUsers
import com.solmetor.network.ApiHandler
import com.solmetor.network.CreateAuthenticateTokenRequest
import com.solmetor.network.CreateCustomerGroup
import com.solmetor.network.GroupRoleData
import com.solmetor.scan.Screens
import com.solmetor.scan.click
import com.solmetor.scan.dialogWith
import com.solmetor.scan.next
import com.solmetor.scan.shows
import com.solmetor.scan.text
import com.solmetor.server
import com.solmetor.settle
import com.solmetor.stubs.ApiServer
import com.solmetor.waitUntil
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.shadow.api.Shadow
import org.robolectric.shadows.ShadowWindowManagerImpl
import java.text.SimpleDateFormat
import java.util.Date
import java.util.Locale

/**
 * A user id passed through cell3's admins into GroupRoleData; tests that pass it expect Alex Berg
 * to be listed as Admin.
 */
private const val ALEX = "5b0e7c2a-8f3d-4e61-9a57-2d4c8b1f6e93"

/** The group jobs and About, from the app's start against the REST stand-in. */
@RunWith(RobolectricTestRunner::class)
class GroupJobsTest {

    /** The JWT a user gets at login, to set up the stand-in's state through the app's own REST client before the app starts. */
    private fun jwt(user: String, password: String): String {
        // Two round trips: credentials buy an auth token, which is sent back as a "Token " header
        // to get the JWT; blockingFirst waits for each reply, and either !! fails the test if the
        // body or token is null.
        val auth = ApiHandler.userService.createAuthenticateToken(CreateAuthenticateTokenRequest(user, password)).blockingFirst().body()!!.authToken
        return ApiHandler.userService.serverCenterToken("Token $auth").blockingFirst().token!!
    }

    /** Dana's group Cell 3: Dana its admin, Alex and Sam (or [members]) its members, those in [admins] made admins. */
    private fun cell3(members: List<String> = listOf("alex@example.com", "sam@example.com"), admins: List<String> = listOf()) {
        server()
        // Dana's login; as the group's creator she becomes its admin, which the tests see as "Dana
        // Demo" with role Admin.
        val jwt = jwt("demo", "Demo1234")
        // Arguments in order: name, description, two flags, company, postcode, city, country code,
        // address lines; the About tab later shows "SE" as "Sweden" and joins company, address
        // line and "postcode city" into the address.
        val group = ApiHandler.service.createCustomerGroup(jwt, CreateCustomerGroup("Cell 3", "Tools of the 5-axis cell", true, false,
            "Demo Machining AB", "73740", "Fagersta", "SE", listOf("Verkstadsgatan 1"))).blockingFirst().body()!!.uuid
        // Members are added by email; with the default list the Members tab ends up with three
        // rows, Dana included.
        ApiHandler.service.addGroupUsers(jwt, group, AddNewGroupUsers(members)).blockingFirst()
        val admin = ApiHandler.service.getCustomerGroupRoles(jwt).blockingFirst().body()!!.first { it.name == "admin" }.uuid
        // Each entry is a user id, not an email, and is given the admin role in this group; with
        // the default empty list nobody but Dana is admin.
        for (user in admins) ApiHandler.service.changeRole(jwt, group, GroupRoleData(user, admin)).blockingFirst()
    }

    /** From the app's start: More → Groups. */
    private fun groups(user: String = "demo", password: String = "Demo1234"): GroupsMainActivity {
        // Picking More in the bottom navigation opens a dialog holding the Groups button, so
        // dialogWith finds it.
        Screens.start(user, password).findViewById<BottomNavigationView>(R.id.navigation).selectedItemId = R.id.navigation_more
        dialogWith(R.id.buttonGroups).click(R.id.buttonGroups)
        // next returns the activity started last, typed here as GroupsMainActivity by the return
        // type.
        return next()
    }

    /**
     * Returns the activity itself, so tab switches chain, as in tab(ABOUT).tab(MEMBERS) to force a
     * reload.
     */
    private fun GroupsMainActivity.tab(index: Int) = apply { findViewById<ViewPager>(R.id.viewPager).currentItem = index }

    /** The user's Members tab of Cell 3, once its three members are listed. */
    private fun members(user: String = "demo", password: String = "Demo1234") =
        groups(user, password).tab(GroupsMainActivity.GROUPS_MEMBERS_INDEX).also { waitUntil { it.roles().size == 3 } }

    /** The Members tab's rows as laid out, by the member's name. */
    private fun Activity.memberRows(): Map<String, View> {
        // The rows exist only once the RecyclerView is measured and laid out; without this
        // childCount stays 0 under Robolectric.
        val list = findViewById<RecyclerView>(R.id.groupMembers)
        list.measure(0, 0)
        // 5000 pixels of height leaves room for every row of these small lists, so none is left
        // unbound.
        list.layout(0, 0, 1000, 5000)
        // Only children with a name view count as member rows; if two rows share a name,
        // associateBy keeps the last.
        return (0 until list.childCount).map { list.getChildAt(it) }.filter { it.findViewById<View>(R.id.name) != null }
            .associateBy { it.text(R.id.name) }
    }

    /** The role the Members tab shows each member with, once the list is loaded. */
    private fun Activity.roles(): Map<String, String> = memberRows().mapValues { it.value.text(R.id.role) }

    /** The popup menu [screen] shows last, as the list of items a user taps in. */
    private fun popup(screen: Activity): ListView {
        // Set inside the polled lambda, so it has to be a var outside it.
        var list: ListView? = null
        waitUntil {
            // Window views are searched newest first, so a popup opened last wins over any older
            // one still attached.
            list = Shadow.extract<ShadowWindowManagerImpl>(screen.windowManager).views.reversed().firstNotNullOfOrNull { menuList(it) }
            list != null
        }
        // waitUntil only returns once the lambda has seen a list, so list is non-null here.
        return list!!
    }

    /**
     * Depth-first search of the view tree for the first ListView that holds menu items.
     */
    private fun menuList(view: View): ListView? = when {
        // A ListView counts only if its adapter is non-null, non-empty and its first item is a
        // MenuItem; == true turns a null adapter into false.
        view is ListView && view.adapter?.let { it.count > 0 && it.getItem(0) is MenuItem } == true -> view
        view is ViewGroup -> (0 until view.childCount).firstNotNullOfOrNull { menuList(view.getChildAt(it)) }
        else -> null
    }

    /**
     * Menu item ids in the order the popup lists them, so tests compare exact order.
     */
    private fun ListView.ids() = (0 until adapter.count).map { (adapter.getItem(it) as MenuItem).itemId }

    /** Taps the row's more button and returns the ids of the items its menu shows. */
    private fun GroupsMainActivity.menuOf(name: String): List<Int> {
        // Fails with !! if no row has that name.
        memberRows()[name]!!.click(R.id.more)
        return popup(this).ids()
    }

    /** Taps the row's more button, then the item [id] of its menu. */
    private fun GroupsMainActivity.choose(name: String, id: Int) {
        // The assertion gives a clear failure when the role does not offer the item, before its
        // index is used.
        val ids = menuOf(name)
        assertTrue(id in ids)
        // The item's position in ids matches its row in the popup, since both come from the same
        // adapter.
        popup(this).performItemClick(null, ids.indexOf(id), id.toLong())
    }

    /**
     * Taps the right-hand button of the two-button dialog, which these tests use as the confirming
     * choice.
     */
    private fun confirm() = dialogWith(R.id.btnDialogGeneralRight1).click(R.id.btnDialogGeneralRight1)

    @Test
    fun theGroupShowsItsAboutAndItsMembers() {
        cell3()
        val groups = groups()
        // The About content appears only after the group reply is applied.
        waitUntil { groups.shows(R.id.groupContent) }

        assertEquals("Cell 3", groups.text(R.id.groupName))
        assertEquals("Tools of the 5-axis cell", groups.text(R.id.groupDescription))
        assertEquals("Sweden", groups.text(R.id.country))
        // The expected month is formatted from the current date in US English, as "MMMM yyyy".
        assertEquals("Created by Dana Demo on " + SimpleDateFormat("MMMM yyyy", Locale.US).format(Date()), groups.text(R.id.groupCreatedBy))
        assertEquals("Demo Machining AB\nVerkstadsgatan 1\n73740 Fagersta", groups.text(R.id.address))
        groups.tab(GroupsMainActivity.GROUPS_MEMBERS_INDEX)
        // The whole map is compared, so an extra or missing member fails as surely as a wrong
        // role.
        waitUntil { groups.roles() == mapOf("Dana Demo" to "Admin", "Alex Berg" to "Member", "Sam Carter" to "Member") }
    }

    @Test
    fun aNewGroupHasItsCreatorAsAdminAndGoesOnToInvitingMembers() {
        // No cell3 here: Dana starts without a group, which is why the empty view shows.
        server()
        val groups = groups()
        assertTrue(groups.shows(R.id.noGroupsView))
        // the bottom navigation stays at the screen's bottom
        val navigation = groups.findViewById<View>(R.id.navigation)
        // Equal values mean the navigation's bottom edge meets its parent's bottom edge.
        assertEquals((navigation.parent as View).height, navigation.bottom)
        groups.click(R.id.buttonCreateGroup)
        val create = next<CreateGroupActivity>()
        for ((id, value) in listOf(R.id.editTextCGGroupName to "Cell 4", R.id.editTextCGDescription to "Turning cell",
                R.id.editTextCGCompanyName to "Demo Machining AB", R.id.editTextCGAddress1 to "Verkstadsgatan 1",
                R.id.editTextCGPostcode to "73740", R.id.editTextCGCity to "Fagersta"))
            create.findViewById<EditText>(id).setText(value)
        create.click(R.id.toolbarSaveButton)

        // Saving the new group moves on to inviting members; closing that screen unused must end
        // it and return to Groups.
        Screens.finished(next<InviteMembersToGroupActivity>().also { it.click(R.id.buttonCGAMCloseView) })
        waitUntil { groups.shows(R.id.groupContent) }
        assertEquals("Cell 4", groups.text(R.id.groupName))
        // The toolbar more button shows because the creator is the new group's admin.
        assertTrue(groups.shows(R.id.toolbarMoreButton))
    }

    @Test
    fun anAdminEditsTheGroup() {
        cell3()
        val groups = groups()
        waitUntil { groups.shows(R.id.groupContent) }
        groups.click(R.id.toolbarMoreButton)
        val menu = popup(groups)
        // The popup opened from the toolbar is found the same way as a row's menu; the item's
        // position comes from its id.
        menu.performItemClick(null, menu.ids().indexOf(R.id.edit_group), 0)
        val edit = next<EditGroupActivity>()
        waitUntil { edit.text(R.id.editTextEGGroupName) == "Cell 3" }
        // The spinner shows the country's name, not the "SE" code stored with the group.
        assertEquals("Sweden", edit.findViewById<Spinner>(R.id.spinnerEGCountry).selectedItem)

        edit.findViewById<EditText>(R.id.editTextEGDescription).setText("Milling tools of cell 3")
        edit.click(R.id.toolbarSaveButton)
        Screens.finished(edit)
        waitUntil { groups.text(R.id.groupDescription) == "Milling tools of cell 3" }
        assertEquals("Sweden", groups.text(R.id.country))
    }

    @Test
    fun anAdminInvitesMembersByEmail() {
        // Only Alex is added, so Sam can be invited and then seen arriving.
        cell3(members = listOf("alex@example.com"))
        val groups = groups().tab(GroupsMainActivity.GROUPS_MEMBERS_INDEX)
        groups.click(R.id.toolbarMoreButton)
        val invite = next<InviteMembersToGroupActivity>()
        // The editor action adds the typed address to the list below; the row shows it in lower
        // case, as the assertion expects.
        invite.findViewById<EditText>(R.id.editTextCGAMEmailAddress).apply { setText("Sam@Example.com") }.onEditorAction(EditorInfo.IME_ACTION_NEXT)
        assertEquals("sam@example.com", invite.findViewById<ViewGroup>(R.id.emailListLayout).getChildAt(0).text(R.id.memberEmailAddress))

        invite.click(R.id.buttonCGAMSendInvites)
        Screens.finished(invite)
        // Sending the invites adds Sam to the group, so his row appears with the Member role.
        waitUntil { groups.roles()["Sam Carter"] == "Member" }
    }

    @Test
    fun invitesAreCheckedAndPendingOnesAreNotDroppedUnasked() {
        cell3()
        groups().tab(GroupsMainActivity.GROUPS_MEMBERS_INDEX).click(R.id.toolbarMoreButton)
        val invite = next<InviteMembersToGroupActivity>()
        val email = invite.findViewById<EditText>(R.id.editTextCGAMEmailAddress)
        // Shadows the imported next inside this test; clearing the error first makes each call
        // return only the error its own entry caused.
        fun next(text: String): String? {
            email.error = null
            email.setText(text)
            email.onEditorAction(EditorInfo.IME_ACTION_NEXT)
            return email.error?.toString()
        }

        // Sending with nothing in the list sets the error on the email field.
        invite.click(R.id.buttonCGAMSendInvites)
        assertEquals(invite.getString(R.string.please_add_email_address), email.error.toString())
        assertEquals(invite.getString(R.string.email_is_missing), next(""))
        assertEquals(invite.getString(R.string.enter_a_valid_email), next("kim@example"))
        next("kim@example.com")
        assertEquals(invite.getString(R.string.user_added_already_to_list), next("KIM@example.com "))
        // Back with an invite still unsent asks first, through a two-button dialog, and leaves the
        // screen open.
        invite.onBackPressed()
        assertEquals(invite.getString(R.string.unsent_invites_title), dialogWith(R.id.textViewDialogGeneralTwoButtonTitle).text(R.id.textViewDialogGeneralTwoButtonTitle))
        assertFalse(invite.isFinishing)
    }

    @Test
    fun aTapBesideTheFieldsBeforeAnyIsUsedOnlyHidesTheKeyboard() {
        cell3()
        groups().tab(GroupsMainActivity.GROUPS_MEMBERS_INDEX).click(R.id.toolbarMoreButton)
        val invite = next<InviteMembersToGroupActivity>()
        // A down event at (1, 1), before any field is used.
        val tap = MotionEvent.obtain(0, 0, MotionEvent.ACTION_DOWN, 1f, 1f, 0)
        // dispatchTouchEvent returning true means the container took the tap.
        assertTrue(invite.findViewById<View>(R.id.viewContainerCGAM).dispatchTouchEvent(tap))
    }

    @Test
    fun anAdminMakesAMemberAdminThenLeavesTheAdminRole() {
        cell3()
        val groups = members()
        // the only admin has no menu on their own row
        assertEquals(View.INVISIBLE, groups.memberRows()["Dana Demo"]!!.findViewById<View>(R.id.more).visibility)

        // The menu must offer the item, or choose fails its assertion before tapping.
        groups.choose("Alex Berg", R.id.assign_admin_rights)
        assertEquals("Give Alex Berg admin rights for this group?", dialogWith(R.id.btnDialogGeneralRight1).text(R.id.textViewDialogGeneralTwoButtonDescription))
        confirm()
        waitUntil { groups.roles()["Alex Berg"] == "Admin" }

        groups.choose("Dana Demo", R.id.leave_admin_role)
        // Here the check is on the confirm button's text rather than the dialog's description.
        assertEquals(groups.getString(R.string.group_leave_admin_role_confirm), dialogWith(R.id.btnDialogGeneralRight1).text(R.id.btnDialogGeneralRight1))
        confirm()
        waitUntil { groups.roles()["Dana Demo"] == "Member" }
        // Once Dana is no longer admin, the toolbar more button is hidden.
        assertFalse(groups.shows(R.id.toolbarMoreButton))
    }

    @Test
    fun anAdminTakesAnotherAdminsRightsAndRemovesAMember() {
        // Alex is admin from the start, so his row offers remove_admin_rights.
        cell3(admins = listOf(ALEX))
        val groups = groups().tab(GroupsMainActivity.GROUPS_MEMBERS_INDEX)
        waitUntil { groups.roles()["Alex Berg"] == "Admin" }

        groups.choose("Alex Berg", R.id.remove_admin_rights)
        assertEquals(groups.getString(R.string.group_remove_admin_rights_confirm), dialogWith(R.id.btnDialogGeneralRight1).text(R.id.btnDialogGeneralRight1))
        confirm()
        waitUntil { groups.roles()["Alex Berg"] == "Member" }

        groups.choose("Sam Carter", R.id.group_remove_user)
        confirm()
        // Sam's removal is checked through the whole map: only Dana and Alex remain.
        waitUntil { groups.roles() == mapOf("Dana Demo" to "Admin", "Alex Berg" to "Member") }
    }

    @Test
    fun aMemberLeavesTheGroup() {
        cell3()
        // Sam logs in as a plain member, so his own row offers leave_group.
        val groups = members("sam", "Sam12345")
        groups.choose("Sam Carter", R.id.leave_group)
        confirm()
        waitUntil { groups.shows(R.id.noGroupsView) }
        // With no group left, the action bar title falls back to the generic Groups string.
        assertEquals(groups.getString(R.string.groups), groups.text(R.id.actionbar_title))
    }

    @Test
    fun aMemberRequestsAdminRightsWithAComment() {
        cell3()
        val groups = members("sam", "Sam12345")
        groups.choose("Dana Demo", R.id.request_admin_rights)
        val dialog = dialogWith(R.id.editTextDialogGeneralTwoButtonComment)
        val comment = dialog.findViewById<EditText>(R.id.editTextDialogGeneralTwoButtonComment)

        comment.setText("I run the cell now")
        dialog.click(R.id.btnDialogWithCommentGeneralRight1)
        assertEquals(groups.getString(R.string.comment_min_length, 25), comment.error.toString())
        // This comment has 33 characters, enough to pass the length check.
        comment.setText("I run the cell on the night shift")
        dialog.click(R.id.btnDialogWithCommentGeneralRight1)
        val sent = dialogWith(R.id.btnDialogGeneralOK)
        assertEquals(groups.getString(R.string.group_request_admin_rights_success_dialog_title), sent.text(R.id.textViewDialogTitle))
        assertEquals(groups.getString(R.string.group_request_admin_rights_success_dialog_message), sent.text(R.id.textViewDialogDescription))
        sent.click(R.id.btnDialogGeneralOK)

        groups.choose("Dana Demo", R.id.request_admin_rights)
        val again = dialogWith(R.id.editTextDialogGeneralTwoButtonComment)
        again.findViewById<EditText>(R.id.editTextDialogGeneralTwoButtonComment).setText("I run the cell on the night shift")
        again.click(R.id.btnDialogWithCommentGeneralRight1)
        // The second request for the same admin is answered with the already-requested message
        // instead of success.
        waitUntil { dialogWith(R.id.btnDialogGeneralOK).text(R.id.textViewDialogDescription) ==
                groups.getString(R.string.group_request_admin_rights_already_request_error_dialog_message) }
    }

    /** Reports Dana as gone from Sam's Members tab, Alex the new admin, and returns the answer's dialog title. */
    private fun GroupsMainActivity.reportDanaLeft(): String {
        // Only a member sees Dana as gone; the row's menu offers report_admin_left.
        choose("Dana Demo", R.id.report_admin_left)
        val report = next<ReportAdminLeftActivity>()
        val list = report.findViewById<RecyclerView>(R.id.groupMembers)
        list.measure(0, 0)
        list.layout(0, 0, 1000, 5000)
        // Starts at index 1, skipping the list's first child, so rows holds just the members
        // offered as new admin.
        val rows = (1 until list.childCount).map { list.getChildAt(it) }
        assertEquals(listOf("Alex Berg", "Sam Carter"), rows.map { it.text(R.id.nameTxt) })
        // Sam's own row is marked with the new-admin-my-account string in place of a role.
        assertEquals(report.getString(R.string.t_new_admin_my_account), rows[1].text(R.id.roleTxt))
        // Tapping Alex's row picks him as the new admin and moves on to the summary with the send
        // button.
        rows[0].performClick()

        // The send button only exists once the summary for the picked admin has been shown.
        waitUntil { report.findViewById<View>(R.id.buttonRALSend) != null }
        assertEquals("Alex Berg", report.findViewById<View>(R.id.includeItemNewAdmin).text(R.id.name))
        assertEquals("Dana Demo", report.findViewById<View>(R.id.includeItemOldAdmin).text(R.id.name))
        report.click(R.id.buttonRALSend)
        val answer = dialogWith(R.id.btnDialogGeneralOK)
        // The title tells a first report apart from a repeat; the caller asserts which one it got.
        val title = answer.text(R.id.textViewDialogTitle)
        answer.click(R.id.btnDialogGeneralOK)
        Screens.finished(report)
        return title
    }

    @Test
    fun aMemberReportsThatTheAdminLeftAndNamesTheNewOne() {
        cell3()
        val groups = members("sam", "Sam12345")
        // The first report is accepted; the second for the same admin gets the already-reported
        // title.
        assertEquals(groups.getString(R.string.report_admin_left_sent_title), groups.reportDanaLeft())
        assertEquals(groups.getString(R.string.report_admin_left_already_reported_title), groups.reportDanaLeft())
    }

    @Test
    fun moreAboutNamesTheAppAndItsVersion() {
        server()
        Screens.start().findViewById<BottomNavigationView>(R.id.navigation).selectedItemId = R.id.navigation_more
        dialogWith(R.id.textViewAbout).click(R.id.textViewAbout)
        // The About screen joins the app's name and version into one line.
        assertEquals("Solmetor, version 2.1.5", next<AboutActivity>().text(R.id.textViewAppVersion))
    }

    @Test
    fun eachRowsMenuOffersWhatTheRolesAllow() {
        cell3(admins = listOf(ALEX))
        val admin = members()
        assertTrue(admin.shows(R.id.toolbarMoreButton))
        // Dana, still an admin while Alex is one too, may leave the admin role, and her own row
        // has a menu.
        assertEquals(listOf(R.id.leave_admin_role, R.id.leave_group), admin.menuOf("Dana Demo"))
        assertEquals(listOf(R.id.remove_admin_rights, R.id.report_admin_left, R.id.group_remove_user), admin.menuOf("Alex Berg"))
        assertEquals(listOf(R.id.assign_admin_rights, R.id.group_remove_user), admin.menuOf("Sam Carter"))

        val member = members("sam", "Sam12345")
        assertFalse(member.shows(R.id.toolbarMoreButton))
        // A member sees request and report items on an admin's row, but no removal or role
        // changes.
        assertEquals(listOf(R.id.request_admin_rights, R.id.report_admin_left), member.menuOf("Alex Berg"))
        assertEquals(listOf(R.id.leave_group), member.menuOf("Sam Carter"))
    }

    @Test
    fun aNewGroupNeedsEachFieldAndANameNotTakenInTheCompany() {
        server()
        // Alex's group has the same company as the one Dana fills in, so its name counts as taken.
        val alex = jwt("alex", "Alex1234")
        val cell3 = ApiHandler.service.createCustomerGroup(alex, CreateCustomerGroup("Cell 3", "Tools of the 5-axis cell", true, false,
            "Demo Machining AB", "73740", "Fagersta", "SE", listOf("Verkstadsgatan 1"))).blockingFirst().body()!!.uuid
        groups().click(R.id.buttonCreateGroup)
        val create = next<CreateGroupActivity>()
        val name = create.findViewById<EditText>(R.id.editTextCGGroupName)
        create.findViewById<EditText>(R.id.editTextCGCompanyName).setText("Demo Machining AB")

        // Focus leaving the name field triggers the name check; "cell 3" in lower case still
        // clashes with "Cell 3".
        name.requestFocus()
        name.setText("cell 3")
        create.findViewById<EditText>(R.id.editTextCGDescription).requestFocus()
        waitUntil { name.error?.toString() == create.getString(R.string.group_name_exist) }
        name.setText("Cell 4")
        // Saving with the description empty marks it as required before anything is sent.
        create.click(R.id.toolbarSaveButton)
        assertEquals(create.getString(R.string.required), create.findViewById<EditText>(R.id.editTextCGDescription).error.toString())

        name.setText("Cell 3")
        for ((id, value) in listOf(R.id.editTextCGDescription to "Milling", R.id.editTextCGAddress1 to "Verkstadsgatan 1",
                R.id.editTextCGPostcode to "73740", R.id.editTextCGCity to "Fagersta"))
            create.findViewById<EditText>(id).setText(value)
        // The old error is cleared so the wait below can only pass on an error set by this save.
        name.error = null
        create.click(R.id.toolbarSaveButton)
        waitUntil { name.error?.toString() == create.getString(R.string.group_name_exist) }

        // meanwhile Alex has added Dana to his group
        ApiHandler.service.addGroupUsers(alex, cell3, AddNewGroupUsers(listOf("demo@example.com"))).blockingFirst()
        // A name not taken now passes, yet the save is refused because Dana is already a member of
        // another group.
        name.setText("Cell 4")
        create.click(R.id.toolbarSaveButton)
        assertEquals(create.getString(R.string.user_already_member_title), dialogWith(R.id.btnDialogGeneralOK).text(R.id.textViewDialogTitle))
        // The refusal leaves the create screen open.
        assertFalse(create.isFinishing)
    }

    @Test
    fun theGroupsRowIsHiddenFromAUserWithoutAGroupWhoMayNotCreateOne() {
        server()
        Screens.start("sam", "Sam12345").findViewById<BottomNavigationView>(R.id.navigation).selectedItemId = R.id.navigation_more
        // Sam has no group and may not create one, so the Groups row is GONE in the More dialog.
        assertEquals(View.GONE, dialogWith(R.id.containerGroup).findViewById<View>(R.id.containerGroup).visibility)
    }

    @Test
    fun aMemberListReloadThatIsRefusedKeepsTheGroupForAReport() {
        cell3()
        val groups = members("sam", "Sam12345")
        // the stand-in forgets its sessions: the list's next reload is refused
        ApiServer.shared().reset()
        // The Members fragment's progress view shows while its list is loading.
        val progress = groups.supportFragmentManager.fragments.first { it is GroupMembersFragment }.view!!.findViewById<View>(R.id.progress)
        // Holding the monitor keeps the reload's reply back, so the progress view can be seen in
        // its visible state.
        synchronized(ApiServer.shared()) {
            // Leaving the Members tab and coming back starts the reload.
            groups.tab(GroupsMainActivity.GROUPS_ABOUT_INDEX).tab(GroupsMainActivity.GROUPS_MEMBERS_INDEX)
            waitUntil { progress.visibility == View.VISIBLE }
        }
        // After the monitor is released, the refused reply still hides the progress view.
        waitUntil { progress.visibility == View.GONE }

        // The group survives the refused reload, so the report menu still works and its screen
        // starts.
        groups.choose("Dana Demo", R.id.report_admin_left)
        next<ReportAdminLeftActivity>()
    }

    @Test
    fun theGroupsScreenLeftBeforeItsRepliesComeBackTakesThemQuietly() {
        cell3()
        Screens.start().findViewById<BottomNavigationView>(R.id.navigation).selectedItemId = R.id.navigation_more
        dialogWith(R.id.buttonGroups).click(R.id.buttonGroups)
        // the stand-in answers no request while the test holds it
        synchronized(ApiServer.shared()) {
            // Only the screen's start happens under the monitor; every reply it asks for stays
            // pending.
            val groups = next<GroupsMainActivity>()
            // Both tabs' fragments must be resumed before the extra broadcasts, so each one has a
            // request out.
            waitUntil { groups.supportFragmentManager.fragments.count { (it is AboutGroupFragment || it is GroupMembersFragment) && it.isResumed } == 2 }
            // each tab asks again while its first request is still out
            listOf("UPDATE_USER_GROUP_INFO", "UPDATE_USER_MEMBER_LIST").forEach { LocalBroadcastManager.getInstance(groups).sendBroadcastSync(Intent(it)) }
            // The screen is closed while all of its requests are still unanswered.
            groups.onBackPressed()
            Screens.finished(groups)
        }
        // the held replies come back to the fragments of a screen already gone
        settle()
    }
}
