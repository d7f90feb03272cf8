// Stand-in for the Facebook SDK (not served): the game request dialog; the user completing it
// sends the request, which gets a new id.
package com.facebook.share.widget;

import android.app.Activity;

import com.facebook.FacebookException;
import com.facebook.internal.CallbackManagerImpl;
import com.facebook.internal.FacebookDialogBase;
import com.facebook.internal.LocalGraph;
import com.facebook.share.model.GameRequestContent;

public class GameRequestDialog extends FacebookDialogBase<GameRequestContent, GameRequestDialog.Result> {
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
        super(activity, CallbackManagerImpl.RequestCodeOffset.GameRequest.toRequestCode());
    }

    @Override
    protected void validate(GameRequestContent content) {
        super.validate(content);
        if (content.getMessage() == null) {
            throw new FacebookException("Message must be specified at GameRequestContent");
        }
    }

    @Override
    protected String getAction() {
        return "com.facebook.platform.action.request.APPREQUESTS";
    }

    @Override
    protected Result complete(GameRequestContent content) {
        return new Result(LocalGraph.newId());
    }
}
