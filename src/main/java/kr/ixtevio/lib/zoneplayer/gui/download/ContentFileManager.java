package kr.ixtevio.lib.zoneplayer.gui.download;

import android.content.Context;

import androidx.core.content.ContextCompat;

import java.io.File;

import kr.ixtevio.lib.zoneplayer.util.ConfigurationManager;

/**
 * Where lectures are stored: the app's folder on the internal (primary) storage or on a removable
 * SD card, as the settings choose.
 */
public class ContentFileManager {

    public String mExtSDCardPath;
    public String mIntSDCardPath;

    private static ContentFileManager instance;

    private final Context context;
    private boolean useExtSDCard;

    private ContentFileManager(Context context) {
        this.context = context;
        initialize();
    }

    public static synchronized ContentFileManager getInstance(Context context) {
        if (instance == null) {
            // Only the application context is kept, so the singleton holds no activity alive.
            instance = new ContentFileManager(context.getApplicationContext());
        }
        return instance;
    }

    /**
     * Finds the storages again and takes the storage setting.
     */
    public void initialize() {
        // Entry 0 is the primary storage and later ones removable storage; an entry is null while
        // its storage is unmounted, hence the fallbacks.
        File[] dirs = ContextCompat.getExternalFilesDirs(context, null);
        File internal = dirs.length > 0 && dirs[0] != null ? dirs[0] : context.getFilesDir();
        mIntSDCardPath = internal.getAbsolutePath();
        mExtSDCardPath = dirs.length > 1 && dirs[1] != null ? dirs[1].getAbsolutePath() : null;
        // The saved choice holds only while the SD card can be written now; otherwise internal
        // storage is used.
        useExtSDCard = ConfigurationManager.getUseExtSDCard(context) && availExtSDCard();
    }

    public boolean availExtSDCard() {
        return isAvailSpace(mExtSDCardPath);
    }

    /**
     * Chooses the external SD card or internal storage; false when the SD card is asked for and
     * missing.
     */
    public boolean setUseExtSDCard(boolean use) {
        if (use && !availExtSDCard()) {
            return false;
        }
        useExtSDCard = use;
        return true;
    }

    public String getCurrentPath() {
        return useExtSDCard ? mExtSDCardPath : mIntSDCardPath;
    }

    public long getCurrentUsableSpace() {
        return new File(getCurrentPath()).getUsableSpace();
    }

    public long getCurrentTotalSpace() {
        return new File(getCurrentPath()).getTotalSpace();
    }

    /**
     * Whether the storage at path is there to be used.
     */
    public boolean isAvailSpace(String path) {
        if (path == null) {
            return false;
        }
        File dir = new File(path);
        // mkdirs creates a missing folder, so this check can make the directory as a side effect.
        return (dir.isDirectory() || dir.mkdirs()) && dir.canWrite();
    }

    public boolean deleteFile(String path) {
        return path != null && new File(path).delete();
    }
}
