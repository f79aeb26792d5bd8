/*
 * Turns a list of support requests into the rows of a sorted list, using a sort type and direction
 * kept in shared preferences. saveHowToSort stores both and then notifies the single static
 * listener; sort reads them back, fills in missing statuses, orders the requests with a comparator
 * for the chosen type and, for date order, inserts month header rows between requests. A non-empty
 * result starts with one header row naming the sort type and direction. The preference keys, date
 * formats and listener are static, so every caller shares them.
 */
package com.solmetor.support;

import android.content.Context;
import android.content.SharedPreferences;

import kotlin.collections.ArraysKt;
import kotlin.NoWhenBranchMatchedException;
import kotlin.jvm.internal.DefaultConstructorMarker;
import kotlin.jvm.internal.Intrinsics;

import com.solmetor.R;
import com.solmetor.network.SupportRequestDetail;
import com.solmetor.support.SupportRequestsAdapter.SupportRequestItem;
import com.solmetor.util.ConstantsKt;
import com.solmetor.util.SharedPrefs;

import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Calendar;
import java.util.Comparator;
import java.util.List;
import java.util.Locale;
import java.util.TimeZone;

public final class SupportRequestSorter {
    /**
     * Saved by ordinal, so reordering or inserting constants changes what stored preferences mean;
     * an ordinal with no matching constant falls back to DATE.
     */
    public enum SortType {
        DATE, STATUS, PRODUCT_NAME, PRODUCT_NUMBER, VENDOR
    }

    /**
     * Keys under which saveHowToSort stores the direction and the type ordinal, and from which
     * isSortingAscending and getSortType read them back.
     */
    private static String PREFS_KEY_SORT_ASC = "SENT_SUPPORT_REQUEST_SORT_ASCENDING";
    private static String PREFS_KEY_SORT_TYPE = "SENT_SUPPORT_REQUEST_SORT_TYPE";
    /**
     * Month-only header text, with US month names whatever the device locale.
     */
    private static final SimpleDateFormat MONTH_DATE_FORMATTER;
    /**
     * Header text for requests older than the change point computed in sort, for example "June
     * 2023".
     */
    private static final SimpleDateFormat MONTH_AND_YEAR_DATE_FORMATTER;
    /**
     * The only formatter pinned to UTC; the two month formatters use the default time zone, as do
     * the Calendar instances in sort.
     */
    private static final SimpleDateFormat TIMESTAMP_FORMAT;
    /**
     * One listener is shared by all callers; setting a new one replaces the previous one.
     */
    private static SortChangedListener sortChangedListener;

    public interface SortChangedListener {
        void onSortChanged();
    }

    static {
        MONTH_DATE_FORMATTER = new SimpleDateFormat("MMMM", Locale.US);
        MONTH_AND_YEAR_DATE_FORMATTER = new SimpleDateFormat("MMMM yyyy", Locale.US);
        TIMESTAMP_FORMAT = new SimpleDateFormat("yyyy-MM-dd'T'HH:mm:ss.SSS", Locale.US);
        TIMESTAMP_FORMAT.setTimeZone(TimeZone.getTimeZone("UTC"));
    }

    /**
     * Both fields refer to this one instance, so calls through either name share the statics
     * above.
     */
    public static final Companion COMPANION = new Companion(null);
    public static final Companion Companion = COMPANION;

    public static final class Companion {
        private Companion() {
        }

        /**
         * Delegates to the private constructor; the marker is ignored and is passed as null for
         * COMPANION.
         */
        public Companion(DefaultConstructorMarker marker) {
            this();
        }

        /**
         * Reads the saved ordinal, defaulting to 0 (DATE) when none is stored; getOrNull turns an
         * out-of-range ordinal, such as 7, into null, which is then mapped to DATE instead of
         * throwing.
         */
        public final SortType getSortType(Context context) {
            Intrinsics.checkParameterIsNotNull(context, "context");
            int ordinal = new SharedPrefs(context).getPrefs().getInt(getPREFS_KEY_SORT_TYPE(), 0);
            SortType sortType = ArraysKt.getOrNull(SortType.values(), ordinal);
            return sortType == null ? SortType.DATE : sortType;
        }

        /**
         * Defaults to false, so without a saved choice dates run newest first and text fields run
         * in reverse order.
         */
        public final boolean isSortingAscending(Context context) {
            Intrinsics.checkParameterIsNotNull(context, "context");
            return new SharedPrefs(context).getPrefs().getBoolean(getPREFS_KEY_SORT_ASC(), false);
        }

