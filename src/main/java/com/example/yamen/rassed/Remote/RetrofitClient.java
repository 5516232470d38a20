package com.example.yamen.rassed.Remote;

import retrofit2.Retrofit;
import retrofit2.converter.gson.GsonConverterFactory;

/**
 * Builds the one Retrofit instance the app uses. The system property rassed.base_url, when set,
 * takes the place of the given base URL (it points the app at a server on this machine).
 */
public class RetrofitClient {
    private static Retrofit retrofit = null;

    public static Retrofit getclient(String baseUrl) {
        String url = System.getProperty("rassed.base_url", baseUrl);
        if (retrofit == null || !retrofit.baseUrl().toString().equals(url)) {
            retrofit = new Retrofit.Builder()
                    .baseUrl(url)
                    .addConverterFactory(GsonConverterFactory.create())
                    .build();
        }
        return retrofit;
    }
}
