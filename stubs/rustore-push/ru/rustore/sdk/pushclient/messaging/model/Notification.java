/* Stand-in for the RuStore Push SDK: the notification part of a push message. */
package ru.rustore.sdk.pushclient.messaging.model;

public final class Notification {
    public final String title;
    public final String body;

    public Notification(String title, String body) {
        this.title = title;
        this.body = body;
    }
}
