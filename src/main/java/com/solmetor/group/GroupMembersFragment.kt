/*
 * Shows the members of the user's current group in a list and lets the user act on them through a
 * popup menu on each row. getMembersInGroup fetches the group on an IO thread, caches the response
 * in groupData and hands its members to the adapter on the main thread. It runs on every resume,
 * on each UPDATE_USER_MEMBER_LIST local broadcast, and after most successful actions. When the
 * adapter reports a tap, onMore builds a menu that depends on whose row it is and on the user's
 * admin flag. Each menu item opens a confirmation dialog whose request shares one progress bar.
 * The host activity must implement OnGroupMembersFragmentListener and is told the admin flag at
 * the start of every fetch.
 */
package com.solmetor.group

import android.content.BroadcastReceiver
import android.content.Context
import android.content.Intent
import android.content.IntentFilter
import android.os.Bundle
import android.os.Handler
import android.support.v4.app.Fragment
import android.support.v4.content.LocalBroadcastManager
import android.support.v7.view.ContextThemeWrapper
import android.support.v7.widget.LinearLayoutManager
import android.support.v7.widget.PopupMenu
import android.support.v7.widget.RecyclerView
import android.util.Log
import android.view.Gravity
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import android.widget.Button
import android.widget.EditText
import android.widget.ProgressBar
import android.widget.TextView
import com.solmetor.BaseActivity.Companion.sharedPrefs
import com.solmetor.R
import com.solmetor.group.adminLeft.ReportAdminLeftActivity
import com.solmetor.network.ApiHandler
import com.solmetor.network.GroupDataResponse
import com.solmetor.network.GroupRoleData
import com.solmetor.network.GroupUsersData
import com.solmetor.network.RequestAdminRights
import com.solmetor.network.UserData
import com.solmetor.util.ConstantsKt.UPDATE_USER_MEMBER_LIST
import com.solmetor.util.CustomDialogs
import com.solmetor.util.CustomProgressBar
import com.solmetor.util.Globals
import com.solmetor.util.Globals.INSTANCE as Globals
import com.solmetor.util.MyLog.Companion as MyLog
import com.solmetor.util.User
import com.solmetor.util.User.INSTANCE as User
import com.solmetor.util.UserKt.userGroupClear
import io.reactivex.android.schedulers.AndroidSchedulers
import io.reactivex.disposables.Disposable
import io.reactivex.schedulers.Schedulers
import java.net.HttpURLConnection

/**
 * A simple [Fragment] subclass.
 * Use the [GroupMembersFragment.newInstance] factory method to
 * create an instance of this fragment.
 *
 */
class GroupMembersFragment : Fragment() {
    /**
     * Set in onAttach and cleared in onDetach; while it is null, updateToolBarIcon does nothing.
     */
    private var mListenerGroupMembers: OnGroupMembersFragmentListener? = null

    /**
     * Built once in onCreate and reused by every view that onCreateView inflates, so a recreated
     * view shows the same adapter; its row callback is onMore.
     */
    private lateinit var groupMembersAdapter: GroupMembersAdapter
    /**
     * Shared by every action dialog, so only one request's progress is shown at a time.
     */
    private lateinit var customProgress: CustomProgressBar
    /**
     * Non-null only after a response with a body has arrived; the report-admin-left item passes it
     * on with a non-null assertion.
     */
    var groupData: GroupDataResponse? = null
    /**
     * Holds only the member fetch, so a new fetch can cancel the previous one and onDestroyView
     * can cancel a pending one; action requests are not stored here.
     */
    private var membersRequest: Disposable? = null

