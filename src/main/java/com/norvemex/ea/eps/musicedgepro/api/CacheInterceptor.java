/*
 * Rewrites Cache-Control headers on every exchange that passes through the OkHttp client it is
 * added to. It also offers a static connectivity check that reads the application's
 * ConnectivityManager. intercept() changes the outgoing request, lets the chain run, and then
 * changes the response it hands back.
 */
package com.norvemex.ea.eps.musicedgepro.api;

import okhttp3.Response;
import okhttp3.Interceptor;

import android.content.Context;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;

import com.norvemex.ea.eps.musicedgepro.Common;

import java.io.IOException;

public class CacheInterceptor implements Interceptor {

    /**
     * Returns true only when an active network exists and is connected; with no active network the
     * result is false.
     */
    public static boolean isNetworkAvailable() {

        ConnectivityManager connectivityManager = (ConnectivityManager) Common.getInstance().getSystemService(Context.CONNECTIVITY_SERVICE);

        NetworkInfo activeNetworkInfo = connectivityManager.getActiveNetworkInfo();

        return activeNetworkInfo != null && activeNetworkInfo.isConnected();

    }

    @Override
    public Response intercept(Interceptor.Chain chain) throws IOException {

        // header() replaces any Cache-Control the request already carried; max-stale is
        // 60*60*24*28 = 2,419,200 seconds, which is 28 days.
        Response originalResponse = chain.proceed(chain.request().newBuilder()
            .header("Cache-Control","public, max-stale=" + 60 * 60 * 24 * 28)
            .build()
        );
        // The caller sees max-age=600 (10*60 seconds, ten minutes) in place of whatever
        // Cache-Control the server sent.
        return originalResponse.newBuilder().header("Cache-Control", "max-age=" + 10 * 60).build();
    }

}
