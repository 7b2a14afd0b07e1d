/*
 * Handles push messages and token refreshes from Firebase Cloud Messaging. A data message is shown
 * only while the user's push setting is on. startPushHandle reads the ticker, title, message, link
 * and image fields and downloads the image if one is given. sendNotification2 then opens an alert
 * activity and posts a notification that opens MainActivity with the link. A new token is kept in
 * mRefreshedToken and sent with device details to the key-registration URL; the reply callback
 * records whether the server accepted it and saves the token. All three notify calls use the same
 * ID, so each new notification replaces the one before.
 */
package kr.obdafen.primary.player;

import android.app.Notification;
import android.app.NotificationChannel;
import android.app.NotificationManager;
import android.app.PendingIntent;
import android.content.Context;
import android.content.Intent;
import android.content.pm.PackageInfo;
import android.content.pm.PackageManager;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.media.RingtoneManager;
import android.net.Uri;
import android.os.Build;

import androidx.core.app.NotificationCompat;

import com.google.firebase.messaging.FirebaseMessagingService;
import com.google.firebase.messaging.RemoteMessage;

import java.io.IOException;
import java.io.InputStream;
import java.io.UnsupportedEncodingException;
import java.net.URL;
import java.util.HashMap;
import java.util.Map;

import kr.ixtevio.lib.zoneplayer.network.CustomHTTPClient;
import kr.ixtevio.lib.zoneplayer.util.Lib;
import kr.ixtevio.lib.zoneplayer.util.StringUtil;

import okhttp3.Call;
import okhttp3.Callback;
import okhttp3.Response;