    /**
     * Always reports the admin flag to the host first. If the current group uuid is empty, it
     * stops there: no request is made and the spinner is not touched. Otherwise it shows the
     * spinner, sends the request on an IO thread and handles the result on the main thread,
     * replacing the list only on a usable response.
     */
    internal fun getMembersInGroup() {
        updateToolBarIcon()
        val userGroupUuid = User.userCurrentGroupUuid
        if (userGroupUuid.isNotEmpty()) {
            // Requires the view to exist; the callers reach it from onResume or the receiver,
            // which is registered only while the fragment is resumed.
            view!!.findViewById<ProgressBar>(R.id.progress).visibility = View.VISIBLE
            // Cancelling the previous fetch means only the latest response updates the list. For
            // example, a broadcast that arrives while the onResume fetch is still in flight
            // cancels that first fetch.
            membersRequest?.dispose()
            membersRequest = ApiHandler.service.getGroup(sharedPrefs.token, userGroupUuid)
                .subscribeOn(Schedulers.io())
                .observeOn(AndroidSchedulers.mainThread())
                .subscribe({
                    // This is replaced by each successful response's body; an unsuccessful one has
                    // none and keeps the group data of the rows still listed.
                    groupData = it.body() ?: groupData
                    view!!.findViewById<ProgressBar>(R.id.progress).visibility = View.GONE
                    val members = groupData?.members
                    // Members are read from groupData, so a successful response with no body shows
                    // the previously cached members again. With no cached data, members is null
                    // and the else branch logs instead.
                    if (it.isSuccessful && members != null) {
                        // The group's owner is passed as the adapter's currentUser argument.
                        groupMembersAdapter.setUsers(users = members, currentUser = groupData!!.owner)
                    } else {
                        MyLog.d("Tag", it.errorBody()?.string().toString())
                    }
                }, {
                    MyLog.d(TAG, Log.getStackTraceString(it))
                    view!!.findViewById<ProgressBar>(R.id.progress).visibility = View.GONE
                })
        }
    }

    /**
     * Called by the adapter with the row's user and the tapped view, which anchors the popup at
     * its end edge. Nothing is shown for a null user or when the fragment has no activity.
     */
    private fun onMore(user: UserData?, view: View) {
        if (user != null && activity != null) {
            val popUpMoreMenu =
                PopupMenu(ContextThemeWrapper(activity, R.style.popupMenuStyle), view, Gravity.END)
            val popupMenuInflater = popUpMoreMenu.menuInflater

            popupMenuInflater.inflate(R.menu.groups_popup_member_list_menu, popUpMoreMenu.menu)

            // All seven items are hidden first, so only the ones enabled below appear, whatever
            // the menu resource makes visible by default.
            popUpMoreMenu.menu.findItem(R.id.leave_admin_role)?.isVisible = false
            popUpMoreMenu.menu.findItem(R.id.leave_group)?.isVisible = false
            popUpMoreMenu.menu.findItem(R.id.assign_admin_rights)?.isVisible = false
            popUpMoreMenu.menu.findItem(R.id.group_remove_user)?.isVisible = false
            popUpMoreMenu.menu.findItem(R.id.remove_admin_rights)?.isVisible = false
            popUpMoreMenu.menu.findItem(R.id.report_admin_left)?.isVisible = false
            popUpMoreMenu.menu.findItem(R.id.request_admin_rights)?.isVisible = false

            // Own row: leave group is always offered, and leave admin role only when the first
            // role is named "admin". Only roles[0] is checked, so the list must hold at least one
            // role or the indexing throws.
            if (user.uuid == User.userUuid) {
                popUpMoreMenu.menu.findItem(R.id.leave_group)?.isVisible = true
                popUpMoreMenu.menu.findItem(R.id.leave_admin_role)?.isVisible = user.roles[0].name == "admin"
            } else {
                popUpMoreMenu.menu.findItem(R.id.group_remove_user)?.isVisible = User.isAdminOfCurrentGroup
                if (user.roles[0].name != "admin") {
                    popUpMoreMenu.menu.findItem(R.id.assign_admin_rights)?.isVisible = User.isAdminOfCurrentGroup
                    popUpMoreMenu.menu.findItem(R.id.report_admin_left)?.isVisible = false
                } else {
                    popUpMoreMenu.menu.findItem(R.id.remove_admin_rights)?.isVisible = User.isAdminOfCurrentGroup
                    popUpMoreMenu.menu.findItem(R.id.report_admin_left)?.isVisible = true
                    popUpMoreMenu.menu.findItem(R.id.request_admin_rights)?.isVisible = !User.isAdminOfCurrentGroup
                }
            }

            // Every click maps to one dialog or screen and returns true, marking the click as
            // handled.
            popUpMoreMenu.setOnMenuItemClickListener {
                when (it.itemId) {
                    R.id.leave_admin_role -> {
                        displayLeaveAdminDialog(uuid = user.uuid)
                    }
                    R.id.leave_group -> {
                        displayLeaveGroupDialog()
                    }
                    R.id.assign_admin_rights -> {
                        displayAssignAdminRightsDialog(firstName = user.first_name, lastName = user.last_name, uuid = user.uuid)
                    }
                    R.id.remove_admin_rights -> {
                        displayRemoveAdminRightsDialog(firstName = user.first_name, lastName = user.last_name, uuid = user.uuid)
                    }
                    R.id.group_remove_user -> {
                        displayRemoveUserDialog(firstName = user.first_name, lastName = user.last_name, uuid = user.uuid)
                    }
                    R.id.request_admin_rights -> {
                        displayRequestAdminRightsDialog()
                    }
                    R.id.report_admin_left -> {
                        // The report screen receives the group data from the most recent
                        // successful fetch, not a fresh one.
                        startActivity(ReportAdminLeftActivity.getStartIntent(context = activity!!.applicationContext,
                            userData = user,
                            groupData = groupData!!))
                    }
                }
                true
            }

            popUpMoreMenu.show()
        }
    }

