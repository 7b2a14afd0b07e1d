/*
 * Gives a file path for a Uri. It returns a file Uri's own path, or else the MediaStore DATA
 * column found by querying the content resolver, or else the Uri's path part. A null Uri gives
 * null.
 */
package kr.obdafen.primary.player;

import android.content.ContentResolver;
import android.content.Context;
import android.database.Cursor;
import android.net.Uri;
import android.provider.MediaStore;

/**
 * Turns a content or file Uri picked in the file chooser into a file path.
 */
public class RealPathUtil {

    public static String getRealPath(Context context, Uri uri) {
        if (uri == null) {
            return null;
        }
        if (ContentResolver.SCHEME_FILE.equals(uri.getScheme())) {
            return uri.getPath();
        }
        String[] projection = {MediaStore.MediaColumns.DATA};
        // try-with-resources closes the cursor on every exit; a null cursor or an empty result
        // falls through to the fallback.
        try (Cursor cursor = context.getContentResolver().query(uri, projection, null, null, null)) {
            if (cursor != null && cursor.moveToFirst()) {
                return cursor.getString(cursor.getColumnIndexOrThrow(MediaStore.MediaColumns.DATA));
            }
        } catch (IllegalArgumentException e) {
            // A provider that lacks the DATA column makes getColumnIndexOrThrow throw, which lands
            // here, and the method then falls back to the Uri's path.
            e.printStackTrace();
        }
        return uri.getPath();
    }
}
