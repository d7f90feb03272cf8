// Stand-in for the Facebook SDK (not served): a request to the Graph API. executeAsync answers on
// the main thread, later, from the local Graph API (com.facebook.internal.LocalGraph).
package com.facebook;

import android.os.Bundle;
import android.os.Handler;
import android.os.Looper;

import com.facebook.internal.LocalGraph;

public class GraphRequest {
    public interface Callback {
        void onCompleted(GraphResponse response);
    }

    private final AccessToken accessToken;
    private final String graphPath;
    private final Bundle parameters;
    private final HttpMethod httpMethod;
    private final Callback callback;

    public GraphRequest(AccessToken accessToken, String graphPath, Bundle parameters, HttpMethod httpMethod, Callback callback) {
        this.accessToken = accessToken;
        this.graphPath = graphPath;
        this.parameters = parameters == null ? new Bundle() : new Bundle(parameters);
        this.httpMethod = httpMethod == null ? HttpMethod.GET : httpMethod;
        this.callback = callback;
    }

    public void executeAsync() {
        new Handler(Looper.getMainLooper()).post(new Runnable() {
            @Override
            public void run() {
                // The answer is worked out on the main thread itself; the SDK makes the call on a
                // background thread, and only the callback runs on the main thread.
                GraphResponse response = LocalGraph.answer(accessToken == null ? null : accessToken.getToken(),
                        graphPath, parameters, httpMethod);
                if (callback != null) {
                    callback.onCompleted(response);
                }
            }
        });
    }
}
