package com.solmetor.support;

import com.solmetor.network.SupportRequestDetail;

import java.util.Comparator;

/**
 * Compares statuses as numbers; sort() sets a missing status to 10 first.
 */
final class StatusComparator implements Comparator<SupportRequestDetail> {
    /**
     * True for ascending. False negates the result, so status 10 comes before 2.
     */
    final boolean isAsc;

    StatusComparator(boolean isAsc) {
        this.isAsc = isAsc;
    }

    public final int compare(SupportRequestDetail o1, SupportRequestDetail o2) {
        // Statuses are compared as numbers, for example 2 before 10.
        int i = o1.getStatus().compareTo(o2.getStatus());
        return this.isAsc ? i : -i;
    }
}
