/*
 * Shows the user's current group, either as a "no group" panel with a create button or as a
 * two-page pager with About and Members tabs. refreshUI chooses between the two on each resume and
 * is registered as the admin-role callback until pause. The toolbar's more button is shared by
 * both pages. On the About page it opens the edit popup, and on the Members page it starts
 * invitations. Page changes swap its icon and send a local broadcast. The fragments report admin
 * status back through the two listener methods, which toggle that same button.
 */
package com.solmetor.group

import android.content.BroadcastReceiver
import android.content.Context
import android.content.Intent
import android.os.Build
import android.os.Bundle
import android.support.constraint.ConstraintLayout
import android.support.v4.app.Fragment
import android.support.v4.app.FragmentStatePagerAdapter
import android.support.v4.content.LocalBroadcastManager
import android.support.v4.view.ViewPager
import android.support.v7.app.ActionBar
import android.support.v7.widget.PopupMenu
import android.view.MenuItem
import android.view.View
import android.view.ViewGroup
import android.widget.ImageButton
import android.widget.TextView
import com.solmetor.BleActivity
import com.solmetor.R
import com.solmetor.util.ConstantsKt.UPDATE_USER_GROUP_INFO
import com.solmetor.util.ConstantsKt.UPDATE_USER_MEMBER_LIST
import com.solmetor.util.Globals
import com.solmetor.util.Globals.INSTANCE as Globals
import com.solmetor.util.User
import com.solmetor.util.User.INSTANCE as User
import kotlinx.android.synthetic.main.activity_groups_main.*

class GroupsMainActivity : BleActivity(), AboutGroupFragment.OnAboutGroupFragmentListener, GroupMembersFragment.OnGroupMembersFragmentListener {

    // Stays null until initializePopup runs near the end of onCreate, which is why the more-button
    // handler shows it through a safe call.
    private var popup: PopupMenu? = null
    // Every broadcast delivered here calls showNotification. The intent's contents are not read.
    private val tagIdReceiver = object : BroadcastReceiver() {
        override fun onReceive(context: Context, intent: Intent) {
            showNotification()
        }
    }

    // Hands the receiver to the base activity on each access. It always returns the same instance.
    override val tagIdReceived: BroadcastReceiver get() {
        return tagIdReceiver
    }

    // Anchors the popup to the given view. Only edit_group starts an activity, but every item
    // click still returns true and so counts as consumed.
    private fun initializePopup(view: View) {
        popup = PopupMenu(this, view)
        val inflater = popup?.menuInflater
        inflater?.inflate(R.menu.groups_popup_menu, popup?.menu)
        popup?.setOnMenuItemClickListener(object : PopupMenu.OnMenuItemClickListener {
            override fun onMenuItemClick(item: MenuItem): Boolean {
                when (item.itemId) {
                    R.id.edit_group -> {
                        startActivity(Intent(this@GroupsMainActivity, EditGroupActivity::class.java))
                        return true
                    }
                }

                return true
            }
        })
    }

    // An empty current-group uuid means the user has no group. The no-group panel is then shown
    // and the more button is hidden. Otherwise the group panel is shown, and the button appears
    // only for an admin of the current group.
    private fun refreshUI() {
        if (User.getUserCurrentGroupUuid().length == 0) {
            findViewById<ImageButton>(R.id.toolbarMoreButton)!!.visibility = View.GONE
            val title = findViewById<TextView>(R.id.actionbar_title)
            title?.text = getString(R.string.groups)
            findViewById<ConstraintLayout>(R.id.noGroupsView)!!.visibility = View.VISIBLE
            findViewById<ConstraintLayout>(R.id.groupsView)!!.visibility = View.GONE
        } else {
            findViewById<ImageButton>(R.id.toolbarMoreButton)!!.visibility = if (User.isAdminOfCurrentGroup()) { View.VISIBLE } else { View.GONE }
            val title = findViewById<TextView>(R.id.actionbar_title)
            title?.text = User.getUserCurrentGroupName()
            findViewById<ConstraintLayout>(R.id.noGroupsView)!!.visibility = View.GONE
            findViewById<ConstraintLayout>(R.id.groupsView)!!.visibility = View.VISIBLE
        }
        // Invalidates the title so the changed text is redrawn.
        findViewById<TextView>(R.id.actionbar_title)?.invalidate()
    }

    override fun onResume() {
        super.onResume()
        refreshUI()
        // Registered after the first refresh, so an admin-role change while the activity is in
        // front re-runs refreshUI. onPause clears it again with null.
        User.setOnAdminRoleChanged(this::refreshUI)
    }

    override fun onPause() {
        super.onPause()
        User.setOnAdminRoleChanged(null)
    }

    override fun onBackPressed() {
        super.onBackPressed()
        // Runs after the default back handling and drops the last entry from the shared navigation
        // record.
        Globals.removeLastNavigationItem()
    }

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        setContentView(R.layout.activity_groups_main)
        disableShiftMode(navigation)

        supportActionBar?.setDisplayOptions(ActionBar.DISPLAY_SHOW_CUSTOM)
        supportActionBar?.setCustomView(R.layout.actionbar_with_title_and_button)

        navigation.setOnNavigationItemSelectedListener(mOnNavigationItemSelectedListener)

        supportActionBar?.setDisplayOptions(ActionBar.DISPLAY_SHOW_CUSTOM)

