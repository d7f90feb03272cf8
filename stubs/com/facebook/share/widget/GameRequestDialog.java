// Stand-in for the Facebook SDK (not served): the game request dialog; it refuses a request
// without a message, as the SDK does, and the user completing it sends the request, which gets a
// new id.
package com.facebook.share.widget;

import android.app.Activity;

import com.facebook.FacebookException;
import com.facebook.internal.FacebookDialogBase;
import com.facebook.internal.LocalGraph;
import com.facebook.share.model.GameRequestContent;

public class GameRequestDialog extends FacebookDialogBase<GameRequestContent, GameRequestDialog.Result> {
    /**
     * Carries only the request id, unlike the Facebook SDK's Result, which also lists the
     * request's recipients.
     */
    public static final class Result {
        private final String requestId;

        Result(String requestId) {
            this.requestId = requestId;
        }

        public String getRequestId() {
            return requestId;
        }
    }

    public GameRequestDialog(Activity activity) {
        super(activity, 0xface + 4, "APPREQUESTS");
    }

    @Override
    protected void validate(GameRequestContent content) {
        super.validate(content);
        if (content.getMessage() == null) {
            throw new FacebookException("Message must be specified at GameRequestContent");
        }
    }

    @Override
    protected Result complete(GameRequestContent content) {
        return new Result(LocalGraph.newId());
    }
}
