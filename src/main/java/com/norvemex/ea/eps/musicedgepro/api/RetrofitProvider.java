package com.norvemex.ea.eps.musicedgepro.api;

import a.x;

import c.a.a.h;
import c.n;

import java.util.concurrent.TimeUnit;

public class RetrofitProvider {

    /**
     * Built on the first getClient() call and reused by every later call.
     */
    private static n client;

    public static n getClient(){
        if(client == null){
            // Two 30-second timeouts, and every request passes through CacheInterceptor.
            client = new n.a_2()
                    .a(new x.a_2()
                            .a(30, TimeUnit.SECONDS)
                            .b(30, TimeUnit.SECONDS)
                            .a(new CacheInterceptor())
                            .a()
                    )
                    .a("http://ws.audioscrobbler.com/2.0/")
                    .a(h.a())
                    .a(c.b.a.a_2.a())
                    .a();
        }
        return client;
    }

}
