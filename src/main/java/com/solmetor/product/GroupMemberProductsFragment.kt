package com.solmetor.product

import com.solmetor.util.ConstantsKt.TYPE_CUSTOMER_GROUP

/**
 * The group tab of MyProductsActivity: the products the user's customer group owns, listed,
 * searched and synced as the single-user tab does its own.
 */
class GroupMemberProductsFragment : SingleUserProductsFragment() {
    /**
     * A key and owner type of its own keep this tab's list and sync apart from the single-user
     * tab.
     */
    override val productsKey = MyProductsActivity.GROUP_MEMBER_PRODUCT
    override val ownerType = TYPE_CUSTOMER_GROUP
    override val hidesSyncInGroup = false

    companion object {
        fun newInstance(): GroupMemberProductsFragment = GroupMemberProductsFragment()
    }
}
