/*
 * Keeps a small text view holding a single space floating in the top-right corner of the screen
 * for as long as the service lives. onCreate builds the view and attaches it through the window
 * manager, and onDestroy detaches it. The two fields are the state shared between these callbacks.
 * After a failed attach the view reference is cleared, so onDestroy skips removal. The service
 * cannot be bound and is not recreated by the system after being killed.
 */
package com.talsara.safer;

import android.app.Service;
import android.content.Intent;
import android.graphics.PixelFormat;
import android.os.Build;
import android.os.IBinder;
import android.util.Log;
import android.view.Gravity;
import android.view.WindowManager;
import android.widget.TextView;

public class ServiceScreenCapture extends Service {

    private static final String TAG = "ServiceScreenCapture";

    /**
     * Set to null in the catch block of onCreate and after removal in onDestroy, so removeView
     * runs at most once per attached view.
     */
    private TextView textView = null;
    private WindowManager windowManager = null;

    @Override
    public void onCreate() {
        super.onCreate();

        try {
            // A single space gives the view text to measure while showing nothing readable.
            textView = new TextView(this);
            textView.setText(" ");
            int layoutFlag;
            int windowFlags;

            // From API 26 (O) the application overlay type is used, and the flags let touches and
            // input focus pass through to whatever lies beneath the window.
            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
                layoutFlag = WindowManager.LayoutParams.TYPE_APPLICATION_OVERLAY;
                windowFlags = WindowManager.LayoutParams.FLAG_WATCH_OUTSIDE_TOUCH
                        | WindowManager.LayoutParams.FLAG_NOT_TOUCHABLE
                        | WindowManager.LayoutParams.FLAG_NOT_FOCUSABLE;
            } else {
                // Before O the system overlay type is used, with only outside-touch watching set.
                layoutFlag = WindowManager.LayoutParams.TYPE_SYSTEM_OVERLAY;
                windowFlags = WindowManager.LayoutParams.FLAG_WATCH_OUTSIDE_TOUCH;
            }

            final WindowManager.LayoutParams lp = new WindowManager.LayoutParams(
                    WindowManager.LayoutParams.WRAP_CONTENT,
                    WindowManager.LayoutParams.WRAP_CONTENT,
                    layoutFlag,
                    windowFlags,
                    PixelFormat.TRANSLUCENT
            );

            // Combined with WRAP_CONTENT, the window takes only as much room as the text needs,
            // pinned to the top-right corner.
            lp.gravity = Gravity.TOP | Gravity.RIGHT;
            windowManager = (WindowManager) getSystemService(WINDOW_SERVICE);
            // addView throws if the window cannot be added, for instance without permission to
            // draw overlays; the catch below logs that and leaves the view detached.
            windowManager.addView(textView, lp);

        } catch (Exception e) {
            Log.d(TAG, e.toString());
            // The view was never attached, so onDestroy must not remove it.
            textView = null;
        }
    }

    @Override
    public void onDestroy() {
        Log.d(TAG, TAG + " destroy");
        super.onDestroy();
        // Both references must be set; after a failed onCreate the view is null, so nothing is
        // removed.
        if (windowManager != null && textView != null) {
            windowManager.removeView(textView);
            textView = null;
            windowManager = null;
        }
    }

    @Override
    public int onStartCommand(Intent intent, int flags, int startId) {
        super.onStartCommand(intent, flags, startId);
        // START_NOT_STICKY: if the process is killed, the system does not recreate the service
        // until something starts it again.
        return START_NOT_STICKY;
    }

    @Override
    public IBinder onBind(Intent intent) {
        // Returning null refuses every bind request.
        return null;
    }
}
