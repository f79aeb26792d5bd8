/*
 * Immutable result of a network call: a Status plus at most one payload, built only through the
 * companion factories. loading and completed carry nothing, success carries the JSON data,
 * unsuccess the error body text and error the Throwable, and the other fields stay null. Readers
 * therefore branch on getStatus before using the matching getter.
 */
package com.solmetor.util;

import kotlin.jvm.internal.DefaultConstructorMarker;

import com.google.gson.JsonElement;

public final class ResponseStatus {
    public static final Companion Companion = new Companion(null);

    private final JsonElement data;

    private final Throwable error;

    private final String errorBody;

    private final Status status;

    public final JsonElement getData() {
        return this.data;
    }

    public final Throwable getError() {
        return this.error;
    }

    public final String getErrorBody() {
        return this.errorBody;
    }

    public final Status getStatus() {
        return this.status;
    }

    private ResponseStatus(Status status, JsonElement data, String errorBody, Throwable error) {
        this.status = status;
        this.data = data;
        this.errorBody = errorBody;
        this.error = error;
    }

    /**
     * Public so the companion can build instances; the marker is ignored and callers pass null.
     */
    public ResponseStatus(Status status, JsonElement data, String errorBody, Throwable error, DefaultConstructorMarker marker) {
        this(status, data, errorBody, error);
    }

    public static final class Companion {
        private Companion() {
        }

        public Companion(DefaultConstructorMarker marker) {
            this();
        }

        public final ResponseStatus completed() {
            // Every field but status is null here, and in loading as well.
            return new ResponseStatus(Status.COMPLETED, null, null, null, null);
        }

        /**
         * Only error is set; data and errorBody stay null.
         */
        public final ResponseStatus error(Throwable error) {
            return new ResponseStatus(Status.ERROR, null, null, error, null);
        }

        public final ResponseStatus loading() {
            return new ResponseStatus(Status.LOADING, null, null, null, null);
        }

        /**
         * Only data is set; errorBody and error stay null.
         */
        public final ResponseStatus success(JsonElement data) {
            return new ResponseStatus(Status.SUCCESS, data, null, null, null);
        }

        /**
         * Carries a body string instead of a Throwable; data and error stay null.
         */
        public final ResponseStatus unsuccess(String errorBody) {
            return new ResponseStatus(Status.UNSUCCESSFUL, null, errorBody, null, null);
        }
    }
}
