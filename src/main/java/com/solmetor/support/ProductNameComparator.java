/*
 * Orders support requests by product name through compareStrings, which puts missing names last
 * when isAsc is true and, through the negation, first when it is false.
 */
package com.solmetor.support;

import com.solmetor.network.SupportRequestDetail;

import java.util.Comparator;

final class ProductNameComparator implements Comparator<SupportRequestDetail> {
    final boolean isAsc;

    ProductNameComparator(boolean isAsc) {
        this.isAsc = isAsc;
    }

    public final int compare(SupportRequestDetail o1, SupportRequestDetail o2) {
        return SupportRequestSorter.COMPANION.compareStrings(o1.getProduct_data().getName(), o2.getProduct_data().getName(), this.isAsc);
    }
}
