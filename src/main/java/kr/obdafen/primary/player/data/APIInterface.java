/*
 * A Retrofit service: getBadgeCount sends a GET to badgeCount with each map entry as a query
 * parameter and reads the reply into a BadgeCount.
 */
package kr.obdafen.primary.player.data;

import java.util.HashMap;

import kr.obdafen.primary.player.data.dto.BadgeCount;
import retrofit2.Call;
import retrofit2.http.GET;
import retrofit2.http.QueryMap;

/**
 * The app's API server (base address R.string.url_api).
 */
public interface APIInterface {

    @GET("badgeCount")
    Call<BadgeCount> getBadgeCount(@QueryMap HashMap<String, String> dataPart);
}
