/*
 * Stand-in for Google Analytics' Tracker (an outside service, not served here): send logs the
 * hit instead of reporting it.
 */
package com.google.android.gms.analytics;

import android.util.Log;

import java.util.Map;

public class Tracker {

    public void send(Map<String, String> hit) {
        Log.d("Tracker", "hit " + hit);
    }
}
