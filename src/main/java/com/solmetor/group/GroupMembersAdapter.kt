/*
 * Feeds a RecyclerView with a group's members, split into an admin section and a member section,
 * each preceded by a header row. setUsers rebuilds a flat list of MemberItem entries, in which a
 * null user marks a header, and records the header positions so getItemViewType can choose the
 * divider layout. Header rows bind through DividerHolder, which shows the section title. Member
 * rows bind through Holder, which shows name, role and join date and wires the more button to the
 * moreAction callback with the bound user.
 */
package com.solmetor.group

import android.annotation.SuppressLint
import android.content.Context
import android.support.v7.widget.AppCompatImageButton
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

/**
 * moreAction receives the user bound to the clicked row and the more button view.
 */
class GroupMembersAdapter(
        val context: Context,
       val moreAction: (UserData?, View) -> Unit): RecyclerView.Adapter<GroupMembersAdapter.Holder>() {

    private val memberData: MutableList<MemberItem> = mutableListOf()
    /**
     * Positions of header rows in memberData, rebuilt together with memberData by setUsers.
     */
    private val dividerIndices: MutableList<Int> = mutableListOf()
    /**
     * Admin count from the last setUsers, used to hide the current user's more button when they
     * are the only admin.
     */
    private var nbrOfAdmins = 0

    override fun getItemCount(): Int {
        return memberData.size
    }

    override fun getItemViewType(position: Int): Int {
        return when (dividerIndices.contains(position)) {
            true -> VIEW_TYPE_DIVIDER
            false -> VIEW_TYPE_ITEM
        }
    }

    override fun onBindViewHolder(holder: Holder, position: Int) {
        holder.bindMember(memberData[position])
    }

    override fun onCreateViewHolder(parent: ViewGroup, viewType: Int): Holder {
            if (viewType == VIEW_TYPE_DIVIDER) {
                val holder = DividerHolder(LayoutInflater.from(context).inflate(R.layout.item_group_member_divider, parent, false))
                return holder
            } else {
                val v = LayoutInflater.from(context).inflate(R.layout.item_group_member, parent, false)
                val holder = Holder(v)
                // holder.userData is read at click time, so the callback follows whichever item
                // the recycled holder is currently bound to.
                v.findViewById<AppCompatImageButton>(R.id.more).setOnClickListener {
                    moreAction.invoke(holder.userData, v.findViewById(R.id.more))
                }
                return holder
            }
    }

    fun setUsers(users: List<UserData>, currentUser: UserData?) {
        memberData.clear()
        dividerIndices.clear()

        val admins: MutableList<MemberItem> = mutableListOf()
        val members: MutableList<MemberItem> = mutableListOf()

        for (user in users) {
            // Only the first role decides the section, so each user needs at least one role; any
            // name other than admin counts as member.
            if (user.roles[0].name == "admin") {
                admins.add(MemberItem(user,Role.ADMIN))
            } else {
                members.add(MemberItem(user,Role.MEMBER))
            }
        }

        nbrOfAdmins = admins.size

        // For example, 2 admins and 3 members give headers at 0 and 3 and seven rows in all; with
        // no admins, the member header is at 0.
        if (admins.isNotEmpty()) {
            dividerIndices.add(0)
            memberData.add(MemberItem(null,Role.ADMIN))
            memberData.addAll(admins)
        }
        if (members.isNotEmpty()) {
            dividerIndices.add(memberData.size)
            memberData.add(MemberItem(null,Role.MEMBER))
            memberData.addAll(members)
        }

        notifyDataSetChanged()
    }

    enum class Role {
        ADMIN,
        MEMBER
    }

    data class MemberItem(val userData: UserData?, val role: Role)

    open inner class Holder(itemView: View?) : RecyclerView.ViewHolder(itemView) {

        private val name = itemView?.findViewById<TextView>(R.id.name)
        private val role = itemView?.findViewById<TextView>(R.id.role)
        private val joinedIn = itemView?.findViewById<TextView>(R.id.joined_in)
        private val more = itemView?.findViewById<View>(R.id.more)
        var userData: UserData? = null

        @SuppressLint("SetTextI18n")
        internal open fun bindMember(memberItem: MemberItem) {
            userData = memberItem.userData
            if (memberItem.userData != null) {
                if (memberItem.userData.uuid == User.getUserUuid()) {
                    // INVISIBLE keeps the button's space so rows stay aligned; the current user
                    // loses the menu only when they are the sole admin.
                    more?.visibility = if (memberItem.role == Role.MEMBER || nbrOfAdmins > 1) View.VISIBLE else View.INVISIBLE
                } else {
                    more?.visibility = View.VISIBLE
                }
                name?.text = memberItem.userData.first_name + " " + memberItem.userData.last_name
                val date = Calendar.getInstance()
                try {
                    // date_joined_group is in seconds; a value that fails toLong leaves the join
                    // line empty instead of breaking the bind.
                    date.setTimeInMillis(memberItem.userData.date_joined_group.toLong() * 1000)
                    joinedIn?.text = context.getString(R.string.groups_members_joined_in, MONTH_AND_YEAR_DATE_FORMATTER.format(date.time))
                } catch (t: Throwable) {
                    joinedIn?.text = ""
                }
            }

            role?.text = when (memberItem.role) {
                Role.ADMIN -> context.getString(R.string.groups_members_admin)
                Role.MEMBER -> context.getString(R.string.groups_members_member)
            }
        }

    }

    /**
     * Header row: ignores the user and shows the plural section title for its role.
     */
    private inner class DividerHolder(itemView: View?) : Holder(itemView) {
        private val titleView = itemView?.findViewById<TextView>(R.id.title)
        override fun bindMember(memberItem: MemberItem) {
            titleView?.text = when (memberItem.role) {
                Role.ADMIN -> context.getString(R.string.groups_members_admins)
                Role.MEMBER -> context.getString(R.string.groups_members_members)
            }
        }
    }

    private companion object {
        val VIEW_TYPE_DIVIDER = 0
        var VIEW_TYPE_ITEM = 1

        val MONTH_AND_YEAR_DATE_FORMATTER = SimpleDateFormat("MMMM yyyy", Locale.US)
    }
}