public class EBSFireBaseMessagingService extends FirebaseMessagingService implements
        AppInterface {

    /**
     * The registration callback reads this field when the response arrives, not when the request
     * is sent.
     */
    String mRefreshedToken;

    // notification ID
    private int NOTIFICATION_ID = 1024;

    @Override
    public void onCreate() {
        super.onCreate();
    }

    @Override
    public void onRebind(Intent intent) {
        super.onRebind(intent);
    }

    @Override
    public void onNewToken(String token) {
        super.onNewToken(token);

        // Stored before registrationKey runs, because that method puts this field in the request
        // and saves it again once the server replies.
        mRefreshedToken = token;

        registrationKey();
    }

    @Override
    public void onMessageReceived(RemoteMessage remoteMessage) {
        // Messages with an empty data map are ignored here.
        if (remoteMessage.getData().size() > 0) {
            // The push setting is checked for each message, so turning it off takes effect from
            // the next message.
            if (SettingsManager.getInstance(getApplicationContext()).getUsePush()) {
                startPushHandle(remoteMessage.getData());
            }
        }
    }

    /**
     * Blank or missing fields stay null, except title, which falls back to the app name.
     */
    private void startPushHandle(Map<String, String> data) {

        String ticker = null;
        String title = null;
        String message = null;
        String imageUrl = null;
        String linkUrl = null;

        try {
            if (StringUtil.isNotBlank(data.get("ticker"))) {
                // Encoding to UTF-8 bytes and decoding them again gives back an equal string for
                // well-formed text; the checked encoding exception is why the try block is needed.
                ticker = new String(data.get("ticker").getBytes("utf-8"), "utf-8");
            } else {
                ticker = null;
            }
            if (StringUtil.isNotBlank(data.get("title"))) {
                title = new String(data.get("title").getBytes("utf-8"), "utf-8");
            } else {
                title = getApplicationContext().getResources().getString(R.string.app_name);
            }
            if (StringUtil.isNotBlank(data.get("message"))) {
                message = new String(data.get("message").getBytes("utf-8"), "utf-8");
            }
            if (StringUtil.isNotBlank(data.get("linkurl"))) {
                linkUrl = new String(data.get("linkurl").getBytes("utf-8"), "utf-8");
            }
            if (StringUtil.isNotBlank(data.get("imageurl"))) {
                imageUrl = new String(data.get("imageurl").getBytes("utf-8"), "utf-8");
            }
        } catch (UnsupportedEncodingException e) {
            // If the exception is thrown, fields already read keep their values and the rest stay
            // null.
            e.printStackTrace();
        }

        // The image is fetched synchronously; onMessageReceived runs off the main thread, so this
        // blocking read does not freeze the UI.
        if (StringUtil.isNotBlank(imageUrl)) {
            Bitmap bitmap = null;
            // try-with-resources closes the stream whether or not decoding succeeds.
            try (InputStream in = (InputStream) new URL(imageUrl).getContent()) {
                // decodeStream returns null for data it cannot decode, which leads to the
                // text-only branch below.
                bitmap = BitmapFactory.decodeStream(in);
            } catch (IOException e) {
                e.printStackTrace();
            }
            // A failed download or decode falls back to the text-style notification, exactly as
            // when no image URL was sent.
            if (bitmap != null) {
                sendNotification2(getApplicationContext(), ticker, title, message, bitmap, linkUrl);
            } else {
                sendNotification2(getApplicationContext(), ticker, title, message, null, linkUrl);
            }
        } else {
            sendNotification2(getApplicationContext(), ticker, title, message, null, linkUrl);
        }
    }

    /**
     * Builds the same kind of notification as sendNotification2, but without a sound or channel
     * creation, and sets auto-cancel on the built Notification's flags instead of through the
     * builder.
     */
    private void sendNotification(Context context, String ticker, String title, String message, Bitmap bitmapBigPicture, String linkUrl) {

        startMessageAlertActivity(title, message, linkUrl);

        Intent intent = new Intent(context, MainActivity.class);
        intent.putExtra("web_url", linkUrl);
        int requestCode = 0;
        // Request code 0 with FLAG_UPDATE_CURRENT reuses one pending intent and replaces its
        // extras, so an older notification still on screen opens with the newest link.
        PendingIntent pendingIntent = PendingIntent.getActivity(context, requestCode, intent, PendingIntent.FLAG_UPDATE_CURRENT);

        NotificationCompat.Builder notificationBuilder = new NotificationCompat.Builder(context, getString(R.string.notification_channel_id));
        notificationBuilder.setSmallIcon(R.drawable.ic_notification);

        notificationBuilder.setContentTitle(context.getResources().getString(R.string.app_name));
        notificationBuilder.setTicker(ticker);
        // This call replaces the app-name title set just above, so the push title is what appears.
        notificationBuilder.setContentTitle(title);
        notificationBuilder.setContentText(message);

        // 큰 이미지 타입의 notification일 경우
        if (bitmapBigPicture != null) {
            NotificationCompat.BigPictureStyle bigPictureStyle = new NotificationCompat.BigPictureStyle();
            bigPictureStyle.setBigContentTitle(context.getResources().getString(R.string.app_name));
            bigPictureStyle.bigPicture(bitmapBigPicture);
            bigPictureStyle.setSummaryText(message);

            notificationBuilder.setStyle(bigPictureStyle);
        } else { // 큰 송출문구 텍스트 타입의 notifiaction일 경우
            NotificationCompat.BigTextStyle bigTextStyle = new NotificationCompat.BigTextStyle();
            bigTextStyle.setBigContentTitle(context.getResources().getString(R.string.app_name));
            bigTextStyle.bigText(message);

            notificationBuilder.setContentText(message);
            notificationBuilder.setStyle(bigTextStyle);
        }

        notificationBuilder.setContentIntent(pendingIntent);
        // PRIORITY_MAX matters only before channels existed; from O the channel's importance
        // decides.
        notificationBuilder.setPriority(Notification.PRIORITY_MAX);
        Notification notification = notificationBuilder.build();
        // Has the same effect as setAutoCancel(true): tapping the notification dismisses it.
        notification.flags |= Notification.FLAG_AUTO_CANCEL;

        NotificationManager notificationManager = (NotificationManager) context.getSystemService(Context.NOTIFICATION_SERVICE);
        // The fixed ID means this replaces any notification from this service that is still shown.
        notificationManager.notify(NOTIFICATION_ID /* ID of notification */, notification);
    }


    /**
     * The alert activity is started first, so it appears even when the notification manager is
     * null and nothing is posted. A non-null bitmap gives a picture layout with the message as
     * summary; otherwise the message is shown as expandable text.
     */
    private void sendNotification2(Context context, String ticker, String title, String message, Bitmap bitmapBigPicture, String linkUrl) {

        startMessageAlertActivity(title, message, linkUrl);

        Intent intent = new Intent(context, MainActivity.class);
        intent.putExtra("web_url", linkUrl);
        int requestCode = 0;
        // The request code and flag are the same as in sendNotification, so both methods share one
        // pending intent and its latest link extra.
        PendingIntent pendingIntent = PendingIntent.getActivity(context, requestCode, intent, PendingIntent.FLAG_UPDATE_CURRENT);

        // Default notification sound; from O the channel's own sound setting takes its place.
        Uri soundUri = RingtoneManager.getDefaultUri(RingtoneManager.TYPE_NOTIFICATION);
        NotificationCompat.Builder notificationBuilder = new NotificationCompat.Builder(this, getString(R.string.notification_channel_id))
                .setSmallIcon(R.drawable.ic_notification)
                .setTicker(ticker)
                .setContentTitle(title)
                .setContentText(message)
                .setAutoCancel(true)
                .setSound(soundUri)
                .setContentIntent(pendingIntent);

        // 큰 이미지 타입의 notification일 경우
        if (bitmapBigPicture != null) {
            NotificationCompat.BigPictureStyle bigPictureStyle = new NotificationCompat.BigPictureStyle();
            // The expanded view titles itself with the app name, while the collapsed view shows
            // the push title.
            bigPictureStyle.setBigContentTitle(context.getResources().getString(R.string.app_name));
            bigPictureStyle.bigPicture(bitmapBigPicture);
            bigPictureStyle.setSummaryText(message);

            notificationBuilder.setStyle(bigPictureStyle);
        } else { // 큰 송출문구 텍스트 타입의 notifiaction일 경우
            NotificationCompat.BigTextStyle bigTextStyle = new NotificationCompat.BigTextStyle();
            bigTextStyle.setBigContentTitle(context.getResources().getString(R.string.app_name));
            bigTextStyle.bigText(message);

            notificationBuilder.setContentText(message);
            notificationBuilder.setStyle(bigTextStyle);
        }


        NotificationManager notificationManager = (NotificationManager) getSystemService(Context.NOTIFICATION_SERVICE);

        // A null manager skips both channel creation and posting.
        if (notificationManager != null) {
            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
                // Channels are required from O. Calling this again with the same ID keeps the
                // existing channel and updates only its name, so running it on every push has no
                // further effect.
                NotificationChannel channel = new NotificationChannel(getString(R.string.notification_channel_id), getString(R.string.app_name), NotificationManager.IMPORTANCE_DEFAULT);
                notificationManager.createNotificationChannel(channel);
            }


            notificationManager.notify(NOTIFICATION_ID /* ID of notification */, notificationBuilder.build());
        }
    }

    /**
     * Shows the push content in a separate screen at the same moment the notification is posted.
     */
    private void startMessageAlertActivity(String title, String message, String url) {
        Intent alertIntent = new Intent(this, MessageAlertActivity.class);
        alertIntent.putExtra(MessageAlertActivity.KEY_TITLE, title);
        alertIntent.putExtra(MessageAlertActivity.KEY_MESSAGE, message);
        alertIntent.putExtra(MessageAlertActivity.KEY_URL, url);
        // A service context needs NEW_TASK to start an activity; CLEAR_TOP finishes anything above
        // an existing MessageAlertActivity in that task.
        alertIntent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK
                | Intent.FLAG_ACTIVITY_CLEAR_TOP);
        startActivity(alertIntent);
    }

    /**
     * Posts a generic notification with a fixed title and the given body. It opens MainActivity
     * without a link.
     */
    private void sendNotification(String messageBody) {
        Intent intent = new Intent(this, MainActivity.class);
        intent.addFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP);
        // FLAG_ONE_SHOT lets this pending intent fire only once.
        PendingIntent pendingIntent = PendingIntent.getActivity(this, 0 /* Request code */, intent,
                PendingIntent.FLAG_ONE_SHOT);

        String channelId = getString(R.string.notification_channel_id);
        Uri defaultSoundUri = RingtoneManager.getDefaultUri(RingtoneManager.TYPE_NOTIFICATION);
        NotificationCompat.Builder notificationBuilder =
                new NotificationCompat.Builder(this, channelId)
                        .setSmallIcon(R.drawable.ic_notification)
                        .setContentTitle("FCM Message")
                        .setContentText(messageBody)
                        .setAutoCancel(true)
                        .setSound(defaultSoundUri)
                        .setContentIntent(pendingIntent);

        NotificationManager notificationManager = (NotificationManager) getSystemService(Context.NOTIFICATION_SERVICE);

        // Since android Oreo notification channel is needed.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
            // Created before notify so the channel exists when the notification is posted on O and
            // later.
            NotificationChannel channel = new NotificationChannel(channelId,
                    "Channel human readable title",
                    NotificationManager.IMPORTANCE_DEFAULT);
            notificationManager.createNotificationChannel(channel);
        }

        notificationManager.notify(NOTIFICATION_ID /* ID of notification */, notificationBuilder.build());
    }

    /**
     * Collects the user ID, token, Android ID, device model, app version, OS and push setting, and
     * passes them as arguments to CustomHTTPClient.getAsync. The app version stays an empty string
     * if the package lookup fails.
     */
    private void registrationKey() {

        String appVer = "";
        try {
            PackageInfo pInfo = getPackageManager().getPackageInfo(getPackageName(), 0);
            appVer = pInfo.versionName;
        } catch (PackageManager.NameNotFoundException e) {
        }

        HashMap<String, String> mapArgs = new HashMap<>();

        mapArgs.put(KEY_USER_ID, SettingsManager.getInstance(getApplicationContext()).getUserID());
        mapArgs.put(KEY_PUSH_ID, mRefreshedToken);
        mapArgs.put(KEY_DEVICE_ID, Lib.getAndroidID(getApplicationContext()));
        mapArgs.put(KEY_DEVICE_MODEL, Build.MODEL);
        mapArgs.put(KEY_DEVICE_APP_VER, appVer);
        mapArgs.put(KEY_DEVICE_OS, "android");
        // Push use is sent as "1" when enabled and "0" otherwise.
        mapArgs.put(KEY_USE, SettingsManager.getInstance(getApplicationContext()).getUsePush() ? "1" : "0");

        new CustomHTTPClient().getAsync(getResources().getString(R.string.url_key_registration), null, mapArgs, new Callback() {
            @Override
            public void onFailure(Call call, IOException e) {
                e.printStackTrace();
            }

            @Override
            public void onResponse(Call call, Response response) throws IOException {
                if (response.isSuccessful()) {
                    // body().string() reads and closes the body, so it is called only once and
                    // only on success; close below releases the response in either case.
                    Lib.log(response.body().string());
                } else {
                    Lib.log(response.message());
                }

                // 키 등록 여부 저장 (서버가 받아들인 경우에만 등록됨).
                SettingsManager.getInstance(getApplicationContext()).setKeyRegistration(response.isSuccessful());
                response.close();

                // The token is stored whatever the outcome; only the registration flag records
                // whether the server accepted it.
                SettingsManager.getInstance(getApplicationContext()).setPushKey(mRefreshedToken);
            }
        });
    }
}
