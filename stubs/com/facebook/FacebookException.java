// Stand-in for the Facebook SDK (not served): the SDK's unchecked error.
package com.facebook;

public class FacebookException extends RuntimeException {
    public FacebookException(String message) {
        super(message);
    }
}
