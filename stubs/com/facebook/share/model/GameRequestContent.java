// Stand-in for the Facebook SDK (not served): a game request to friends: its message (which the
// dialog requires), title, the game's data and, when the game chooses them, the recipients.
package com.facebook.share.model;

import java.util.List;

public final class GameRequestContent {
    private final String message;

    private GameRequestContent(String message) {
        this.message = message;
    }

    public String getMessage() {
        return message;
    }

    public static final class Builder {
        private String message;

        public Builder setMessage(String message) {
            this.message = message;
            return this;
        }

        public Builder setTitle(String title) {
            // Title, data and recipients are dropped here; the SDK's content keeps them, with
            // getters.
            return this;
        }

        public Builder setData(String data) {
            return this;
        }

        public Builder setRecipients(List<String> recipients) {
            return this;
        }

        public GameRequestContent build() {
            return new GameRequestContent(message);
        }
    }
}