    /**
     * On confirm, sends changeRole with the admin role uuid for the given member. On success the
     * tick stays visible for 1000 ms, then the progress is hidden and the list refetched. A failed
     * response or an error only hides the progress, with no message to the user.
     */
    private fun displayAssignAdminRightsDialog(firstName: String, lastName: String, uuid: String) {
        if (activity != null) {
            val customDialogs = CustomDialogs()
            val dialog = customDialogs.generalDialogTwoButton(activity!!)

            dialog.findViewById<TextView>(R.id.textViewDialogGeneralTwoButtonTitle).text =
                getString(R.string.group_assign_admin_rights_title)
            dialog.findViewById<TextView>(R.id.textViewDialogGeneralTwoButtonDescription).text =
                getString(R.string.group_assign_admin_rights_description, firstName, lastName)

            dialog.findViewById<Button>(R.id.btnDialogGeneralRight1).text =
                getString(R.string.group_assign_admin_rights_confirm)
            dialog.findViewById<Button>(R.id.btnDialogGeneralLeft2).text = getString(R.string.cancel)

            dialog.findViewById<Button>(R.id.btnDialogGeneralRight1).setOnClickListener {
                dialog.dismiss()
                customProgress.show("", true, false)
                ApiHandler.service.changeRole(sharedPrefs.token, User.userCurrentGroupUuid, GroupRoleData(uuid, Globals.adminRoleUuid))
                    .subscribeOn(Schedulers.io())
                    .observeOn(AndroidSchedulers.mainThread())
                    .subscribe({
                        if (it.isSuccessful) {
                            customProgress.showTick()

                            // Handler() binds to the current thread's looper, which is the main
                            // thread here because results are observed on
                            // AndroidSchedulers.mainThread().
                            Handler().postDelayed({
                                customProgress.notShow()
                                getMembersInGroup()
                            }, 1000)
                        } else {
                            customProgress.notShow()
                        }
                    }, {
                        customProgress.notShow()
                    })
            }

            dialog.findViewById<Button>(R.id.btnDialogGeneralLeft2).setOnClickListener {
                dialog.dismiss()
            }

            dialog.show()
        }
    }

    /**
     * Demotes the given member, who is the user themself since the item appears only on their own
     * row, to the default role uuid. After success it also clears the local admin flag.
     */
    private fun displayLeaveAdminDialog(uuid: String) {
        if(activity != null) {
            val customDialogs = CustomDialogs()
            val dialog = customDialogs.generalDialogTwoButton(activity!!)

            dialog.findViewById<TextView>(R.id.textViewDialogGeneralTwoButtonTitle).text =
                getString(R.string.group_leave_admin_role_title)
            dialog.findViewById<TextView>(R.id.textViewDialogGeneralTwoButtonDescription).text =
                getString(R.string.group_leave_admin_role_description)

            dialog.findViewById<Button>(R.id.btnDialogGeneralRight1).text =
                getString(R.string.group_leave_admin_role_confirm)
            dialog.findViewById<Button>(R.id.btnDialogGeneralLeft2).text = getString(R.string.cancel)

            dialog.findViewById<Button>(R.id.btnDialogGeneralRight1).setOnClickListener {
                dialog.dismiss()
                customProgress.show("", true, false)
                ApiHandler.service.changeRole(sharedPrefs.token, User.userCurrentGroupUuid, GroupRoleData(uuid, Globals.defaultRoleUuid))
                    .subscribeOn(Schedulers.io())
                    .observeOn(AndroidSchedulers.mainThread())
                    .subscribe({
                        if (it.isSuccessful) {
                            customProgress.showTick()

                            Handler().postDelayed({
                                customProgress.notShow()
                                // The flag is cleared before getMembersInGroup because that call
                                // first reports it to the host; menus built afterwards also hide
                                // admin-only items.
                                User.isAdminOfCurrentGroup = false
                                getMembersInGroup()
                            }, 1000)
                        } else {
                            customProgress.notShow()
                        }
                    }, {
                        customProgress.notShow()
                    })
            }

            dialog.findViewById<Button>(R.id.btnDialogGeneralLeft2).setOnClickListener {
                dialog.dismiss()
            }

            dialog.show()
        }
    }

