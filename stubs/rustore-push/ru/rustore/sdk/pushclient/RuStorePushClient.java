/*
 * Stand-in for the RuStore Push SDK client, which no registry serves: the token is made on the
 * device, kept in the app's preferences until deleteToken, and a new one is handed to the app's
 * messaging service (the service that the manifest declares for MESSAGING_EVENT) as onNewToken.
 */
package ru.rustore.sdk.pushclient;

import android.app.Application;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.pm.ResolveInfo;

import java.util.UUID;

import kotlin.Unit;

import ru.rustore.sdk.pushclient.messaging.exception.RuStorePushClientException;
import ru.rustore.sdk.pushclient.messaging.service.RuStoreMessagingService;

public final class RuStorePushClient {

    public static final RuStorePushClient INSTANCE = new RuStorePushClient();

    private static final String PREFS = "rustore_push_client";
    private static final String KEY_TOKEN = "token";

    private volatile Context context;

    private RuStorePushClient() {}

    public void init(Application application, String projectId) {
        context = application;
    }

    public boolean isInitialized() {
        return context != null;
    }

    public synchronized Task<String> getToken() {
        Context ctx = context;
        if (ctx == null) return Task.failure(new RuStorePushClientException("not initialized"));
        SharedPreferences prefs = ctx.getSharedPreferences(PREFS, Context.MODE_PRIVATE);
        String token = prefs.getString(KEY_TOKEN, null);
        if (token == null) {
            token = UUID.randomUUID().toString();
            prefs.edit().putString(KEY_TOKEN, token).apply();
            Intent event = new Intent(RuStoreMessagingService.ACTION).setPackage(ctx.getPackageName())
                    .putExtra(RuStoreMessagingService.EXTRA_EVENT, RuStoreMessagingService.EVENT_NEW_TOKEN)
                    .putExtra(RuStoreMessagingService.EXTRA_TOKEN, token);
            for (ResolveInfo info : ctx.getPackageManager().queryIntentServices(event, 0)) {
                ctx.startService(new Intent(event).setClassName(ctx, info.serviceInfo.name));
            }
        }
        return Task.success(token);
    }

    public synchronized Task<Unit> deleteToken() {
        Context ctx = context;
        if (ctx == null) return Task.failure(new RuStorePushClientException("not initialized"));
        ctx.getSharedPreferences(PREFS, Context.MODE_PRIVATE).edit().remove(KEY_TOKEN).apply();
        return Task.success(Unit.INSTANCE);
    }
}