        /**
         * Maps each sort type to the string resource shown in the top header row; the default
         * branch throws only for a constant that has no case here.
         */
        private String getSortTypeDescription(Context context, SortType type) {
            String string;
            switch (type) {
                case DATE: {
                    string = context.getString(R.string.support_sent_sort_date);
                    break;
                }
                case STATUS: {
                    string = context.getString(R.string.support_sent_sort_status);
                    break;
                }
                case PRODUCT_NAME: {
                    string = context.getString(R.string.support_sent_sort_product_name);
                    break;
                }
                case PRODUCT_NUMBER: {
                    string = context.getString(R.string.support_sent_sort_product_number);
                    break;
                }
                case VENDOR: {
                    string = context.getString(R.string.support_sent_sort_vendor);
                    break;
                }
                default:
                    throw new NoWhenBranchMatchedException();
            }
            return string;
        }

        // Null values are placed after non-null ones; the result is negated when not ascending
        final int compareStrings(String first, String second, boolean ascending) {
            int i;
            if (first == null) {
                if (second == null) {
                    i = 0;
                } else {
                    i = 1;
                }
            } else if (second != null) {
                // Natural order, so with ascending true "a" sorts before "b"; the negation below
                // reverses it.
                i = first.compareTo(second);
            } else {
                i = -1;
            }
            // Negating also moves nulls to the front, so compareStrings(null, "a", false) gives 1
            // and then -1. String.compareTo is case-sensitive, so "Zeta" sorts before "alpha" when
            // ascending.
            if (!ascending) {
                i *= -1;
            }
            return i;
        }

