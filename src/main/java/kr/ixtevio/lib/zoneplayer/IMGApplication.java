package kr.ixtevio.lib.zoneplayer;

import android.app.Application;
import android.content.Context;

/**
 * The application: keeps the application context and the player settings that every screen reads.
 */
public class IMGApplication extends Application {

    public static Context context;

    // 디코더 설정 이름 (ConfigurationManager.getDecoderMode 의 index)
    public static String[] decoderModeName = {"MediaPlayer", "ExoPlayer"};

    // DRM 재생용 단말 내 HTTP 서버 포트
    public static int mZoneHttpDPort = 0;

    @Override
    public void onCreate() {
        super.onCreate();
        // The application context outlives every screen, so holding it statically keeps no
        // activity alive; it is null before onCreate.
        context = getApplicationContext();
    }

    public static Context getContext() {
        return context;
    }
}
