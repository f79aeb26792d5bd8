/*
 * Lists group members for picking a new admin, with one divider row at the top followed by the
 * members sorted by last name and then first name. setUsers rebuilds the rows and records which
 * positions are dividers, and getItemViewType checks that list to choose between the divider and
 * member layouts. Only member rows get a click listener, which passes the bound user to the
 * newAdminClicked callback.
 */
package com.solmetor.group.adminLeft

import android.annotation.SuppressLint
import android.content.Context
import android.support.v7.widget.RecyclerView
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import android.widget.TextView

import com.solmetor.R
import com.solmetor.network.UserData
import com.solmetor.util.User
import com.solmetor.util.User.INSTANCE as User

import java.text.SimpleDateFormat
import java.util.Calendar
import java.util.Locale

class UsersAdapter(val context: Context, val newAdminClicked: (user: UserData) -> Unit) :
    RecyclerView.Adapter<UsersAdapter.Holder>() {
    /**
     * The divider row uses null for both fields.
     */
    data class MemberItem(val userData: UserData?, val role: Role?)
    enum class Role {
        ADMIN, MEMBER
    }
    private val memberData = mutableListOf<MemberItem>()
    /**
     * Positions in memberData that render as dividers; these must stay in step with memberData's
     * order.
     */
    private val dividerIndices = mutableListOf<Int>()

    override fun getItemCount() = memberData.size

    override fun getItemViewType(position: Int) =
        if (dividerIndices.contains(position)) VIEW_TYPE_DIVIDER else VIEW_TYPE_ITEM

    override fun onBindViewHolder(holder: Holder, position: Int) {
        holder.bindMember(memberData[position])
    }

    override fun onCreateViewHolder(parent: ViewGroup, viewType: Int): Holder {
        return when (viewType) {
            VIEW_TYPE_DIVIDER -> Holder(LayoutInflater.from(context).inflate(R.layout.item_report_admin_left_users_divider, parent,false))
            else -> {
                val view = LayoutInflater.from(context).inflate(R.layout.item_report_admin_left, parent,false)
                val holder = Holder(view)
                view.setOnClickListener {
                    // userData is set in bindMember, so a click reports whichever user the
                    // recycled holder was last bound to.
                    newAdminClicked(holder.userData!!)
                }
                holder
            }
        }
    }

    inner class Holder (view: View?) : RecyclerView.ViewHolder(view) {
        /**
         * Updated on every bind so the listener created once in onCreateViewHolder reports the
         * current row's user.
         */
        var userData: UserData?=null

        private val name = view?.findViewById<TextView>(R.id.nameTxt)
        private val role = view?.findViewById<TextView>(R.id.roleTxt)
        private val joinedIn = view?.findViewById<TextView>(R.id.joinedInTxt)
        @SuppressLint("SetTextI18n")
        internal fun bindMember(memberItem: MemberItem) {

            userData = memberItem.userData

            if(memberItem.userData!=null){
                name?.text="${memberItem.userData.first_name} ${memberItem.userData.last_name}"
                val calendar: Calendar= Calendar.getInstance()
                try {
                    // date_joined_group is in seconds, so "1500000000" becomes 1500000000000 ms; a
                    // value that fails toLong clears the text instead.
                    calendar.timeInMillis= memberItem.userData.date_joined_group.toLong() * 1000
                    joinedIn?.text = context.getString(R.string.groups_members_joined_in,
                            MONTH_AND_YEAR_DATE_FORMATTER.format(calendar.time))
                }catch (e:Throwable){
                    joinedIn?.text = ""
                }
            }

            role?.text=when(memberItem.role){
                Role.ADMIN -> context.getString(R.string.groups_members_admin)
                Role.MEMBER -> context.getString(R.string.groups_members_member)
                else -> ""
            }
            // The current user's own row shows a my-account label in place of the role text.
            if(memberItem.userData?.uuid == User.userUuid){
                role?.text = context.getString(R.string.t_new_admin_my_account)
            }
        }

    }

    fun setUsers(users: MutableList<UserData>, oldAdminUser: UserData?) {
        memberData.clear()
        dividerIndices.clear()

        // Divider at the top, followed by the members with the default role
        dividerIndices.add(memberData.size)
        // The divider has no user or role, so bindMember sets neither name nor date for it and
        // shows an empty role.
        memberData.add(MemberItem(null, null))

        for (user in users) {
            // Only the first role is checked, so each user needs at least one role; users whose
            // first role is not "default" are left out.
            if (user.roles[0].name == "default"){
                memberData.add(MemberItem(user, Role.MEMBER))
            }
        }

        // compareBy puts null keys first, so the divider's null user keeps it at index 0, matching
        // the index recorded in dividerIndices; the sort is stable, so ties never move it.
        memberData.sortWith(compareBy({ it.userData?.last_name }, { it.userData?.first_name }))
        notifyDataSetChanged()
    }

    private companion object {
        private const val VIEW_TYPE_DIVIDER = 0
        private const val VIEW_TYPE_ITEM = 1

        /**
         * Full month name and four-digit year, always in US English whatever the device locale.
         */
        private val MONTH_AND_YEAR_DATE_FORMATTER= SimpleDateFormat("MMMM yyyy", Locale.US)
    }
}