    /**
     * Leaves the current group. On success, after the 1000 ms tick it calls userGroupClear instead
     * of refetching members; on failure it only hides the progress.
     */
    private fun displayLeaveGroupDialog() {
        if(activity != null) {
            val customDialogs = CustomDialogs()
            val dialog = customDialogs.generalDialogTwoButton(activity!!)

            dialog.findViewById<TextView>(R.id.textViewDialogGeneralTwoButtonTitle).text =
                getString(R.string.group_leave_group_title)
            dialog.findViewById<TextView>(R.id.textViewDialogGeneralTwoButtonDescription).text =
                getString(R.string.group_leave_group_description)

            dialog.findViewById<Button>(R.id.btnDialogGeneralRight1).text =
                getString(R.string.group_leave_group_confirm)
            dialog.findViewById<Button>(R.id.btnDialogGeneralLeft2).text = getString(R.string.cancel)
            dialog.findViewById<Button>(R.id.btnDialogGeneralRight1).setOnClickListener {
                dialog.dismiss()
                customProgress.show("", true, false)
                ApiHandler.service.leaveGroup(sharedPrefs.token, User.userCurrentGroupUuid)
                    .subscribeOn(Schedulers.io())
                    .observeOn(AndroidSchedulers.mainThread())
                    .subscribe({
                        if (it.isSuccessful) {
                            customProgress.showTick()

                            Handler().postDelayed({
                                customProgress.notShow()
                                userGroupClear()
                            }, 1000)
                        } else {
                            customProgress.notShow()
                        }
                    }, {
                        customProgress.notShow()
                    })
            }

            dialog.findViewById<Button>(R.id.btnDialogGeneralLeft2).setOnClickListener {
                dialog.dismiss()
            }

            dialog.show()
        }
    }

    /**
     * Same request as leaving the admin role, but for another member, so the local admin flag is
     * left unchanged.
     */
    private fun displayRemoveAdminRightsDialog(firstName: String, lastName: String, uuid: String) {
        if(activity != null) {
            val customDialogs = CustomDialogs()
            val dialog = customDialogs.generalDialogTwoButton(activity!!)

            dialog.findViewById<TextView>(R.id.textViewDialogGeneralTwoButtonTitle).text =
                getString(R.string.group_remove_admin_rights_title)
            dialog.findViewById<TextView>(R.id.textViewDialogGeneralTwoButtonDescription).text =
                getString(R.string.group_remove_admin_rights_description, firstName, lastName)

            dialog.findViewById<Button>(R.id.btnDialogGeneralRight1).text =
                getString(R.string.group_remove_admin_rights_confirm)
            dialog.findViewById<Button>(R.id.btnDialogGeneralLeft2).text = getString(R.string.cancel)

            dialog.findViewById<Button>(R.id.btnDialogGeneralRight1).setOnClickListener {
                dialog.dismiss()
                customProgress.show("", true, false)
                ApiHandler.service.changeRole(sharedPrefs.token, User.userCurrentGroupUuid, GroupRoleData(uuid, Globals.defaultRoleUuid))
                    .subscribeOn(Schedulers.io())
                    .observeOn(AndroidSchedulers.mainThread())
                    .subscribe({
                        if (it.isSuccessful) {
                            customProgress.showTick()

                            Handler().postDelayed({
                                customProgress.notShow()
                                getMembersInGroup()
                            }, 1000)
                        } else {
                            customProgress.notShow()
                        }
                    }, {
                        customProgress.notShow()
                    })
            }

            dialog.findViewById<Button>(R.id.btnDialogGeneralLeft2).setOnClickListener {
                dialog.dismiss()
            }

            dialog.show()
        }
    }

