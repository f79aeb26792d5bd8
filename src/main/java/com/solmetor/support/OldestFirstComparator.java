/*
 * Orders support requests by timestamp, smallest first, parsing each timestamp string as a long on
 * every comparison; equal timestamps compare as 0, and sort uses INSTANCE for ascending date
 * order.
 */
package com.solmetor.support;

import com.solmetor.network.SupportRequestDetail;

import java.util.Comparator;

final class OldestFirstComparator implements Comparator<SupportRequestDetail> {
    public static final OldestFirstComparator INSTANCE = new OldestFirstComparator();

    OldestFirstComparator() {
    }

    public final int compare(SupportRequestDetail o1, SupportRequestDetail o2) {
        long first = Long.parseLong(o1.getTimestamp());
        long second = Long.parseLong(o2.getTimestamp());
        return (second < first) ? 1 : (first < second) ? -1 : 0;
    }
}
