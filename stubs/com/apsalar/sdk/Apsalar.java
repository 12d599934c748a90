// Stand-in for the Apsalar analytics SDK, which no registry we reach serves: it only logs the
// events the app reports, with the one member the app calls.
package com.apsalar.sdk;

import android.util.Log;

public class Apsalar {
    public static void event(String name) {
        Log.i("Apsalar", name);
    }
}
