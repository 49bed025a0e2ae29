/*
 * Answers a failed response with a retried request or null. Only a response with no earlier
 * response in its chain is retried. The Authorization and x-guest-token headers of the failed
 * request are turned back into a session object and handed to the held object's a(...). A token
 * from the result is then written onto a rebuilt copy of that request, using the same helper a_2
 * uses.
 */
package com.twitter.sdk.android.core.internal.a;

import b.ab;
import b.ad;
import b.r;
import b.z;

import java.io.IOException;

public class c_2 implements b.b_2 {
    final com.twitter.sdk.android.core.f a;

    public c_2(com.twitter.sdk.android.core.f sessionManager) {
        this.a = sessionManager;
    }

    @Override
    public z a(ad route, ab response) throws IOException {
        return a(response);
    }

    z a(ab response) {
        com.twitter.sdk.android.core.internal.oauth.a_2 authToken = null;
        if (c(response)) {
            // b(response) is null when either header was missing, and that null is passed to
            // a(...) as is.
            com.twitter.sdk.android.core.e session = this.a.a(b(response));
            if (session != null) {
                authToken = session.a();
            }
            if (authToken != null) {
                return a(response.a(), authToken);
            }
        }
        return null;
    }

    com.twitter.sdk.android.core.e b(ab response) {
        r headers = response.a().c();
        String str = headers.a("Authorization");
        String str2 = headers.a("x-guest-token");
        return (str == null || str2 == null) ? null : new com.twitter.sdk.android.core.e(
                new com.twitter.sdk.android.core.internal.oauth.a_2("bearer", str.replace("bearer ", ""), str2));
    }

    z a(z request, com.twitter.sdk.android.core.internal.oauth.a_2 authToken) {
        z.a_2 newBuilder = request.e();
        a_2.a(newBuilder, authToken);
        return newBuilder.a();
    }

    // Retries only when the response has no earlier response in its chain
    boolean c(ab response) {
        // With no prior response the loop exits on its first pass with i = 1 and returns true;
        // with one prior response i reaches 2 and it returns false.
        int i = 1;
        while (true) {
            response = response.h();
            if (response == null) {
                return i < 2;
            } else {
                i++;
            }
        }
    }
}
