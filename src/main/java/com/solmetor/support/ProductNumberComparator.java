/*
 * Orders support requests by product number through compareStrings, which puts missing numbers
 * last when isAsc is true and, through the negation, first when it is false.
 */
package com.solmetor.support;

import com.solmetor.network.SupportRequestDetail;

import java.util.Comparator;

final class ProductNumberComparator implements Comparator<SupportRequestDetail> {
    final boolean isAsc;

    ProductNumberComparator(boolean isAsc) {
        this.isAsc = isAsc;
    }

    public final int compare(SupportRequestDetail o1, SupportRequestDetail o2) {
        return SupportRequestSorter.COMPANION.compareStrings(o1.getProduct_data().getNumber(), o2.getProduct_data().getNumber(), this.isAsc);
    }
}
