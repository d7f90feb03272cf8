// Stand-in for the Facebook SDK (not served): the answer to a Graph request, its JSON body and,
// when the Graph API refused it, the error.
package com.facebook;

import org.json.JSONObject;

public class GraphResponse {
    public static final class FacebookRequestError {
        /**
         * Only the message is kept; the SDK's error also gives the code, type and subcode.
         */
        private final String errorMessage;

        FacebookRequestError(String errorMessage) {
            this.errorMessage = errorMessage;
        }

        public String getErrorMessage() {
            return errorMessage;
        }
    }

    private final JSONObject body;
    private final FacebookRequestError error;

    /** A refused request has an error message; its body is the Graph API's {"error":{...}}. */
    public GraphResponse(JSONObject body, String errorMessage) {
        this.body = body;
        this.error = errorMessage == null ? null : new FacebookRequestError(errorMessage);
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