        /**
         * Returns a new list and does not reorder the input, but the status step below changes the
         * input's elements. Preferences are read once, so a save made during the call only takes
         * effect on the next call.
         */
        public final List<SupportRequestItem> sort(Context context, List<SupportRequestDetail> supportRequest) {
            Intrinsics.checkParameterIsNotNull(context, "context");
            Intrinsics.checkParameterIsNotNull(supportRequest, "supportRequest");
            boolean mSortAscending = isSortingAscending(context);
            SupportRequestSorter.SortType mSortType = getSortType(context);
            // Replaces null statuses with STATUS_NEW on the caller's objects; the status
            // comparator calls compareTo on the status and would throw on a null one.
            for (SupportRequestDetail srd : supportRequest) {
                Integer status = srd.getStatus();
                if (status == null) {
                    srd.setStatus(ConstantsKt.STATUS_NEW);
                }
            }
            ArrayList<SupportRequestItem> sortedList;
            List<SupportRequestDetail> sortedRequests;
            switch (mSortType) {
                case DATE: {
                    sortedList = new ArrayList<SupportRequestItem>();

                    // A timestamp that is not numeric makes Long.parseLong throw
                    // NumberFormatException during the sort; sortedWith is stable, so equal
                    // timestamps keep their input order.
                    sortedRequests = kotlin.collections.CollectionsKt.sortedWith(supportRequest, mSortAscending ? OldestFirstComparator.INSTANCE : NewestFirstComparator.INSTANCE);

                    // Marks the year and month at which the next group starts. Ascending starts at
                    // the epoch, so the first request opens a group; descending starts at the
                    // current time.
                    Calendar nextDividerTime = Calendar.getInstance();
                    if (mSortAscending) {
                        nextDividerTime.setTimeInMillis(0);
                    }
                    // Month headers for requests before this point also show the year
                    Calendar dateFormatChangePoint = Calendar.getInstance();
                    // Example: on 15 June 2024 this gives 15 July 2023, and the lenient Calendar
                    // resolves day 0 below to 30 June 2023, so requests before midnight of that
                    // day get a year in their header.
                    dateFormatChangePoint.add(Calendar.MONTH, -11);
                    dateFormatChangePoint.set(Calendar.DAY_OF_MONTH, 0);
                    // HOUR_OF_DAY goes last, or the AM/PM of the current time would decide the hour
                    dateFormatChangePoint.set(Calendar.HOUR, 0);
                    dateFormatChangePoint.set(Calendar.HOUR_OF_DAY, 0);
                    dateFormatChangePoint.set(Calendar.MINUTE, 0);
                    dateFormatChangePoint.set(Calendar.SECOND, 0);
                    dateFormatChangePoint.set(Calendar.MILLISECOND, 0);
                    // A month header is inserted before the first request of each new month
                    for (SupportRequestDetail srd : sortedRequests) {
                        // idx is where this request lands; a month header added later at the same
                        // idx pushes the request down one place, so the header sits directly
                        // before it.
                        int idx = sortedList.size();
                        sortedList.add(idx, new SupportRequestItem(srd, null, false));
                        Calendar srdCalendar = Calendar.getInstance();
                        // Timestamps are epoch seconds, scaled to milliseconds for Calendar.
                        srdCalendar.setTimeInMillis(1000L * Long.parseLong(srd.getTimestamp()));
                        if (mSortAscending) {
                            // A request opens a group once its year and month reach the divider's.
                            // Example: a March 2023 request moves the divider to April 2023; a
                            // later March request adds no header, while a June request gets a
                            // "June" header and moves the divider to July.
                            if (nextDividerTime.get(Calendar.YEAR) < srdCalendar.get(Calendar.YEAR)
                                    || (nextDividerTime.get(Calendar.YEAR) == srdCalendar.get(Calendar.YEAR)
                                    && nextDividerTime.get(Calendar.MONTH) <= srdCalendar.get(Calendar.MONTH))) {
                                // No month header goes above the first request; the sort-type
                                // header added at the end takes the top row instead.
                                if (idx != 0) {
                                    SimpleDateFormat sdf = srdCalendar.before(dateFormatChangePoint)
                                            ? SupportRequestSorter.MONTH_AND_YEAR_DATE_FORMATTER
                                            : SupportRequestSorter.MONTH_DATE_FORMATTER;
                                    sortedList.add(idx,
                                            new SupportRequestItem(null, sdf.format(srdCalendar.getTime()),
                                                    false));
                                }
                                nextDividerTime.setTimeInMillis(srdCalendar.getTimeInMillis());
                                // Only year and month are compared, so the day Calendar clamps to
                                // (31 January plus one month gives the last day of February) does
                                // not matter.
                                nextDividerTime.add(Calendar.MONTH, 1);
                            }
                        } else if (nextDividerTime.get(Calendar.YEAR) > srdCalendar.get(Calendar.YEAR)
                                || (nextDividerTime.get(Calendar.YEAR) == srdCalendar.get(Calendar.YEAR)
                                && nextDividerTime.get(Calendar.MONTH) >= srdCalendar.get(Calendar.MONTH))) {
                            if (idx != 0) {
                                SimpleDateFormat sdf = srdCalendar.before(dateFormatChangePoint)
                                        ? SupportRequestSorter.MONTH_AND_YEAR_DATE_FORMATTER
                                        : SupportRequestSorter.MONTH_DATE_FORMATTER;
                                sortedList.add(idx,
                                        new SupportRequestItem(null, sdf.format(srdCalendar.getTime()),
                                                false));
                            }
                            nextDividerTime.setTimeInMillis(srdCalendar.getTimeInMillis());
                            // Descending mirror: the divider moves one month back, so a later
                            // request opens a group once its month is at or before the divider's.
                            nextDividerTime.add(Calendar.MONTH, -1);
                        }
                    }
                }
                break;
                case STATUS:
                    sortedList = new ArrayList<SupportRequestItem>();
                    // Orders the same way as StatusComparator, reading the captured direction, and
                    // depends on the null statuses having been replaced above.
                    Comparator<SupportRequestDetail> statusComparator = new Comparator<SupportRequestDetail>() {
                        @Override
                        public int compare(SupportRequestDetail o1, SupportRequestDetail o2) {
                            // Statuses are compared as numbers, so 10 sorts after 9.
                            int i = o1.getStatus().compareTo(o2.getStatus());
                            return mSortAscending ? i : -i;
                        }
                    };
                    for (SupportRequestDetail srd : kotlin.collections.CollectionsKt.sortedWith(supportRequest, statusComparator)) {
                        sortedList.add(new SupportRequestItem(srd, null, false));
                    }
                    break;
                case PRODUCT_NAME:
                    sortedList = new ArrayList<SupportRequestItem>();
                    // This case and the two below go through compareStrings, so missing product
                    // values sort last when ascending and first when descending.
                    Comparator<SupportRequestDetail> nameComparator = new Comparator<SupportRequestDetail>() {
                        @Override
                        public int compare(SupportRequestDetail o1, SupportRequestDetail o2) {
                            return COMPANION.compareStrings(o1.getProduct_data()
                                            .getName(),
                                    o2.getProduct_data()
                                            .getName(),
                                    mSortAscending);
                        }
                    };
                    for (SupportRequestDetail srd : kotlin.collections.CollectionsKt.sortedWith(supportRequest, nameComparator)) {
                        sortedList.add(new SupportRequestItem(srd, null, false));
                    }
                    break;
                case PRODUCT_NUMBER:
                    sortedList = new ArrayList<SupportRequestItem>();
                    Comparator<SupportRequestDetail> numberComparator = new Comparator<SupportRequestDetail>() {
                        @Override
                        public int compare(SupportRequestDetail o1, SupportRequestDetail o2) {
                            return COMPANION.compareStrings(o1.getProduct_data()
                                            .getNumber(),
                                    o2.getProduct_data()
                                            .getNumber(),
                                    mSortAscending);
                        }
                    };
                    for (SupportRequestDetail srd : kotlin.collections.CollectionsKt.sortedWith(supportRequest, numberComparator)) {
                        sortedList.add(new SupportRequestItem(srd, null, false));
                    }
                    break;
                case VENDOR:
                    sortedList = new ArrayList<SupportRequestItem>();
                    Comparator<SupportRequestDetail> vendorComparator = new Comparator<SupportRequestDetail>() {
                        @Override
                        public int compare(SupportRequestDetail o1, SupportRequestDetail o2) {
                            return COMPANION.compareStrings(o1.getProduct_data()
                                            .getVendor_name(),
                                    o2.getProduct_data()
                                            .getVendor_name(),
                                    mSortAscending);
                        }
                    };
                    for (SupportRequestDetail srd : kotlin.collections.CollectionsKt.sortedWith(supportRequest, vendorComparator)) {
                        sortedList.add(new SupportRequestItem(srd, null, false));
                    }
                    break;
                default:
                    return new ArrayList<SupportRequestItem>();
            }
            // The top row carries the sort type's label and the direction; an empty input gets no
            // row and comes back as an empty list.
            if (!sortedList.isEmpty()) {
                sortedList.add(0,
                        new SupportRequestItem(null, getSortTypeDescription(context, mSortType), mSortAscending));
            }
            return sortedList;
        }

