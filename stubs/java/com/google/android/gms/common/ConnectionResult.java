/* Stand-in for Google Play services (not rebuilt): only the members the app calls. */
package com.google.android.gms.common;

public class ConnectionResult {
}
