/* Stand-in for the Facebook SDK (not served here, not rebuilt): only the members the app calls. */
package com.facebook;

import android.content.Context;

public final class FacebookSdk {
    public static void sdkInitialize(Context context) {
        // Nothing to set up: the stand-in holds no session.
    }
}
