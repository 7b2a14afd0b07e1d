/*
 * Drives the app the way a user session would, with no assertions. It prepares the device state,
 * picks a launcher or deep-link intent, and then walks up to ten activities in the order the app
 * starts them. For each activity it polls the screen for seven seconds, and capture compares the
 * visible texts with the last ones, so a PNG and a text file are written only when the screen
 * changes. resolve makes each next intent explicit and ends the walk once it leaves the app's
 * package; collectTexts and writePng do the view-tree work for capture.
 */
package kr.obdafen.primary.player;

import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.Application;
import android.app.Dialog;
import android.content.ComponentName;
import android.content.Context;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.content.pm.ResolveInfo;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.net.Uri;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.GraphicsMode;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowLooper;
import org.robolectric.shadows.ShadowMediaPlayer;
import org.robolectric.shadows.ShadowNetworkInfo;
import org.robolectric.shadows.ShadowToast;

import java.io.File;
import java.io.FileOutputStream;
import java.io.OutputStream;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;

import androidkeystore.AndroidKeyStoreProvider;
import kr.ixtevio.lib.zoneplayer.gui.download.DownloadService4;

/**
 * The start command (mvn test -Prun [-Duri=...]): starts the app from its launcher, or from a
 * deep-link URI, follows the activities it opens and writes each screen's visible texts and a PNG
 * under target/screens. It plays the device's part: the user has allowed what the manifest asks,
 * the system binds the app's own download service, and the device is on Wi-Fi.
 */
