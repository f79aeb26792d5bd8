package com.solmetor.support;

import com.solmetor.network.SupportRequestDetail;

import java.util.Comparator;

/**
 * Compares statuses as text through compareStrings; a null status becomes the string "null" rather
 * than null.
 */
final class SupportRequestSorter$Companion$sort$sortedList$sortedRequests$3 implements Comparator<SupportRequestDetail> {
    final boolean isAsc;

    SupportRequestSorter$Companion$sort$sortedList$sortedRequests$3(boolean z) {
        this.isAsc = z;
    }

    public final int compare(SupportRequestDetail o1, SupportRequestDetail o2) {
        // Because the values are strings, the ordering is lexical, for example "10" against "2".
        return SupportRequestSorter.COMPANION.compareStrings(String.valueOf(o1.getStatus()), String.valueOf(o2.getStatus()), this.isAsc);
    }
}
