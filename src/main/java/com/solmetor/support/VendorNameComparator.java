/*
 * Orders support requests by vendor name through compareStrings, which puts missing names last
 * when isAsc is true and, through the negation, first when it is false.
 */
package com.solmetor.support;

import com.solmetor.network.SupportRequestDetail;

import java.util.Comparator;

final class VendorNameComparator implements Comparator<SupportRequestDetail> {
    final boolean isAsc;

    VendorNameComparator(boolean isAsc) {
        this.isAsc = isAsc;
    }

    public final int compare(SupportRequestDetail o1, SupportRequestDetail o2) {
        return SupportRequestSorter.COMPANION.compareStrings(o1.getProduct_data().getVendor_name(), o2.getProduct_data().getVendor_name(), this.isAsc);
    }
}
