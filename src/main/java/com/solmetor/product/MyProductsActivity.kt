/*
 * Shows the user's product lists in a ViewPager and runs an optional tag-sync step for each
 * product created from here. updateUI fills MyPageAdapter with a group page (only when the user
 * has a current group) and a personal page, and init links the pager to the tabs. The toolbar
 * button starts product creation for a result; onActivityResult stores a stub product in
 * currentProductToSync and opens the sync dialog. When the inherited tag receiver fires, the tag
 * id and the pending product's uuid are passed to whichever page fragment is visible, picked by
 * that page's adapter tag.
 */
package com.solmetor.product

import android.app.Dialog
import android.content.BroadcastReceiver
import android.content.Context
import android.content.Intent
import android.os.Build
import android.os.Bundle
import android.support.design.widget.BottomNavigationView
import android.support.v4.app.Fragment
import android.support.v4.app.FragmentManager
import android.support.v4.app.FragmentPagerAdapter
import android.support.v4.content.LocalBroadcastManager
import android.support.v4.view.ViewPager
import android.support.v7.app.ActionBar
import android.support.v7.widget.SearchView
import android.view.KeyEvent
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import android.widget.Button
import android.widget.ImageButton
import android.widget.ImageView
import android.widget.ProgressBar
import android.widget.TextView

import com.solmetor.BleActivity
import com.solmetor.R
import com.solmetor.configuration.Features
import com.solmetor.configuration.Features.Feature
import com.solmetor.configuration.Features.INSTANCE as Features
import com.solmetor.network.GetProductResponse
import com.solmetor.network.NetworkConnectionStatusKt.TYPE_NOT_CONNECTED
import com.solmetor.util.CustomDialogs
import com.solmetor.util.Globals
import com.solmetor.util.Globals.INSTANCE as Globals
import com.solmetor.util.User
import com.solmetor.util.User.INSTANCE as User

import kotlinx.android.synthetic.main.activity_my_products.*

class MyProductsActivity : BleActivity() {

	// Request code for the CreateNewProductActivity launch in onCreate; onActivityResult only
	// handles results carrying this code.
	val REQUEST_CREATE_PRODUCTS_ID = 1339
	// Cleared on every result with the create request code, then set to the returned product id
	// only when result data is present.
	var newlyCreatedProduct: String = ""

	// These two strings act as page tags in MyPageAdapter, as requester ids in searchEnabled and
	// as the broadcast actions sent from onPageSelected.
	companion object {
		const val SINGLE_USER_PRODUCT: String = "SINGLE_USER_PRODUCT"
		const val GROUP_MEMBER_PRODUCT: String = "GROUP_MEMBER_PRODUCT"
	}

	// Set by updateUI for the first page and by onPageSelected afterwards; searchEnabled ignores
	// callers whose requester does not match it.
	var currentActiveFragment: String = SINGLE_USER_PRODUCT

	override fun isNotificationAttachedToActionBar(): Boolean = false

	// Built once, when the activity object is created; it stays empty until updateUI adds pages.
	private var viewPagerAdapter = MyPageAdapter(supportFragmentManager)

	// Has three outcomes: with no pending product it only calls showNotification; when offline it
	// shows the connectivity dialog; otherwise it casts the visible fragment by its page tag and
	// hands it Globals.tagId and the pending product's uuid. The cast holds only while each tag
	// stays paired with its own fragment class.
	override val tagIdReceived: BroadcastReceiver = object : BroadcastReceiver() {
		override fun onReceive(context: Context?, intent: Intent?) {
				if (currentProductToSync == null) {
					showNotification()
				} else if (connectionStatus.getConnectivityStatus(this@MyProductsActivity) == TYPE_NOT_CONNECTED) {
					connectionStatusDialogBox()
				} else {
					val fragment = getCurrentFragment()
					if (fragment != null) {
						when (viewPagerAdapter.getTag(viewPager.currentItem)) {
							SINGLE_USER_PRODUCT -> {
								(fragment as SingleUserProductsFragment).syncNewProduct(Globals.tagId, currentProductToSync!!.uuid)
							}
							GROUP_MEMBER_PRODUCT -> {
								(fragment as GroupMemberProductsFragment).syncNewProduct(Globals.tagId, currentProductToSync!!.uuid)
							}
						}
					}
				}
		}
	}


