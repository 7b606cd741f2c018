/* Stand-in for Google Play services' ads (not rebuilt): only the members the app calls. */
package com.google.android.gms.ads;

public abstract class AdListener {
    public void onAdClosed() {
    }
}
