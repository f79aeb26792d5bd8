/*
 * A FileNotFoundException that also carries a caller-supplied long, returned unchanged by
 * getNextRequestTime; both constructors set it, and one also passes a message.
 */
package com.solmetor.work;

import java.io.FileNotFoundException;

public class FileNotRequestedException extends FileNotFoundException {
    private static final long serialVersionUID = -6834532224978272799L;

    /**
     * Stored exactly as given; the class neither checks nor interprets the value.
     */
    private final long mNextRequestTime;

    public FileNotRequestedException(final long nextRequestTime) {
        super();
        mNextRequestTime = nextRequestTime;
    }

    public FileNotRequestedException(final long nextRequestTime, final String msg) {
        super(msg);
        mNextRequestTime = nextRequestTime;
    }

    public long getNextRequestTime() {
        return mNextRequestTime;
    }

}