	// Set from onActivityResult and set back to null when the user declines the sync or taps Sync
	// while offline.
	var currentProductToSync: GetProductResponse? = null
	var syncDialog: Dialog? = null
	// Stamp checked by resetSyncDialog so that only a caller holding the current value resets the
	// dialog.
	var currentGenerationId = 0

	// FragmentPagerAdapter tags each fragment it adds as "android:switcher:<pager id>:<item id>",
	// and the item id defaults to the position, so this finds the visible page. It returns null
	// before that fragment is attached.
	private fun getCurrentFragment(): Fragment? {
		return supportFragmentManager.findFragmentByTag("android:switcher:" + R.id.viewPager + ":" + viewPager.currentItem)
	}

	// Resets the dialog only when generationId matches, but increments the counter on every call.
	// Example: with the counter at 3, a call with 3 resets and moves it to 4; a later call with 3
	// changes nothing and moves it to 5.
	fun resetSyncDialog(generationId: Int) {
		if (generationId == currentGenerationId) {
			syncDialog?.let { dialog ->
				dialog.findViewById<TextView>(R.id.textViewResyncConfirmationDialogTitle).apply {
					text = getString(R.string.scan_tag_title)
				}
				dialog.findViewById<TextView>(R.id.textViewResyncConfirmationDialogDescription).apply {
					text = getString(R.string.scan_tag_description, "")
				}
				dialog.findViewById<ProgressBar>(R.id.custom_progress_bar).apply {
					visibility = View.VISIBLE
				}
				dialog.findViewById<ImageView>(R.id.topImage).apply {
					visibility = View.INVISIBLE
				}
				dialog.findViewById<ImageView>(R.id.imageView3).apply {
					visibility = View.VISIBLE
				}
				dialog.findViewById<TextView>(R.id.buttonCancel).apply {
					visibility = View.VISIBLE
				}
			}
		}
		currentGenerationId++
	}

	// Page count after updateUI: 2 when a group page was added, otherwise 1.
	var noOfFragments = 0

	override fun onActivityResult(requestCode: Int, resultCode: Int, data: Intent?) {
		super.onActivityResult(requestCode, resultCode, data)
		// Any result code is accepted here; only a null data intent skips the sync flow.
		if (requestCode == REQUEST_CREATE_PRODUCTS_ID) {
			newlyCreatedProduct = ""
			if (data != null) {
				val newlyCreatedProductId: String = data.getStringExtra("product_id")
				newlyCreatedProduct = newlyCreatedProductId
				val newlyCreatedProductName: String = data.getStringExtra("product_name")

				// Stub product with only the returned name and id filled in; the other arguments
				// are blank, zero, null, true or an empty list. This stub is what later sync calls
				// receive.
				currentProductToSync = GetProductResponse(
					true, 0L, "", null, "", null,
					newlyCreatedProductName, "", null, "", null, "", 0, 0,
					newlyCreatedProductId, "", "", null, null, emptyList(), null, null)
				// When the SYNC_TAG feature is off, no dialog appears and the stub stays in
				// currentProductToSync.
				syncTagDialogBox(newlyCreatedProductName)

			}
		}
	}


	override fun onResume() {
		super.onResume()
		// Moves focus to the container view on every resume.
		container.requestFocus()
	}

