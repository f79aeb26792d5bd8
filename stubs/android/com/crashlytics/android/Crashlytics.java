package com.crashlytics.android;

/**
 * Stand-in for Crashlytics (crash reporting), which no registry serves: the app only creates it to
 * hand to Fabric.with, and here nothing is reported anywhere.
 */
public class Crashlytics {
}
