/* Stand-in for the RuStore Push SDK: an error of the push client. */
package ru.rustore.sdk.pushclient.messaging.exception;

public class RuStorePushClientException extends RuntimeException {
    public RuStorePushClientException(String message) {
        super(message);
    }
}
