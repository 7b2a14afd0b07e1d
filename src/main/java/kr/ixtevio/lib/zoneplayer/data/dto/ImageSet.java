package kr.ixtevio.lib.zoneplayer.data.dto;

import com.google.gson.annotations.SerializedName;

/**
 * One timed game cue: its image shows from start_time for duration_time (seconds).
 */
public class ImageSet {
    @SerializedName("id")
    public String id;
    /**
     * Seconds: with start_time 30 and duration_time 5 the image shows from 30 to 35.
     */
    @SerializedName("start_time")
    public long start_time;
    @SerializedName("duration_time")
    public long duration_time;
    @SerializedName("is_used")
    public boolean is_used;
    @SerializedName("is_view")
    public boolean is_view;
    @SerializedName("image_url")
    public String image_url;
}
