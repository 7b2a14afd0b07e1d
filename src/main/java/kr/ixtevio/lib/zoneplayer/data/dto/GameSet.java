/*
 * Gson model for game settings: a duration-mode flag, a list of image sets, and a response URL
 * mapped by its own field name.
 */
package kr.ixtevio.lib.zoneplayer.data.dto;

import com.google.gson.annotations.SerializedName;

import java.util.ArrayList;

public class GameSet {
    @SerializedName("duration_time_mode")
    public boolean duration_time_mode;
    @SerializedName("image_set")
    public ArrayList<ImageSet> image_set;
    public String response_url;
}
