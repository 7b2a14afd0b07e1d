package kr.ixtevio.lib.zoneplayer.data;

import org.json.JSONException;
import org.json.JSONObject;

/**
 * One bookmark of a lecture; startTime is in seconds.
 */
public class BookmarkData {
    public int index;
    public String title;
    public String startTime;

    /**
     * The JSON form, so that a list of bookmarks prints as a JSON array.
     */
    @Override
    public String toString() {
        JSONObject json = new JSONObject();
        try {
            json.put("index", index);
            // Put with a null value removes the name, so a null title or startTime leaves that key
            // out.
            json.put("title", title);
            json.put("startTime", startTime);
        } catch (JSONException e) {
            e.printStackTrace();
        }
        return json.toString();
    }
}
