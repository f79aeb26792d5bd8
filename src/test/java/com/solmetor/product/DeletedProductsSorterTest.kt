/*
 * Checks the deleted-products sorter's companion object. Each sort follows a save of a sort kind
 * and direction. The result is one header row followed by the products in the saved order. Saving
 * also calls the onSortChanged callback. The companion keeps the last saved choice between calls,
 * so every sort here is preceded by its own save rather than relying on another test.
 */
package com.solmetor.product

import android.app.Application
import com.solmetor.R
import com.solmetor.network.DeletedProduct
import com.solmetor.product
import com.solmetor.product.DeletedProductsSorter.SortType
import org.junit.Assert.assertEquals
import org.junit.Assert.assertNull
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment

@RunWith(RobolectricTestRunner::class)
class DeletedProductsSorterTest {

    /**
     * The application context is passed to every save and every sort, so all calls in a test share
     * one saved choice.
     */
    private val context: Application = RuntimeEnvironment.getApplication()

    /**
     * Builds a deleted product whose product uuid is "p-" plus the given uuid. Its vendor field is
     * replaced by vendorUuid, so the vendor name a row shows and the vendor's uuid can order
     * differently.
     */
    private fun deleted(uuid: String, createdAt: Long, by: String, name: String, number: String, vendor: String, vendorUuid: String) =
        DeletedProduct(
            uuid, "", createdAt, by,
            product("p-$uuid", name, number, vendor).copy(vendor = vendorUuid),
            emptyList()
        )

    // the vendors' uuids order the other way round from the names the rows show
    private val products = listOf(
        deleted("b", 200, "Bea", "Drill", "N-3", "Acme", "v-3"),
        deleted("a", 100, "Cid", "Saw", "N-1", "Bolt", "v-2"),
        deleted("c", 300, "Abe", "Hammer", "N-2", "Cork", "v-1")
    )

    /**
     * Saves the kind and direction, sorts all three products, and checks that row 0 is a header
     * with no product that counts all 3. It returns the uuids of the remaining rows. For example,
     * DATE ascending gives createdAt 100, 200, 300, which is a, b, c.
     */
    private fun sortedUuids(type: SortType, ascending: Boolean): List<String?> {
        DeletedProductsSorter.sortCompanion.saveHowToSort(type, ascending, context)
        val rows = DeletedProductsSorter.sortCompanion.sort(context, products)
        assertNull(rows[0].deletedProduct)
        assertEquals(products.size, rows[0].headerCount)
        return rows.drop(1).map { it.deletedProduct?.uuid }
    }

    @Test
    fun sortsByEachKindInBothDirectionsUnderAHeader() {
        // dates: ascending is oldest first; texts: ascending is Z to A, as the sort chooser shows it
        assertEquals(listOf("a", "b", "c"), sortedUuids(SortType.DATE, true))
        assertEquals(listOf("c", "b", "a"), sortedUuids(SortType.DATE, false))
        assertEquals(listOf("a", "b", "c"), sortedUuids(SortType.DELETED_BY, true))
        assertEquals(listOf("c", "b", "a"), sortedUuids(SortType.DELETED_BY, false))
        // Names Saw, Hammer and Drill belong to a, c and b, so this is Z to A by name.
        assertEquals(listOf("a", "c", "b"), sortedUuids(SortType.PRODUCT_NAME, true))
        assertEquals(listOf("b", "c", "a"), sortedUuids(SortType.PRODUCT_NAME, false))
        assertEquals(listOf("b", "c", "a"), sortedUuids(SortType.PRODUCT_NUMBER, true))
        assertEquals(listOf("a", "c", "b"), sortedUuids(SortType.PRODUCT_NUMBER, false))
        // c, a, b is Cork, Bolt, Acme by the names shown.
        assertEquals(listOf("c", "a", "b"), sortedUuids(SortType.VENDOR, true))
        assertEquals(listOf("b", "a", "c"), sortedUuids(SortType.VENDOR, false))
    }

    @Test
    fun headerNamesTheSavedSortAndEmptyListHasNone() {
        // Counts callbacks. It is cleared right after the save so that later saves in this run do
        // not touch this local.
        var changed = 0
        DeletedProductsSorter.sortCompanion.onSortChanged = { changed++ }
        DeletedProductsSorter.sortCompanion.saveHowToSort(SortType.VENDOR, true, context)
        DeletedProductsSorter.sortCompanion.onSortChanged = null

        assertEquals(1, changed)
        val header = DeletedProductsSorter.sortCompanion.sort(context, products)[0]
        assertEquals(context.getString(R.string.b_deleted_page_sort_vendor), header.headerTitle)
        // An empty list gets no header row either, so the result has zero rows.
        assertTrue(DeletedProductsSorter.sortCompanion.sort(context, emptyList()).isEmpty())
    }
}
