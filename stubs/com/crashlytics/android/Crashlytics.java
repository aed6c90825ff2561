/*
 * Stand-in for the Crashlytics kit that the app hands to Fabric.with (crash reporting is a service
 * not rebuilt here). It reports nothing.
 */
package com.crashlytics.android;

public class Crashlytics {
}
