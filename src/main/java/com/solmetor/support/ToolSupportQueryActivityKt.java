/*
 * Holds one constant: the error text for a tag whose product was deleted.
 */
package com.solmetor.support;

public final class ToolSupportQueryActivityKt {
    public static final String ERROR_MSG_TAG_DELETED = "The product associated with this tag ID is deleted";
}
