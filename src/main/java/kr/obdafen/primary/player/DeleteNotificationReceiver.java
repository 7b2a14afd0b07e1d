/*
 * Broadcast receiver that passes every intent it gets to CancelNotificationReceiver's handling and
 * adds no behaviour of its own.
 */
package kr.obdafen.primary.player;

import android.content.Context;
import android.content.Intent;

import kr.ixtevio.lib.zoneplayer.gui.download.CancelNotificationReceiver;

public class DeleteNotificationReceiver extends CancelNotificationReceiver {
    @Override
    public void onReceive(Context context, Intent intent) {
        super.onReceive(context, intent);
    }
}
