/*
 * Runs a floating video player as a foreground service. A caller stores the data and the time
 * values in static fields through startService. The block posted by onStartCommand writes those
 * times into the data, shows one popup view and promotes the service with a notification. The
 * data's rateOff flag decides which view is built, and onDestroy stops and clears whichever view
 * exists. startService must run before onStartCommand is delivered, because that code reads the
 * shared static data.
 */
package kr.ixtevio.lib.zoneplayer.popup;

import android.app.ActivityManager;
import android.app.Notification;
import android.app.NotificationChannel;
import android.app.NotificationManager;
import android.app.Service;
import android.content.Context;
import android.content.Intent;
import android.os.Build;
import android.os.Handler;
import android.os.IBinder;
import android.view.View;

import androidx.core.app.NotificationCompat;

import java.util.List;

import kr.ixtevio.lib.zoneplayer.R;
import kr.ixtevio.lib.zoneplayer.data.IntentDataDefine;
import kr.ixtevio.lib.zoneplayer.data.ZonePlayerData;
import kr.ixtevio.lib.zoneplayer.util.StringUtil;

public class PopupPlayerService extends Service implements IntentDataDefine {
    /**
     * Posts to the looper of the thread that constructs the service, so popup creation and the
     * later visibility change both run on that thread.
     */
    private Handler handler = new Handler();

    private ExoPopupPlayerView mExoPopupPlayerView;
    private PopupPlayerView mPopupPlayerView = null;

    /**
     * These are static so that values set through startService reach onStartCommand, whichever
     * instance receives the command.
     */
    private static String mContinueTime, mStudyTime, mMaxTime;
    private static ZonePlayerData data;

    @Override
    public IBinder onBind(Intent intent) {
        return null;
    }

    @Override
    public void onCreate() {
        super.onCreate();
    }

    @Override
    public int onStartCommand(Intent intent, int flags, final int startId) {
        handler.post(new Runnable() {
            @Override
            public void run() {
                // Writes the times captured in startService back onto the shared data, overriding
                // any later change to them, before the popup is built from it.
                data.playCurTime = mContinueTime;
                data.studyTime = mStudyTime;
                data.progressTime = mMaxTime;

                showPopupPlay();
                Notification notification = null;
                if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
                    createNotificationChannel();
                    notification = new NotificationCompat.Builder(getApplicationContext(), getString(R.string.service_channel_id))
                            .setOngoing(true)
                            .setSmallIcon(R.drawable.ic_notification_play)
                            .setContentTitle(getString(R.string.notification_popup_text))
                            .setPriority(4)
                            .setCategory(Notification.CATEGORY_SERVICE)
                            .build();
                } else if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.JELLY_BEAN_MR2) {
                    notification = new Notification();
                    notification.priority = Notification.PRIORITY_HIGH;
                } else {
                    notification = new Notification();
                }
                // The start id doubles as the notification id, and start ids are positive, which
                // meets startForeground's need for a nonzero id.
                startForeground(startId, notification);
            }
        });

        // START_STICKY_COMPATIBILITY asks the system to recreate the service after it is killed,
        // without promising that onStartCommand is called again.
        return START_STICKY_COMPATIBILITY;
    }

    private void createNotificationChannel() {
        String appName =  getString(R.string.app_name);
        // Importance NONE keeps the channel silent, and creating a channel whose id already exists
        // is allowed, so this can run on every start.
        NotificationChannel channel = new NotificationChannel(getString(R.string.service_channel_id),
                appName,
                NotificationManager.IMPORTANCE_NONE);

        channel.setLockscreenVisibility(Notification.VISIBILITY_PUBLIC);
        NotificationManager notificationManager = (NotificationManager)getSystemService(Context.NOTIFICATION_SERVICE);
        if (notificationManager != null) {
            notificationManager.createNotificationChannel(channel);
        }
    }

    @Override
    public void onDestroy() {
        super.onDestroy();
        hidePopupPlay();
    }

    /**
     * Scans up to 500 running services and compares each class name with this service's class
     * name.
     */
    public static boolean checkPopupServiceAlive(Context ctx) {
        ActivityManager manager = (ActivityManager) ctx.getSystemService(Context.ACTIVITY_SERVICE);
        List<ActivityManager.RunningServiceInfo> runningServices = manager.getRunningServices(500);

        for (int i=0; i<runningServices.size(); i++) {
            String name = runningServices.get(i).service.getClassName();
            if (name.equals(PopupPlayerService.class.getName())) {
                return true;
            }
        }
        return false;
    }

    public void startService(Context ctx, ZonePlayerData cData) {
        Intent intent = new Intent(ctx, PopupPlayerService.class);
        intent.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
        data = cData;
        mContinueTime = cData.playCurTime;
        mStudyTime = data.studyTime;
        mMaxTime = data.progressTime;
        ctx.startService(intent);
    }

    public void stopService(Context ctx) {
        ctx.stopService(new Intent(ctx, PopupPlayerService.class));

        // The view is hidden through the handler, on the thread that owns the view; onDestroy
        // removes it afterwards.
        if(mPopupPlayerView != null && handler != null) {
            handler.post(new Runnable() {
                @Override
                public void run() {
                    mPopupPlayerView.setVisibility(View.GONE);
                }
            });
        }
    }

    /**
     * Show Popup Player
     */
    private void showPopupPlay() {
        // A non-null view of either kind means a popup is already shown, so repeated start
        // commands do not stack a second window.
        if(mPopupPlayerView == null && mExoPopupPlayerView == null) {
            // Only the value "1" selects PopupPlayerView; every other value builds
            // ExoPopupPlayerView.
            if(StringUtil.equals(data.rateOff, "1")) {
                mPopupPlayerView = new PopupPlayerView(PopupPlayerService.this, data);
                mPopupPlayerView.startPopup();
            } else {
                mExoPopupPlayerView = new ExoPopupPlayerView(PopupPlayerService.this, data);
                mExoPopupPlayerView.startPopup();
            }
        }
    }

    /**
     * Hide Popup Player
     */
    private void hidePopupPlay() {
        // Each view is stopped before its field is cleared, so a later showPopupPlay can build a
        // fresh popup.
        if(mExoPopupPlayerView != null) {
            mExoPopupPlayerView.stopPopup();
            mExoPopupPlayerView = null;
        }

        if(mPopupPlayerView != null) {
            mPopupPlayerView.stopPopup();
            mPopupPlayerView = null;
        }
    }
}