    /**
     * Sends the single uuid wrapped in a one-element list; on success, after the tick, the list is
     * refetched.
     */
    private fun displayRemoveUserDialog(firstName: String, lastName: String, uuid: String) {
        if(activity != null) {
            val customDialogs = CustomDialogs()
            val dialog = customDialogs.generalDialogTwoButton(activity!!)

            dialog.findViewById<TextView>(R.id.textViewDialogGeneralTwoButtonTitle).text =
                getString(R.string.group_remove_user_title)
            dialog.findViewById<TextView>(R.id.textViewDialogGeneralTwoButtonDescription).text =
                getString(R.string.group_remove_user_description, firstName, lastName)

            dialog.findViewById<Button>(R.id.btnDialogGeneralRight1).text =
                getString(R.string.group_remove_user_confirm)
            dialog.findViewById<Button>(R.id.btnDialogGeneralLeft2).text = getString(R.string.cancel)

            dialog.findViewById<Button>(R.id.btnDialogGeneralRight1).setOnClickListener {
                dialog.dismiss()
                customProgress.show("", true, false)
                ApiHandler.service.removeUserFromGroup(sharedPrefs.token, User.userCurrentGroupUuid, GroupUsersData(listOf(uuid)))
                    .subscribeOn(Schedulers.io())
                    .observeOn(AndroidSchedulers.mainThread())
                    .subscribe({
                        if (it.isSuccessful) {
                            customProgress.showTick()

                            Handler().postDelayed({
                                customProgress.notShow()
                                getMembersInGroup()
                            }, 1000)
                        } else {
                            customProgress.notShow()
                        }
                    }, {
                        customProgress.notShow()
                    })
            }

            dialog.findViewById<Button>(R.id.btnDialogGeneralLeft2).setOnClickListener {
                dialog.dismiss()
            }

            dialog.show()
        }
    }

    /**
     * Uses the dialog variant with a comment field. The send button requires a comment of at least
     * 25 characters; a shorter comment keeps the dialog open with an error on the field, and
     * nothing is sent.
     */
    private fun displayRequestAdminRightsDialog() {
        if(activity != null) {
            val customDialogs = CustomDialogs()
            val dialog = customDialogs.generalDialogTwoButtonWithComment(activity!!)

            dialog.findViewById<TextView>(R.id.textViewDialogGeneralTwoButtonWithCommentTitle).text =
                getString(R.string.group_request_admin_rights_title)
            dialog.findViewById<TextView>(R.id.textViewDialogGeneralTwoButtonWithCommentDescription).text =
                getString(R.string.group_request_admin_rights_description)

            dialog.findViewById<Button>(R.id.btnDialogWithCommentGeneralRight1).text =
                getString(R.string.send)
            dialog.findViewById<Button>(R.id.btnDialogWithCommentGeneralLeft2).text =
                getString(R.string.cancel)

            dialog.findViewById<Button>(R.id.btnDialogWithCommentGeneralRight1).setOnClickListener {
                val comment = dialog.findViewById<EditText>(R.id.editTextDialogGeneralTwoButtonComment).text

                // For example, 24 characters shows the error and 25 sends the request.
                if (comment.length < 25) {
                    // TextView.setError with a drawable requires the icon's bounds to be set
                    // already, so they are set to its intrinsic size.
                    val drawable = activity!!.getDrawable(R.drawable.error_icon)
                    drawable!!.setBounds(
                        0,
                        0,
                        drawable.intrinsicWidth,
                        drawable.intrinsicHeight
                    )

                    dialog.findViewById<EditText>(R.id.editTextDialogGeneralTwoButtonComment)
                        .setError(getString(R.string.comment_min_length, 25), drawable)
                } else {
                    dialog.dismiss()
                    // Unlike the other actions, the progress shows a "sending" text.
                    customProgress.show(getString(R.string.sending), true, false)

                    // The Editable is turned into a String and sent together with the current
                    // group uuid.
                    ApiHandler.service.requestAdminRights(sharedPrefs.token, RequestAdminRights(comment.toString(), User.userCurrentGroupUuid))
                        .subscribeOn(Schedulers.io())
                        .observeOn(AndroidSchedulers.mainThread())
                        .subscribe({
                            // Progress is hidden before the result dialog is built, so it
                            // disappears even when no result is shown.
                            customProgress.notShow()
                            val customDialogsResult = CustomDialogs()
                            val dialogResult = customDialogsResult.generalDialogOk(activity!!)

                            dialogResult.findViewById<Button>(R.id.btnDialogGeneralOK)
                                .setOnClickListener {
                                    dialogResult.dismiss()
                                }

                            if (it.isSuccessful) {
                                dialogResult.findViewById<TextView>(R.id.textViewDialogTitle).text =
                                    getString(R.string.group_request_admin_rights_success_dialog_title)

                                dialogResult.findViewById<TextView>(R.id.textViewDialogDescription).text =
                                    getString(R.string.group_request_admin_rights_success_dialog_message)
                            } else if (it.code() == HttpURLConnection.HTTP_BAD_REQUEST) {
                                dialogResult.findViewById<TextView>(R.id.textViewDialogTitle).text =
                                    getString(R.string.error_title)

                                dialogResult.findViewById<TextView>(R.id.textViewDialogDescription).text =
                                    getString(R.string.group_request_admin_rights_already_request_error_dialog_message)
                            } else {
                                // Leaves the lambda before show(), so the result dialog that was
                                // built is never displayed and the user gets no message.
                                return@subscribe
                            }

                            dialogResult.show()
                        }, {
                            // A network failure only hides the progress.
                            customProgress.notShow()
                        })
                }
            }

            dialog.findViewById<Button>(R.id.btnDialogWithCommentGeneralLeft2)
                .setOnClickListener {
                    dialog.dismiss()
                }

            dialog.show()
        }
    }