    // Keeps three parallel lists, where index i in each belongs to page i. POSITION_NONE makes
    // each notifyDataSetChanged treat every page as changed, so the pager places them again.
    inner class MyPageAdapter(manager: FragmentManager) : FragmentPagerAdapter(manager) {
        private val fragments = ArrayList<Fragment>()
        private val fragmentsTitle = ArrayList<String>()
        private val fragmentsTag = ArrayList<String>()

        override fun getCount(): Int {
            return fragments.size
        }

        override fun getItem(position: Int): Fragment {
            return fragments[position]
        }

        override fun getItemPosition(`object`: Any): Int {
            return POSITION_NONE
        }

        fun addFragment(fragment: Fragment, title: String, tag: String) {
            fragments.add(fragment)
            // Titles are stored upper-cased, which removeFragment matches by upper-casing its
            // argument as well.
            fragmentsTitle.add(title.toUpperCase())
            fragmentsTag.add(tag)
        }


        /**
         * Removes by value from each list separately, so the lists stay aligned only while titles
         * and tags are unique.
         */
        fun removeFragment(fragment: Fragment, title: String, tag: String) {
            if (fragments.size > 0) {
                fragments.remove(fragment)
                fragmentsTitle.remove(title.toUpperCase())
                fragmentsTag.remove(tag)
            }
        }

        override fun getPageTitle(position: Int): CharSequence {
            // Out-of-range positions give an empty title here, but getTag and getTabView index
            // directly and throw for them.
            return if (fragmentsTitle.size > position) fragmentsTitle[position] else ""
        }

        fun getTag(position: Int): String {
            return fragmentsTag[position]
        }

        fun getTabView(position: Int): View {
            // Inflated with no parent, so the tab layout supplies the view's sizing when it is set
            // as a tab's custom view.
            val view = LayoutInflater.from(this@MyProductsActivity).inflate(R.layout.custom_tab, null)
            val tabTextView = view.findViewById<TextView>(R.id.custom_text)
            tabTextView.text = fragmentsTitle[position]
            return view
        }
    }








	// When enabling, the hint names the personal-products title or the current group, falling back
	// to the groups string when the name is empty. The search view and the action-bar title always
	// swap visibility.
	fun searchEnabled(searchEnabled: Boolean, requester: String) {
		if (requester != currentActiveFragment) return //Ignore,


		if (searchEnabled) {
			when (requester) {
				MyProductsActivity.SINGLE_USER_PRODUCT -> {
					findViewById<SearchView>(R.id.search).apply {
						queryHint = getString(R.string.my_products_search_hint, getString(R.string.title_my_product))
					}
				}
				MyProductsActivity.GROUP_MEMBER_PRODUCT -> {
					val groupName = if (User.userCurrentGroupName.length > 0) User.userCurrentGroupName else getString(R.string.groups)
					findViewById<SearchView>(R.id.search).apply {
						queryHint = getString(R.string.my_products_search_hint, groupName)
					}
				}
			}
			findViewById<SearchView>(R.id.search).apply {
				visibility = View.VISIBLE
			}
			findViewById<TextView>(R.id.actionbar_title).apply {
				visibility = View.GONE
			}

		} else {
			findViewById<SearchView>(R.id.search).apply {
				visibility = View.GONE
			}
			findViewById<TextView>(R.id.actionbar_title).apply {
				visibility = View.VISIBLE
			}
		}
	}








	override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        setContentView(R.layout.activity_my_products)

        disableShiftMode(findViewById(R.id.navigation))
		hideNavigationBar(findViewById(R.id.navigation))

        findViewById<BottomNavigationView>(R.id.navigation).setOnNavigationItemSelectedListener(mOnNavigationItemSelectedListener)

		// The custom action-bar layout is set before the action-bar title, search view and toolbar
		// button are looked up further down.
		supportActionBar?.apply {
			setDisplayOptions(ActionBar.DISPLAY_SHOW_CUSTOM)
		}
		supportActionBar?.apply {
			setCustomView(R.layout.actionbar_with_search)
		}


		// A non-empty current group uuid picks the shorter "products" title; otherwise the
		// personal-products title is used.
		if (User.userCurrentGroupUuid.length != 0) {
			findViewById<TextView>(R.id.actionbar_title)?.apply {
				text = resources.getString(R.string.products)
			}
		} else {
			findViewById<TextView>(R.id.actionbar_title)?.apply {
				text = resources.getString(R.string.my_products_title)
			}
		}


