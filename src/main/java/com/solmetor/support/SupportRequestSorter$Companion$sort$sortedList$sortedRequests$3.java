package com.solmetor.support;

import com.solmetor.network.SupportRequestDetail;

import java.util.Comparator;

/**
 * Compares statuses as numbers; sort() sets a missing status to 10 first.
 */
final class SupportRequestSorter$Companion$sort$sortedList$sortedRequests$3 implements Comparator<SupportRequestDetail> {
    final boolean isAsc;

    SupportRequestSorter$Companion$sort$sortedList$sortedRequests$3(boolean z) {
        this.isAsc = z;
    }

    public final int compare(SupportRequestDetail o1, SupportRequestDetail o2) {
        // Statuses are compared as numbers, for example 2 before 10.
        int i = o1.getStatus().compareTo(o2.getStatus());
        return this.isAsc ? i : -i;
    }
}