    /**
     * Passes the cached admin flag to the host, which sets its toolbar icon from it.
     */
    private fun updateToolBarIcon() {
        mListenerGroupMembers?.onGroupMembersFragment(User.isAdminOfCurrentGroup)
    }

    /**
     * The host activity, not the context argument, is cast; if it lacks the listener, a
     * ClassCastException naming the activity is thrown.
     */
    override fun onAttach(context: Context) {
        super.onAttach(context)
        try {
            mListenerGroupMembers = activity as OnGroupMembersFragmentListener
        } catch (e: ClassCastException) {
            throw ClassCastException(activity.toString() + " must implement OnGroupMembersFragmentListener")
        }
    }

    /**
     * Both fields are created here, before onCreateView needs the adapter, and stay tied to this
     * fragment instance.
     */
    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        groupMembersAdapter = GroupMembersAdapter(activity!!.applicationContext, this::onMore)
        customProgress = CustomProgressBar(activity!!)
    }

    override fun onCreateView(
        inflater: LayoutInflater, container: ViewGroup?,
        savedInstanceState: Bundle?
    ): View? {
        val view = inflater.inflate(R.layout.fragment_group_members, container, false)

        val groupMembers = view.findViewById<RecyclerView>(R.id.groupMembers)
        groupMembers.adapter = groupMembersAdapter
        // The list is vertical and not reversed.
        groupMembers.layoutManager = LinearLayoutManager(activity!!.applicationContext, LinearLayoutManager.VERTICAL, false)

        return view
    }

    /**
     * Cancelling the pending fetch stops its callbacks from reaching view!! after the view is
     * gone.
     */
    override fun onDestroyView() {
        super.onDestroyView()
        membersRequest?.dispose()
    }

    override fun onDetach() {
        super.onDetach()
        mListenerGroupMembers = null
    }

    /**
     * Unregistering here pairs with registering in onResume, so broadcasts refresh the list only
     * while the fragment is resumed.
     */
    override fun onPause() {
        super.onPause()
        LocalBroadcastManager.getInstance(activity!!.applicationContext).unregisterReceiver(updateMemberGroup)
    }

    /**
     * Registers the receiver and then fetches, so the list is refreshed every time the fragment
     * becomes visible.
     */
    override fun onResume() {
        super.onResume()
        LocalBroadcastManager.getInstance(activity!!.applicationContext)
            .registerReceiver(updateMemberGroup, IntentFilter(UPDATE_USER_MEMBER_LIST))

        getMembersInGroup()
    }

    /**
     * Any broadcast matching UPDATE_USER_MEMBER_LIST triggers a refetch; the intent's contents are
     * ignored.
     */
    private val updateMemberGroup: BroadcastReceiver = object : BroadcastReceiver() {
        override fun onReceive(context: Context, intent: Intent) {
            getMembersInGroup()
        }
    }

    /**
     * Contract for the host activity, which receives the admin flag at the start of every members
     * fetch.
     */
    interface OnGroupMembersFragmentListener {
        fun onGroupMembersFragment(isAdmin: Boolean)
    }

    companion object {
        /**
         * Used for logging fetch failures; the unsuccessful-response log in getMembersInGroup uses
         * the literal "Tag" instead.
         */
        private val TAG = GroupMembersFragment::class.java.name

        /**
         * Attaches an empty arguments bundle; nothing in the fragment reads from it.
         */
        fun newInstance(): GroupMembersFragment {
            val fragment = GroupMembersFragment()
            val args = Bundle()
            fragment.arguments = args
            return fragment
        }
    }
}
