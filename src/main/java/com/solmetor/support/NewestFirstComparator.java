/*
 * Orders support requests by timestamp, largest first, parsing each timestamp string as a long on
 * every comparison; equal timestamps compare as 0, and sort uses INSTANCE for descending date
 * order.
 */
package com.solmetor.support;

import com.solmetor.network.SupportRequestDetail;

import java.util.Comparator;

final class NewestFirstComparator implements Comparator<SupportRequestDetail> {
    public static final NewestFirstComparator INSTANCE = new NewestFirstComparator();

    NewestFirstComparator() {
    }

    public final int compare(SupportRequestDetail o1, SupportRequestDetail o2) {
        long first = Long.parseLong(o1.getTimestamp());
        long second = Long.parseLong(o2.getTimestamp());
        return (first < second) ? 1 : (second < first) ? -1 : 0;
    }
}
