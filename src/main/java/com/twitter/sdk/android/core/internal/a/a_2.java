/*
 * Adds token headers to outgoing requests: the value from the held object's a() yields a token
 * through its own a(), and when both are non-null the token's fields are written as Authorization
 * and x-guest-token headers on a rebuilt copy of the request before chain.a passes it on;
 * otherwise the original request is passed on unchanged.
 */
package com.twitter.sdk.android.core.internal.a;

import b.ab;
import b.t;
import b.z;

import java.io.IOException;

public class a_2 implements t {
    final com.twitter.sdk.android.core.f a;

    public a_2(com.twitter.sdk.android.core.f sessionManager) {
        this.a = sessionManager;
    }

    @Override
    public ab a(t.a_2 chain) throws IOException {
        z request = chain.a();
        com.twitter.sdk.android.core.e session = this.a.a();
        com.twitter.sdk.android.core.internal.oauth.a_2 authToken = session == null ? null : session.a();
        if (authToken != null) {
            z.a_2 newBuilder = request.e();
            a(newBuilder, authToken);
            return chain.a(newBuilder.a());
        }
        return chain.a(request);
    }

    // Sets the guest authorization headers on the request builder
    static void a(z.a_2 builder, com.twitter.sdk.android.core.internal.oauth.a_2 authToken) {
        builder.a("Authorization", authToken.c() + " " + authToken.d());
        builder.a("x-guest-token", authToken.a());
    }
}
