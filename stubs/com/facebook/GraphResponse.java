// Stand-in for the Facebook SDK (not served): the answer to a Graph request, its JSON body and,
// when the Graph API refused it, the error.
package com.facebook;

import org.json.JSONObject;

public class GraphResponse {
    private final JSONObject body;
    private final FacebookRequestError error;

    public GraphResponse(JSONObject body, FacebookRequestError error) {
        this.body = body;
        this.error = error;
    }

    public final FacebookRequestError getError() {
        return error;
    }

    public final JSONObject getJSONObject() {
        return error == null ? body : null;
    }

    public final String getRawResponse() {
        return body.toString();
    }
}
