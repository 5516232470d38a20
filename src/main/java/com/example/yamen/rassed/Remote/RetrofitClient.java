package com.example.yamen.rassed.Remote;

import java.io.IOException;

import okhttp3.Interceptor;
import okhttp3.OkHttpClient;
import retrofit2.Retrofit;
import retrofit2.converter.gson.GsonConverterFactory;

/**
 * Builds the one Retrofit instance the app uses. The system property rassed.base_url, when set,
 * takes the place of the given base URL (it points the app at a server on this machine).
 * An answer with an HTTP error status has no body, so it reaches the callbacks' onFailure, as a
 * call that failed.
 */
public class RetrofitClient {
    private static Retrofit retrofit = null;

    public static Retrofit getclient(String baseUrl) {
        String url = System.getProperty("rassed.base_url", baseUrl);
        if (retrofit == null || !retrofit.baseUrl().toString().equals(url)) {
            OkHttpClient client = new OkHttpClient.Builder().addInterceptor(new Interceptor() {
                @Override
                public okhttp3.Response intercept(Chain chain) throws IOException {
                    okhttp3.Response response = chain.proceed(chain.request());
                    if (!response.isSuccessful()) {
                        response.close();
                        throw new IOException("HTTP " + response.code());
                    }
                    return response;
                }
            }).build();
            retrofit = new Retrofit.Builder()
                    .baseUrl(url)
                    .client(client)
                    .addConverterFactory(GsonConverterFactory.create())
                    .build();
        }
        return retrofit;
    }
}
