/*
 * Lists five status values: LOADING, SUCCESS, UNSUCCESSFUL, ERROR and COMPLETED.
 */
package com.solmetor.util;

public enum Status {
    LOADING, SUCCESS, UNSUCCESSFUL, ERROR, COMPLETED
}
