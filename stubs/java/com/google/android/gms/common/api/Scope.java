/* Stand-in for Google Play services (not rebuilt): only the members the app calls. */
package com.google.android.gms.common.api;

public class Scope {
    public Scope(String uri) {
    }
}