@RunWith(RobolectricTestRunner.class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
public class AppRun {

    @Test
    public void run() throws Exception {
        // Installed before any app code runs, so the app's key-store calls find a provider.
        AndroidKeyStoreProvider.install();
        // Every media source reports a duration of 60000 ms and no preparation delay, so players
        // reach the prepared state without real media.
        ShadowMediaPlayer.setMediaInfoProvider(source -> new ShadowMediaPlayer.MediaInfo(60000, 0));
        Application app = RuntimeEnvironment.getApplication();
        String uri = System.getProperty("uri", "");
        // Grants exactly the permissions the app's manifest requests, so runtime permission checks
        // pass without any prompt.
        shadowOf(app).grantPermissions(app.getPackageManager()
                .getPackageInfo(app.getPackageName(), PackageManager.GET_PERMISSIONS).requestedPermissions);
        // Creates the service in this process; its binder is registered on the next line, so a
        // bindService for that component receives this instance's binder.
        DownloadService4 service = Robolectric.buildService(DownloadService4.class).create().get();
        shadowOf(app).setComponentNameAndServiceForBindService(new ComponentName(app, DownloadService4.class), service.onBind(null));
        ConnectivityManager connectivity = (ConnectivityManager) app.getSystemService(Context.CONNECTIVITY_SERVICE);
        // The app sees an active, connected Wi-Fi network for any connectivity check.
        shadowOf(connectivity).setActiveNetworkInfo(ShadowNetworkInfo.newInstance(NetworkInfo.DetailedState.CONNECTED,
                ConnectivityManager.TYPE_WIFI, 0, true, NetworkInfo.State.CONNECTED));

        Intent intent;
        // A value starting with "${" is an unfilled build placeholder and is treated the same as
        // the empty default, which gives the launcher start.
        if (uri.isEmpty() || uri.startsWith("${")) {
            intent = new Intent(Intent.ACTION_MAIN).addCategory(Intent.CATEGORY_LAUNCHER);
        } else {
            intent = new Intent(Intent.ACTION_VIEW, Uri.parse(uri)).addCategory(Intent.CATEGORY_BROWSABLE);
        }
        // Limiting the intent to the app's package means resolve only ever finds the app's own
        // activities.
        intent.setPackage(app.getPackageName());

        File dir = new File("target/screens");
        dir.mkdirs();
        // The walk ends when no activity was started, when the next intent leaves the app, or
        // after screen 10, so at most ten activities are shown.
        for (int screen = 1; intent != null && resolve(app, intent) && screen <= 10; screen++) {
            // resolve has already set the component, so getComponent is not null here.
            Class<? extends Activity> type = Class.forName(intent.getComponent().getClassName()).asSubclass(Activity.class);
            Activity activity = Robolectric.buildActivity(type, intent).setup().get();
            // For example, the third screen showing MainActivity is named "03-MainActivity".
            String name = String.format("%02d-%s", screen, type.getSimpleName());
            // Follows the screen for seven seconds in real time, so that its background work (a
            // small download too) can finish, and writes each state that it shows.
            String shown = "";
            // 70 rounds of 100 ms give the seven seconds. state counts written captures: the first
            // uses the bare name, and because state is incremented before the suffix is built,
            // later ones are name-2, name-3 and so on.
            for (int i = 0, state = 0; i < 70; i++) {
                // Idling runs main-looper work that is due; the sleep below lets real background
                // threads make progress.
                ShadowLooper.idleMainLooper(100, java.util.concurrent.TimeUnit.MILLISECONDS);
                Thread.sleep(100);
                // Without a dir, capture only collects the texts and writes nothing, so this is a
                // cheap change check.
                String texts = capture(activity, null, null);
                if (!texts.equals(shown)) {
                    capture(activity, dir, state++ == 0 ? name : name + "-" + state);
                    shown = texts;
                }
            }
            // getNextStartedActivity consumes the intent; null ends the loop.
            intent = shadowOf(app).getNextStartedActivity();
        }
    }

    /** The screen's texts, its dialog's and the latest toast; with a dir, also written and printed. */
    private static String capture(Activity activity, File dir, String name) throws Exception {
        StringBuilder texts = new StringBuilder();
        View root = activity.getWindow().getDecorView();
        collectTexts(root, texts);
        Dialog dialog = ShadowDialog.getLatestDialog();
        // Dialog texts follow the activity's, only while the dialog is showing.
        if (dialog != null && dialog.isShowing()) {
            collectTexts(dialog.getWindow().getDecorView(), texts);
        }
        // The latest toast is read without being cleared here, so after one toast its line stays
        // in every later capture.
        if (ShadowToast.getTextOfLatestToast() != null) {
            texts.append("toast: ").append(ShadowToast.getTextOfLatestToast()).append('\n');
        }
        if (dir != null) {
            // The decor view covers the whole activity window, including the action bar.
            writePng(root, new File(dir, name + ".png"));
            if (dialog != null && dialog.isShowing()) {
                writePng(dialog.getWindow().getDecorView(), new File(dir, name + "-dialog.png"));
            }
            Files.write(new File(dir, name + ".txt").toPath(), texts.toString().getBytes(StandardCharsets.UTF_8));
            // Echoes the capture to the console, headed by its file name.
            System.out.println("== " + name + "\n" + texts);
        }
        return texts.toString();
    }

    /** Gives an implicit intent the app's activity that takes it; false when none does. */
    private static boolean resolve(Application app, Intent intent) {
        // Only implicit intents are resolved here; an explicit one is judged by the package check
        // below alone.
        if (intent.getComponent() == null) {
            ResolveInfo info = app.getPackageManager().resolveActivity(intent, 0);
            // No match, or a match in another package, ends the walk.
            if (info == null || !app.getPackageName().equals(info.activityInfo.packageName)) {
                return false;
            }
            intent.setClassName(app, info.activityInfo.name);
        }
        // An explicit intent naming another app's component also returns false.
        return app.getPackageName().equals(intent.getComponent().getPackageName());
    }

    private static void collectTexts(View view, StringBuilder texts) {
        // A hidden or gone view skips its whole subtree, so texts of invisible screens stay out.
        if (view.getVisibility() != View.VISIBLE) {
            return;
        }
        // Texts are appended in depth-first order, one per line; empty ones are skipped.
        if (view instanceof TextView && ((TextView) view).getText().length() > 0) {
            texts.append(((TextView) view).getText()).append('\n');
        }
        if (view instanceof ViewGroup) {
            ViewGroup group = (ViewGroup) view;
            for (int i = 0; i < group.getChildCount(); i++) {
                collectTexts(group.getChildAt(i), texts);
            }
        }
    }

    private static void writePng(View view, File file) throws Exception {
        // An unlaid-out view has zero size, and createBitmap rejects zero dimensions, so no file
        // is written.
        if (view.getWidth() == 0 || view.getHeight() == 0) {
            return;
        }
        Bitmap bitmap = Bitmap.createBitmap(view.getWidth(), view.getHeight(), Bitmap.Config.ARGB_8888);
        // The native graphics mode on the class makes drawing produce real pixels.
        view.draw(new Canvas(bitmap));
        try (OutputStream out = new FileOutputStream(file)) {
            // PNG is lossless, so the quality value has no effect.
            bitmap.compress(Bitmap.CompressFormat.PNG, 100, out);
        }
    }
}