        /**
         * Writes both values in one edit; apply() updates the in-memory preferences at once and
         * writes to disk later, so a listener that calls sort right away sees the new choice.
         */
        public final void saveHowToSort(SortType sortType, boolean ascending, Context context) {
            Intrinsics.checkParameterIsNotNull(sortType, "sortType");
            Intrinsics.checkParameterIsNotNull(context, "context");
            SharedPreferences.Editor editor = new SharedPrefs(context).getPrefs()
                    .edit();
            editor.putInt(getPREFS_KEY_SORT_TYPE(), sortType.ordinal());
            editor.putBoolean(getPREFS_KEY_SORT_ASC(), ascending);
            editor.apply();
            // The listener is told after every save, even when the values did not change; with no
            // listener set, only the preferences change.
            SortChangedListener sortChangedListener = getSortChangedListener();
            if (sortChangedListener != null) {
                sortChangedListener.onSortChanged();
            }
        }

        public final String getPREFS_KEY_SORT_TYPE() {
            return PREFS_KEY_SORT_TYPE;
        }

        public final String getPREFS_KEY_SORT_ASC() {
            return PREFS_KEY_SORT_ASC;
        }

        public final SimpleDateFormat getMONTH_DATE_FORMATTER() {
            return MONTH_DATE_FORMATTER;
        }

        public final SimpleDateFormat getMONTH_AND_YEAR_DATE_FORMATTER() {
            return MONTH_AND_YEAR_DATE_FORMATTER;
        }

        public final SimpleDateFormat getTIMESTAMP_FORMAT() {
            return TIMESTAMP_FORMAT;
        }

        public final SortChangedListener getSortChangedListener() {
            return sortChangedListener;
        }

        /**
         * Replaces any earlier listener; passing null stops notifications.
         */
        public final void setSortChangedListener(SortChangedListener sortChangedListener) {
            SupportRequestSorter.sortChangedListener = sortChangedListener;
        }
    }
}
