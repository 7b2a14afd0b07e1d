/*
 * Stand-in for the SAFER security SDK (not served): it keeps the secure flags and the handler, and
 * runs the screen-capture guard (ServiceScreenCapture) while the app is in front and may draw
 * overlays. It detects nothing and sends the handler no messages.
 */
package com.talsara.safer;

import android.content.Context;
import android.content.Intent;
import android.os.Build;
import android.os.Handler;
import android.provider.Settings;
import android.util.Log;

import java.util.EnumSet;

public class SAFER {

    public enum SECURE_FLAGS {
        SAFER_WIFI, SAFER_BLUETOOTH, SAFER_USB, SAFER_MIRRORING
    }

    public enum APPLICATION_EVENT {
        APP_RESUME, APP_PAUSE
    }

    private static SAFER instance;

    private Context context;
    private Handler handler;
    private EnumSet<SECURE_FLAGS> secureFlags = EnumSet.noneOf(SECURE_FLAGS.class);

    public static SAFER getInstance(Context context, Handler handler, boolean useCapture) {
        if (instance == null) {
            instance = new SAFER();
        }
        instance.context = context.getApplicationContext();
        instance.handler = handler;
        return instance;
    }

    public void setSecureFlag(EnumSet<SECURE_FLAGS> flags) {
        secureFlags = EnumSet.copyOf(flags);
    }

    public void setEvent(APPLICATION_EVENT event) {
        Intent intent = new Intent(context, ServiceScreenCapture.class);
        if (event == APPLICATION_EVENT.APP_RESUME) {
            if (Build.VERSION.SDK_INT < Build.VERSION_CODES.M || Settings.canDrawOverlays(context)) {
                context.startService(intent);
            }
        } else {
            context.stopService(intent);
        }
        Log.d("SAFER", event + " " + secureFlags);
    }
}
