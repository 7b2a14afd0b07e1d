/*
 * Stand-in for the SAFER SDK's internal logger (not served).
 */
package com.talsara.safer;

import android.util.Log;

class k {
    static void b(String tag, String msg) {
        Log.d(tag, msg);
    }
}
