/*
 * Stand-in for Play's licence server (not rebuilt here): it refuses every licence check.
 */
package com.google.android.vending.expansion.downloader.impl;

class LicenseServerStandIn {

    static boolean allowsAccess(String packageName, String publicKey, byte[] salt) {
        return false;
    }
}
