/*
 * Declares an empty final class with no fields or methods.
 */
package com.solmetor.work;

public final class GeneralInformation {
}
