package com.norvemex.ea.eps.musicedgepro.api;

import a.ac;
import a.u;

import android.content.Context;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;

import com.norvemex.ea.eps.musicedgepro.Common;

import java.io.IOException;

public class CacheInterceptor implements u {

    /**
     * False when there is no active network, or when it is not connected.
     */
    public static boolean isNetworkAvailable() {

        ConnectivityManager connectivityManager = (ConnectivityManager) Common.getInstance().getSystemService(Context.CONNECTIVITY_SERVICE);

        NetworkInfo activeNetworkInfo = connectivityManager.getActiveNetworkInfo();

        return activeNetworkInfo != null && activeNetworkInfo.isConnected();

    }

    @Override
    public ac a(u.a_2 chain) throws IOException {

        // max-stale = 60*60*24*28 = 2,419,200 s (28 days) of staleness accepted on the request.
        ac originalResponse = chain.a(chain.a().e()
            .a("Cache-Control","public, max-stale=" + 60 * 60 * 24 * 28)
            .a()
        );
        // max-age = 10*60 = 600 s, so a stored reply counts as fresh for 10 minutes.
        return originalResponse.i().a("Cache-Control", "max-age=" + 10 * 60).a();
    }

}