        // Newer APIs read the colour drawable through Context.getDrawable. Older ones use the
        // deprecated Resources call, with its warning suppressed.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.M) {
            supportActionBar?.setBackgroundDrawable(getDrawable(R.color.primary_brandable))
        } else {
            @Suppress("DEPRECATION")
            supportActionBar?.setBackgroundDrawable(resources.getDrawable(R.color.primary_brandable))
        }
        supportActionBar?.setDisplayHomeAsUpEnabled(false)
        supportActionBar?.setDisplayShowHomeEnabled(false)
        supportActionBar?.elevation = 0F

        buttonCreateGroup.setOnClickListener({
            startActivity(Intent(this, CreateGroupActivity::class.java))
        })

        (supportActionBar!!.customView.parent.parent as ViewGroup).let {
            // The notification view is attached to the grandparent of the custom action-bar view.
            setupNotification(it)
        }

        // Made visible with the About icon at first. refreshUI in onResume later hides it if the
        // user has no group or is not an admin.
        findViewById<ImageButton>(R.id.toolbarMoreButton)!!.visibility = View.VISIBLE
        findViewById<ImageButton>(R.id.toolbarMoreButton)!!.setImageResource(R.drawable.ic_more_white_android)
        findViewById<ImageButton>(R.id.toolbarMoreButton)!!.setOnClickListener({
            // The action depends on the pager's current page. Index 0 opens the edit popup, and
            // any other page starts the invite screen with false.
            if (findViewById<ViewPager>(R.id.viewPager).currentItem == GROUPS_ABOUT_INDEX) {
                popup?.show()
            } else {
                startActivity(InviteMembersToGroupActivity.newInstance(applicationContext, false))
            }
        })
        updateGroupInfo()
        // Must use the same button as the click handler above, because the popup is anchored to
        // it.
        initializePopup(findViewById<ImageButton>(R.id.toolbarMoreButton)!!)
        setupViewPager()

        getGroupRolesUuid()
    }

    // Position 1 builds GroupMembersFragment and any other position builds AboutGroupFragment. Two
    // pages are reported, so only positions 0 and 1 occur.
    private fun setupViewPager() {
        viewPager.adapter = object : FragmentStatePagerAdapter(supportFragmentManager) {
            override fun getItem(position: Int): Fragment {
                return when (position) {
                    GROUPS_MEMBERS_INDEX -> GroupMembersFragment.newInstance()
                    else -> AboutGroupFragment.newInstance()
                }
            }

            // always recreate the Fragments
            override fun getItemPosition(`object`: Any) = POSITION_NONE

            // Must stay equal to the number of page indices in the companion object.
            override fun getCount() = 2

            override fun getPageTitle(position: Int): CharSequence {
                return when (position) {
                    GROUPS_ABOUT_INDEX -> getString(R.string.groups_about)
                    GROUPS_MEMBERS_INDEX -> getString(R.string.groups_members)
                    else -> ""
                }
            }
        }

        viewPager.addOnPageChangeListener(object : ViewPager.OnPageChangeListener {
            override fun onPageScrollStateChanged(state: Int) {
            }

            override fun onPageScrolled(position: Int, positionOffset: Float, positionOffsetPixels: Int) {
            }

            // Each page change first recomputes the button's visibility from admin status. It then
            // sets the page's icon and broadcasts a reload for that page. For example, a non-admin
            // moving to index 1 gets the add icon on a hidden button, and UPDATE_USER_MEMBER_LIST
            // is sent.
            override fun onPageSelected(position: Int) {
                findViewById<ImageButton>(R.id.toolbarMoreButton)!!.visibility = if (User.isAdminOfCurrentGroup()) { View.VISIBLE } else { View.GONE }
                if (position == GROUPS_ABOUT_INDEX) {
                    findViewById<ImageButton>(R.id.toolbarMoreButton)!!.setImageResource(R.drawable.ic_more_white_android)
                    LocalBroadcastManager.getInstance(applicationContext).sendBroadcast(Intent(UPDATE_USER_GROUP_INFO))
                } else {
                    findViewById<ImageButton>(R.id.toolbarMoreButton)!!.setImageResource(R.drawable.ic_add_white)
                    LocalBroadcastManager.getInstance(applicationContext).sendBroadcast(Intent(UPDATE_USER_MEMBER_LIST))
                }
                updateGroupInfo()
            }
        })

        // The tab labels come from getPageTitle, so the tabs follow the adapter order.
        tabs.setupWithViewPager(viewPager)
    }

    //interface for AboutGroupFragment
    override fun onAboutGroupFragment(isAdmin: Boolean) {
        // The admin flag reported by the fragment sets the button's visibility, whichever page is
        // showing.
        findViewById<ImageButton>(R.id.toolbarMoreButton)!!.visibility = if (isAdmin) { View.VISIBLE } else { View.GONE }
    }

    // interface for GroupMembersFragment
    override fun onGroupMembersFragment(isAdmin: Boolean) {
        findViewById<ImageButton>(R.id.toolbarMoreButton)!!.visibility = if (isAdmin) { View.VISIBLE } else { View.GONE }
    }

    // These indices must match the adapter's page order. The adapter, the page listener and the
    // more-button handler all compare against them.
    companion object {
        const val GROUPS_ABOUT_INDEX = 0
        const val GROUPS_MEMBERS_INDEX = 1
    }
}
