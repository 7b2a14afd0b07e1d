package kr.ixtevio.lib.zoneplayer.gui.download;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;

/**
 * Told when the download notification is dismissed: stops the download it stands for.
 */
public class CancelNotificationReceiver extends BroadcastReceiver {

    @Override
    public void onReceive(Context context, Intent intent) {
        // Does nothing when the service is not running; no binding is needed.
        DownloadService4.stopActiveDownload();
    }
}