		// Uses Context.getDrawable from M upward and the older Resources.getDrawable below that.
		if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.M) {
			supportActionBar?.apply {
				setBackgroundDrawable(getDrawable(R.color.primary_brandable))
			}
		} else {
			supportActionBar?.apply {
				setBackgroundDrawable(resources.getDrawable(R.color.primary_brandable))
			}
		}

		supportActionBar?.apply {
			setDisplayHomeAsUpEnabled(false)
		}
		supportActionBar?.apply {
			setDisplayShowHomeEnabled(false)
		}

		supportActionBar?.apply {
			elevation = 0f
		}

		(supportActionBar!!.customView.parent.parent as ViewGroup).apply {
			setupNotification(this)
		}

		// Starts in non-search mode; the requester is the default SINGLE_USER_PRODUCT, so the
		// match check passes.
		searchEnabled(false, currentActiveFragment)

		updateToolbarButton(true)
		findViewById<ImageButton>(R.id.toolbarButton).apply {
			setOnClickListener(object : View.OnClickListener {
				override fun onClick(view: View?) {
					this@MyProductsActivity.startActivityForResult(CreateNewProductActivity.createLaunchIntent(applicationContext, false), REQUEST_CREATE_PRODUCTS_ID)
				}
			})
		}

		// init must run first: the adapter is attached and the tabs linked, then updateUI adds
		// pages and notifies, so the tabs are rebuilt before their custom views are set.
		init()
		updateUI()
	}

	private fun updateToolbarButton(visible: Boolean) {
		// The button is hidden when the caller asks for it or when CREATE_PRODUCT is unsupported,
		// even if visible is true.
		if (!visible || !Features.support(Feature.CREATE_PRODUCT)) {
			findViewById<ImageButton>(R.id.toolbarButton).apply {
				visibility = View.GONE
			}
		} else {
			findViewById<ImageButton>(R.id.toolbarButton).apply {
				visibility = View.VISIBLE
			}
		}
	}

    private fun init() {
        //Set up the ViewPager with the sections adapter.
        viewPager.adapter = viewPagerAdapter
        viewPager.addOnPageChangeListener(object : ViewPager.OnPageChangeListener {
            override fun onPageScrolled(position: Int, positionOffset: Float, positionOffsetPixels: Int) {

            }

            // The pager does not call this for the page shown first, so updateUI sets
            // currentActiveFragment itself. Switching to the personal page hides the create button
            // and switching to the group page shows it. Each switch also broadcasts locally with
            // the page's tag as the action.
            override fun onPageSelected(position: Int) {
				when (viewPagerAdapter.getTag(position)) {
					SINGLE_USER_PRODUCT -> {
						currentActiveFragment = SINGLE_USER_PRODUCT
						updateToolbarButton(false)
						LocalBroadcastManager.getInstance(applicationContext).sendBroadcast(Intent(SINGLE_USER_PRODUCT))
					}
					GROUP_MEMBER_PRODUCT -> {
						currentActiveFragment = GROUP_MEMBER_PRODUCT
						updateToolbarButton(true)
						LocalBroadcastManager.getInstance(applicationContext).sendBroadcast(Intent(GROUP_MEMBER_PRODUCT))
					}
				}
            }

            override fun onPageScrollStateChanged(state: Int) {

            }
        })
        tabs.setupWithViewPager(viewPager)
    }

	private fun updateUI() {
		var groupName = User.userCurrentGroupName
		tabs.visibility = View.GONE
		// The group page is added first, so it sits at position 0 with the personal page at 1, and
		// tabs are shown only when both exist. Example: a group uuid set with an empty name gives
		// a "groups" tab, then the personal tab, and noOfFragments is 2.
		if (User.userCurrentGroupUuid.length != 0) {
			viewPagerAdapter.addFragment(
				GroupMemberProductsFragment.newInstance(),
				if (groupName.isNotEmpty()) groupName else getString(R.string.groups),
				GROUP_MEMBER_PRODUCT)
			currentActiveFragment = GROUP_MEMBER_PRODUCT
			tabs.visibility = View.VISIBLE
		} else {
			currentActiveFragment = SINGLE_USER_PRODUCT
		}
		viewPagerAdapter.addFragment(SingleUserProductsFragment.newInstance(), getString(R.string.title_my_product), SINGLE_USER_PRODUCT)
		viewPagerAdapter.notifyDataSetChanged()
		noOfFragments = viewPagerAdapter.count
		// Replaces each tab's default view with custom_tab showing the upper-cased title.
		for (i in 0 until tabs.tabCount) {
			tabs.getTabAt(i)?.apply {
				customView = viewPagerAdapter.getTabView(i)
			}
		}

	}


    fun show(msg: String) {
        showToast(msg)
    }

	// Nothing happens unless SYNC_TAG is supported. The right button syncs and the left button
	// declines.
	fun syncTagDialogBox(productName: String) {
		if (Features.support(Feature.SYNC_TAG)) {
			val singleUserProductScanDialogBox: Dialog = CustomDialogs().generalDialogTwoButton(this)
			singleUserProductScanDialogBox.findViewById<TextView>(R.id.textViewDialogGeneralTwoButtonTitle).apply {
				text = getString(R.string.sync_tag)
			}
			singleUserProductScanDialogBox.findViewById<TextView>(R.id.textViewDialogGeneralTwoButtonDescription).apply {
				text = getString(R.string.save_and_sync_with_tag, productName)
			}
			singleUserProductScanDialogBox.findViewById<Button>(R.id.btnDialogGeneralRight1).apply {
				text = getString(R.string.sync)
			}
			singleUserProductScanDialogBox.findViewById<Button>(R.id.btnDialogGeneralLeft2).apply {
				text = getString(R.string.don_t_sync)
			}

			singleUserProductScanDialogBox.findViewById<Button>(R.id.btnDialogGeneralRight1).apply {
				setOnClickListener(object : View.OnClickListener {
					override fun onClick(view: View?) {
						singleUserProductScanDialogBox.dismiss()

                        // Offline: the pending product is dropped and the visible fragment gets
                        // updatePrioritizedProductIfNeeded instead of a sync.
                        if (connectionStatus.getConnectivityStatus(applicationContext) == TYPE_NOT_CONNECTED) {
                            connectionStatusDialogBox()
                            currentProductToSync = null
                            val fragment = getCurrentFragment()
                            if (fragment != null) {
                                when (viewPagerAdapter.getTag(viewPager.currentItem)) {
                                    SINGLE_USER_PRODUCT -> {
                                        (fragment as SingleUserProductsFragment).updatePrioritizedProductIfNeeded()
                                    }
                                    GROUP_MEMBER_PRODUCT -> {
                                        (fragment as GroupMemberProductsFragment).updatePrioritizedProductIfNeeded()
                                    }
                                }
                            }
						} else {
							// Online: the visible fragment receives the pending stub through sync;
							// nothing happens if the stub was already cleared.
							if (currentProductToSync != null) {
								val fragment = getCurrentFragment()
								if (fragment != null) {
									when (viewPagerAdapter.getTag(viewPager.currentItem)) {
										SINGLE_USER_PRODUCT -> {
											(fragment as SingleUserProductsFragment).sync(currentProductToSync!!)
										}
										GROUP_MEMBER_PRODUCT -> {
											(fragment as GroupMemberProductsFragment).sync(currentProductToSync!!)
										}
									}
								}
							}
						}
					}
				})
			}

			singleUserProductScanDialogBox.findViewById<Button>(R.id.btnDialogGeneralLeft2).apply {
				setOnClickListener(object : View.OnClickListener {
					override fun onClick(view: View?) {
						singleUserProductScanDialogBox.dismiss()
						// Declining clears the pending product, so a later tag broadcast only
						// shows the notification.
						currentProductToSync = null
						val fragment = getCurrentFragment()
						if (fragment != null) {
							when (viewPagerAdapter.getTag(viewPager.currentItem)) {
								SINGLE_USER_PRODUCT -> {
									(fragment as SingleUserProductsFragment).updatePrioritizedProductIfNeeded()
								}
								GROUP_MEMBER_PRODUCT -> {
									(fragment as GroupMemberProductsFragment).updatePrioritizedProductIfNeeded()
								}
							}
						}
					}
				})
			}
			// Back dismisses the dialog; returning false leaves the key event unconsumed.
			singleUserProductScanDialogBox.setOnKeyListener { dialog, keyCode, event ->
				if (keyCode == KeyEvent.KEYCODE_BACK) {
					dialog?.dismiss()
				}
				false
			}
			singleUserProductScanDialogBox.show()
		}

	}
	// After the normal back handling, a last tab of navigation_my_product causes Globals to drop
	// its last navigation item, the navigation colours to refresh and the last tab to become
	// navigation_scan.
	override fun onBackPressed() {
		super.onBackPressed()
		if (Globals.lastSelectedTab == R.id.navigation_my_product) {
			Globals.removeLastNavigationItem()
			setNavigationButtonColor()
			Globals.lastSelectedTab = R.id.navigation_scan
		}

	}


}
