/*
 * Lazily builds one shared Retrofit instance, and every later caller gets that same instance.
 */
package com.norvemex.ea.eps.musicedgepro.api;

import okhttp3.OkHttpClient;

import retrofit2.adapter.rxjava2.RxJava2CallAdapterFactory;
import retrofit2.Retrofit;

import com.norvemex.ea.eps.musicedgepro.utils.Preferences;

import java.util.concurrent.TimeUnit;

public class RetrofitProvider {

    /**
     * Stays null until the first getClient() call, then is reused for the rest of the process.
     */
    private static Retrofit client;

    public static Retrofit getClient(){
        if(client == null){
            // The base URL is read from Preferences only at this first build, so a later change to
            // the stored value does not reach the cached client. Retrofit rejects a base URL that
            // does not end in '/'. Connect and read each time out after 30 seconds, and
            // CacheInterceptor rewrites every exchange.
            client = new Retrofit.Builder()
                    .client(new OkHttpClient.Builder()
                            .connectTimeout(30, TimeUnit.SECONDS)
                            .readTimeout(30, TimeUnit.SECONDS)
                            .addInterceptor(new CacheInterceptor())
                            .build()
                    )
                    .baseUrl(Preferences.getInstance().getString(Preferences.PreferenceKey.API_BASE_URL, "http://ws.audioscrobbler.com/2.0/"))
                    .addCallAdapterFactory(RxJava2CallAdapterFactory.create())
                    .addConverterFactory(retrofit2.converter.gson.GsonConverterFactory.create())
                    .build();
        }
        return client;
    }

}
