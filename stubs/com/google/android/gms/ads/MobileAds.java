/*
 * Stand-in for Google Mobile Ads (not served by any registry here): the ad service is not rebuilt.
 * Only the members the app calls.
 */
package com.google.android.gms.ads;

import android.content.Context;

public class MobileAds {
    public static void initialize(Context context, String applicationCode) {
    }
}
