package com.solmetor.support;

import com.solmetor.network.SupportRequestDetail;

import java.util.Comparator;

/**
 * Orders by numeric timestamp with the oldest first; used for ascending date sorting.
 */
final class SupportRequestSorter$Companion$sort$sortedList$sortedRequests$2 implements Comparator<SupportRequestDetail> {
    public static final SupportRequestSorter$Companion$sort$sortedList$sortedRequests$2 INSTANCE = new SupportRequestSorter$Companion$sort$sortedList$sortedRequests$2();

    SupportRequestSorter$Companion$sort$sortedList$sortedRequests$2() {
    }

    public final int compare(SupportRequestDetail o1, SupportRequestDetail o2) {
        long first = Long.parseLong(o1.getTimestamp());
        long second = Long.parseLong(o2.getTimestamp());
        // Returns the reverse of the descending comparator, so the two always agree on ties.
        return (second < first) ? 1 : (first < second) ? -1 : 0;
    }
}
