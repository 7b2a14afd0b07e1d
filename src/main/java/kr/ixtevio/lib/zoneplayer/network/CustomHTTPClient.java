package kr.ixtevio.lib.zoneplayer.network;

import java.util.HashMap;
import java.util.Map;

import okhttp3.Callback;
import okhttp3.HttpUrl;
import okhttp3.OkHttpClient;
import okhttp3.Request;
import retrofit2.Retrofit;
import retrofit2.converter.gson.GsonConverterFactory;

/**
 * HTTP client of the app's servers: asynchronous GETs with OkHttp, and Retrofit services.
 */
public class CustomHTTPClient {

    private static final OkHttpClient client = new OkHttpClient();

    public static Retrofit getRetrofit(String baseUrl) {
        return new Retrofit.Builder()
                .baseUrl(baseUrl)
                .client(client)
                .addConverterFactory(GsonConverterFactory.create())
                .build();
    }

    /**
     * Sends a GET to url with params as its query and the given headers; the answer goes to callback.
     */
    public void getAsync(String url, HashMap<String, String> headers, HashMap<String, String> params, Callback callback) {
        HttpUrl.Builder urlBuilder = HttpUrl.get(url).newBuilder();
        if (params != null) {
            for (Map.Entry<String, String> param : params.entrySet()) {
                urlBuilder.addQueryParameter(param.getKey(), param.getValue());
            }
        }
        Request.Builder request = new Request.Builder().url(urlBuilder.build());
        if (headers != null) {
            for (Map.Entry<String, String> header : headers.entrySet()) {
                request.addHeader(header.getKey(), header.getValue());
            }
        }
        client.newCall(request.build()).enqueue(callback);
    }
}
