/*
 * Stores a sort choice for deleted products in shared preferences and turns a list of deleted
 * products into rows for DeletedProductsAdapter. saveHowToSort writes the sort type as an enum
 * ordinal plus an ascending flag, then notifies the single static onSortChanged listener.
 * getSortType and isSortingAscending read those values back, with defaults when nothing is saved.
 * sort reads both settings on each call, orders a copy of the input by date, creator name, product
 * name, number or vendor, and puts a header row naming the sort and counting the items first. All
 * members are reached through the Companion, so the listener and keys are shared by every caller.
 */
package com.solmetor.product;

import android.content.Context;
import android.content.SharedPreferences;

import kotlin.collections.ArraysKt;
import kotlin.NoWhenBranchMatchedException;
import kotlin.jvm.functions.Function0;
import kotlin.jvm.functions.Function1;
import kotlin.jvm.internal.DefaultConstructorMarker;
import kotlin.jvm.internal.Intrinsics;
import kotlin.Unit;

import com.solmetor.R;
import com.solmetor.network.DeletedProduct;
import com.solmetor.util.SharedPrefs;

import java.util.ArrayList;
import java.util.Comparator;
import java.util.Iterator;
import java.util.List;

/**
 * Contains logic for sorting deleted products.
 */
public final class DeletedProductsSorter {
    public static final Companion Companion = new Companion(null);
    /**
     * Refers to the same Companion instance as Companion, so either name reaches the same state.
     */
    public static final Companion sortCompanion = Companion;
    /**
     * Both keys are static but not final; changing one alters where reads and writes land, and
     * values already stored under the old key are no longer found.
     */
    private static String PREFS_KEY_SORT_TYPE = "DELETED_PRODUCTS_SORT_TYPE";
    private static String PREFS_KEY_SORT_ASC = "DELETED_PRODUCTS_SORT_ASCENDING";

    /**
     * Called when user changes the sort method.
     */
    private static Function0<Unit> onSortChanged;

    /**
     * Possible sort options.
     */
    public enum SortType {
        /**
         * Only ordinal() is saved, so reordering or inserting constants changes which type a
         * previously saved number maps to; DATE sits at position 0, which is also what an unset
         * preference yields.
         */
        DATE,
        DELETED_BY,
        PRODUCT_NAME,
        PRODUCT_NUMBER,
        VENDOR
    }

    public static final class Companion {

        private Companion() {
        }

        public Companion(DefaultConstructorMarker marker) {
            this();
        }

        public final String getPREFS_KEY_SORT_TYPE() {
            return DeletedProductsSorter.PREFS_KEY_SORT_TYPE;
        }

        public final String getPREFS_KEY_SORT_ASC() {
            return DeletedProductsSorter.PREFS_KEY_SORT_ASC;
        }

        public final Function0<Unit> getOnSortChanged() {
            return DeletedProductsSorter.onSortChanged;
        }

        /**
         * Holds one listener: setting a new one replaces the old, and setting null means later
         * saves notify nobody.
         */
        public final void setOnSortChanged(Function0<Unit> listener) {
            DeletedProductsSorter.onSortChanged = listener;
        }

        public final SortType getSortType(Context context) {
            Intrinsics.checkParameterIsNotNull(context, "context");
            // When nothing has been saved, the default 0 selects DATE.
            int sortTypeNum = (new SharedPrefs(context)).getPrefs().getInt(this.getPREFS_KEY_SORT_TYPE(), 0);

            // Unknown stored ordinals fall back to DATE
            SortType result = ArraysKt.getOrNull(SortType.values(), sortTypeNum);
            return result != null ? result : SortType.DATE;
        }

        public final boolean isSortingAscending(Context context) {
            Intrinsics.checkParameterIsNotNull(context, "context");
            // With no saved value the flag is false, so the first sort takes the descending
            // branches.
            return (new SharedPrefs(context)).getPrefs().getBoolean(this.getPREFS_KEY_SORT_ASC(), false);
        }

        public final void saveHowToSort(SortType sortType, boolean isSortingAscending, Context context) {
            Intrinsics.checkParameterIsNotNull(sortType, "sortType");
            Intrinsics.checkParameterIsNotNull(context, "context");

            SharedPreferences.Editor editor = (new SharedPrefs(context)).getPrefs().edit();
            editor.putInt(this.getPREFS_KEY_SORT_TYPE(), sortType.ordinal());
            editor.putBoolean(this.getPREFS_KEY_SORT_ASC(), isSortingAscending);
            // Both values go into one edit and are applied together; apply() does not block on the
            // disk write.
            editor.apply();

            // The listener, if any, runs on the caller's thread after both values have been handed
            // to apply().
            Function0<Unit> onSortChanged = this.getOnSortChanged();
            if (onSortChanged != null) {
                onSortChanged.invoke();
            }

        }

        public final String getSortTypeDescription(Context context) {
            Intrinsics.checkParameterIsNotNull(context, "context");
            String description;
            // Re-reads the stored type rather than taking it as a parameter.
            switch (this.getSortType(context)) {
                case DATE:
                    description = context.getString(R.string.b_deleted_page_sort_date_deleted);
                    break;
                case DELETED_BY:
                    description = context.getString(R.string.b_deleted_page_sort_deleted_by);
                    break;
                case PRODUCT_NAME:
                    description = context.getString(R.string.b_deleted_page_sort_product_name);
                    break;
                case PRODUCT_NUMBER:
                    description = context.getString(R.string.b_deleted_page_sort_product_number);
                    break;
                case VENDOR:
                    description = context.getString(R.string.b_deleted_page_sort_vendor);
                    break;
                default:
                    throw new NoWhenBranchMatchedException();
            }

            return description;
        }

