/*
 * Stand-in for the RuStore Push SDK's messaging service base: the push service delivers each event
 * as an intent (action MESSAGING_EVENT) to the service that the app's manifest declares, and this
 * base turns it into onNewToken, onMessageReceived, onDeletedMessages or onError.
 */
package ru.rustore.sdk.pushclient.messaging.service;

import android.app.Service;
import android.content.Intent;
import android.os.Bundle;
import android.os.IBinder;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import ru.rustore.sdk.pushclient.messaging.exception.RuStorePushClientException;
import ru.rustore.sdk.pushclient.messaging.model.Notification;
import ru.rustore.sdk.pushclient.messaging.model.RemoteMessage;

public abstract class RuStoreMessagingService extends Service {

    public static final String ACTION = "ru.rustore.sdk.pushclient.MESSAGING_EVENT";
    public static final String EXTRA_EVENT = "event";
    public static final String EVENT_NEW_TOKEN = "new_token";
    public static final String EVENT_MESSAGE = "message";
    public static final String EVENT_DELETED_MESSAGES = "deleted_messages";
    public static final String EVENT_ERROR = "error";
    public static final String EXTRA_TOKEN = "token";
    /** Bundle of string values. */
    public static final String EXTRA_DATA = "data";
    /** Present, with EXTRA_NOTIFICATION_BODY, when the message has a notification part. */
    public static final String EXTRA_NOTIFICATION_TITLE = "notification_title";
    public static final String EXTRA_NOTIFICATION_BODY = "notification_body";
    /** String array of error messages. */
    public static final String EXTRA_ERRORS = "errors";

    public void onNewToken(String token) {}

    public void onMessageReceived(RemoteMessage message) {}

    public void onDeletedMessages() {}

    public void onError(List<? extends RuStorePushClientException> errors) {}

    @Override
    public int onStartCommand(Intent intent, int flags, int startId) {
        try {
            if (intent != null) dispatch(intent);
        } finally {
            stopSelf(startId);
        }
        return START_NOT_STICKY;
    }

    private void dispatch(Intent intent) {
        String event = String.valueOf(intent.getStringExtra(EXTRA_EVENT));
        switch (event) {
            case EVENT_NEW_TOKEN:
                onNewToken(intent.getStringExtra(EXTRA_TOKEN));
                break;
            case EVENT_MESSAGE:
                Map<String, String> data = new HashMap<>();
                Bundle extras = intent.getBundleExtra(EXTRA_DATA);
                if (extras != null) {
                    for (String key : extras.keySet()) data.put(key, extras.getString(key));
                }
                Notification notification = intent.hasExtra(EXTRA_NOTIFICATION_TITLE)
                        || intent.hasExtra(EXTRA_NOTIFICATION_BODY)
                        ? new Notification(intent.getStringExtra(EXTRA_NOTIFICATION_TITLE),
                                intent.getStringExtra(EXTRA_NOTIFICATION_BODY))
                        : null;
                onMessageReceived(new RemoteMessage(data, notification));
                break;
            case EVENT_DELETED_MESSAGES:
                onDeletedMessages();
                break;
            case EVENT_ERROR:
                List<RuStorePushClientException> errors = new ArrayList<>();
                String[] messages = intent.getStringArrayExtra(EXTRA_ERRORS);
                if (messages != null) {
                    for (String m : messages) errors.add(new RuStorePushClientException(m));
                }
                onError(errors);
                break;
            default:
                break;
        }
    }

    @Override
    public IBinder onBind(Intent intent) {
        return null;
    }
}
