/*
 * Stand-in for Google Mobile Ads (not served by any registry here): the listener the app extends.
 */
package com.google.android.gms.ads;

public class AdListener {
    public void onAdLoaded() {
    }

    public void onAdClosed() {
    }

    public void onAdFailedToLoad(int errorCode) {
    }
}