        public final List<DeletedProductsAdapter.DeletedProductData> sort(Context context, List<DeletedProduct> deletedProducts) {
            Intrinsics.checkParameterIsNotNull(context, "context");
            Intrinsics.checkParameterIsNotNull(deletedProducts, "deletedProducts");
            // Both settings are read once here and captured by the comparators, so a change saved
            // while sorting does not affect this call.
            boolean ascending = isSortingAscending(context);
            SortType type = this.getSortType(context);
            class DateSortComparator implements Comparator<DeletedProduct> {
                public int compare(DeletedProduct deletedProduct, DeletedProduct deletedProduct2) {
                    if (ascending) {
                        // Ascending puts the older created_at first. With values 5 and 9,
                        // compare(5, 9) returns -1, so 5 comes first; the descending branch below
                        // swaps the tests and puts 9 first.
                        return deletedProduct2.getCreated_at() < deletedProduct.getCreated_at() ? 1 : (deletedProduct.getCreated_at() < deletedProduct2.getCreated_at() ? -1 : 0);
                    } else {
                        return deletedProduct.getCreated_at() < deletedProduct2.getCreated_at() ? 1 : (deletedProduct2.getCreated_at() < deletedProduct.getCreated_at() ? -1 : 0);
                    }
                }
            }

            List<DeletedProduct> result;
            switch (type) {
                case DATE:
                    // sortedWith returns a new list and leaves deletedProducts unchanged; the sort
                    // is stable, so equal keys keep their input order.
                    result = kotlin.collections.CollectionsKt.sortedWith(deletedProducts, new DateSortComparator());
                    break;
                case DELETED_BY:
                    result = kotlin.collections.CollectionsKt.sortedWith(deletedProducts, (DeletedProduct first, DeletedProduct second) ->
                            compareStrings(first.getCreator_fullname(), second.getCreator_fullname(), ascending));
                    break;
                case PRODUCT_NAME: {
                    Function1<DeletedProduct, String> byNickname = product -> product.getProduct_data().getNickname();
                    Function1<DeletedProduct, String> byName = product -> product.getProduct_data().getName();
                    // compareBy orders by nickname and uses name only to break ties between equal
                    // nicknames; Kotlin's compareValues places null before any non-null value.
                    Comparator<DeletedProduct> byNames = kotlin.comparisons.ComparisonsKt.compareBy(byNickname, byName);
                    // Ascending order is the reverse of the nickname/name comparison
                    result = ascending
                            ? kotlin.collections.CollectionsKt.reversed(kotlin.collections.CollectionsKt.sortedWith(deletedProducts, byNames))
                            : kotlin.collections.CollectionsKt.sortedWith(deletedProducts, byNames);
                    break;
                }
                case PRODUCT_NUMBER:
                    result = kotlin.collections.CollectionsKt.sortedWith(deletedProducts, (DeletedProduct first, DeletedProduct second) ->
                            compareStrings(first.getProduct_data().getNumber(), second.getProduct_data().getNumber(), ascending));
                    break;
                case VENDOR:
                    result = kotlin.collections.CollectionsKt.sortedWith(deletedProducts, (DeletedProduct first, DeletedProduct second) ->
                            compareStrings(first.getProduct_data().getVendor_name(), second.getProduct_data().getVendor_name(), ascending));
                    break;
                default:
                    result = kotlin.collections.CollectionsKt.emptyList();
                    break;
            }

            List<DeletedProductsAdapter.DeletedProductData> sortedDeletedProducts = new ArrayList<>();
            // An empty input yields an empty list with no header row.
            if (!result.isEmpty()) {
                // The header entry has no product, carries the sort description and result.size(),
                // and comes before every product row.
                sortedDeletedProducts.add(new DeletedProductsAdapter.DeletedProductData(null, this.getSortTypeDescription(context), result.size(), false));
            }

            Iterator<DeletedProduct> iterator = result.iterator();
            while (iterator.hasNext()) {
                DeletedProduct deletedProduct = iterator.next();
                // Each product gets its own row, with a null description and count 0, in sorted
                // order.
                sortedDeletedProducts.add(new DeletedProductsAdapter.DeletedProductData(deletedProduct, null, 0, false));
            }
            return sortedDeletedProducts;
        }

        /**
         * Compares str2 to str1 rather than str1 to str2, and negates the result when isAsc is
         * false. With isAsc true, "a" against "b" gives "b".compareTo("a") > 0, so "b" sorts
         * before "a", and a null is placed after any non-null value. With isAsc false both orders
         * flip, giving "a" before "b" and nulls first.
         */
        final int compareStrings(String str1, String str2, boolean isAsc) {
            int result;
            if (str1 == null) {
                result = str2 == null ? 0 : 1;
            } else {
                result = str2 != null ? str2.compareTo(str1) : -1;
            }

            return !isAsc ? result * -1 : result;
        }
    }



}
