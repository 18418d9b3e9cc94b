/*
 * Drives the push side of the app end to end. Plugin calls go in through the bridge as the web
 * layer sends them. Push events are built as intents and run through LumiMessagingService. Results
 * are read back from listener replies, the shadow NotificationManager and the log. listen must
 * come before the event it waits for, because reply only looks at the last script the bridge
 * evaluated.
 */
package ru.miletor.app;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.app.Notification;
import android.app.NotificationManager;
import android.content.Intent;
import android.os.Bundle;
import android.util.Log;

import java.lang.reflect.Field;
import java.util.List;

import org.json.JSONObject;
import org.junit.Test;
import org.robolectric.Robolectric;
import org.robolectric.shadows.ShadowLog;

import ru.rustore.sdk.pushclient.RuStorePushClient;
import ru.rustore.sdk.pushclient.messaging.service.RuStoreMessagingService;

public class PushTest extends AppTestBase {

    private NotificationManager notifications() {
        return activity.getSystemService(NotificationManager.class);
    }

    /** Delivers an intent to the messaging service as the push service does. */
    private void deliver(Intent intent) {
        // Robolectric does not start services by itself, so each delivery builds a new service
        // instance and runs onStartCommand once; that call dispatches the intent by its event
        // extra and then stops that start id.
        Robolectric.buildService(LumiMessagingService.class, intent).create().startCommand(0, 1);
    }

    /**
     * Takes alternating keys and values, so message("title", "A", "body", "B") fills the data
     * bundle with title A and body B; an odd count throws ArrayIndexOutOfBoundsException on the
     * last key.
     */
    private Intent message(String... keyValues) {
        Bundle data = new Bundle();
        for (int i = 0; i < keyValues.length; i += 2) data.putString(keyValues[i], keyValues[i + 1]);
        // Only the data bundle is set, so the dispatched RemoteMessage has no notification part.
        return new Intent(RuStoreMessagingService.ACTION)
                .putExtra(RuStoreMessagingService.EXTRA_EVENT, RuStoreMessagingService.EVENT_MESSAGE)
                .putExtra(RuStoreMessagingService.EXTRA_DATA, data);
    }

    @Test
    public void notificationsEnabledFollowsTheSystem() throws Exception {
        // The answer is true at first because the shadow starts with notifications enabled, and
        // the plugin is expected to follow the system switch after that.
        assertTrue(call("LumiPush", "notificationsEnabled", "{}").getJSONObject("data").getBoolean("enabled"));
        shadowOf(notifications()).setNotificationsEnabled(false);
        assertFalse(call("LumiPush", "notificationsEnabled", "{}").getJSONObject("data").getBoolean("enabled"));
    }

    @Test
    public void requestNotificationPermissionAnswersAtOnceOrAfterTheSystemRequest() throws Exception {
        // With the permission already held, the call must answer at once without any system
        // request.
        shadowOf(activity.getApplication()).grantPermissions(Manifest.permission.POST_NOTIFICATIONS);
        assertTrue(call("LumiPush", "requestNotificationPermission", "{}").getJSONObject("data").getBoolean("granted"));

        shadowOf(activity.getApplication()).denyPermissions(Manifest.permission.POST_NOTIFICATIONS);
        // The permission is denied first so the plugin has to ask the system; systemRequest then
        // grants it as the user would.
        assertTrue(systemRequest("LumiPush", "requestNotificationPermission", Manifest.permission.POST_NOTIFICATIONS, true));
        // A new activity is needed because the shadow keeps the last permission request, so on the
        // same activity the next systemRequest would find the first request at once.
        startApp();
        // The grant from the earlier systemRequest stays on the application, so it is revoked
        // again before the refused request.
        shadowOf(activity.getApplication()).denyPermissions(Manifest.permission.POST_NOTIFICATIONS);
        assertFalse(systemRequest("LumiPush", "requestNotificationPermission", Manifest.permission.POST_NOTIFICATIONS, false));
    }

    @Test
    public void tokenIsKeptUntilDeletedAndNewOnesReachTheWebLayer() throws Exception {
        // Subscribing first lets the reply for the listener id be read once the new-token event is
        // delivered.
        String listener = listen("LumiPush", "pushToken");
        String token = call("LumiPush", "getToken", "{}").getJSONObject("data").getString("token");
        // A second getToken must return the same token, because the push client keeps it in its
        // preferences.
        assertEquals(token, call("LumiPush", "getToken", "{}").getJSONObject("data").getString("token"));

        // The push client handed the new token to the service that the manifest declares.
        Intent event = shadowOf(activity.getApplication()).getNextStartedService();
        // Only the first getToken made a token, so exactly one start of the messaging service was
        // recorded, and the next read finds none.
        assertEquals(LumiMessagingService.class.getName(), event.getComponent().getClassName());
        assertNull(shadowOf(activity.getApplication()).getNextStartedService());
        // Running that intent calls onNewToken, which the app is expected to pass on to the
        // pushToken listener.
        deliver(event);
        assertEquals(token, reply(listener).getJSONObject("data").getString("token"));

        assertTrue(call("LumiPush", "deleteToken", "{}").getBoolean("success"));
        // After deleteToken the stored token is gone, so getToken makes and returns a fresh random
        // one.
        assertNotEquals(token, call("LumiPush", "getToken", "{}").getJSONObject("data").getString("token"));
    }

    @Test
    public void getTokenResolvesEmptyWhenTheClientIsNotReady() throws Exception {
        // Clearing the client's private context field by reflection makes it report not
        // initialized; the field name must match the client class, or getDeclaredField throws
        // NoSuchFieldException.
        Field context = RuStorePushClient.class.getDeclaredField("context");
        context.setAccessible(true);
        context.set(RuStorePushClient.INSTANCE, null);
        assertFalse(call("LumiPush", "isSupported", "{}").getJSONObject("data").getBoolean("supported"));
        // The plugin must resolve rather than reject when the client fails, and leave token out of
        // the data.
        JSONObject reply = call("LumiPush", "getToken", "{}");
        assertTrue(reply.getBoolean("success"));
        assertFalse(reply.getJSONObject("data").has("token"));
        assertTrue(call("LumiPush", "deleteToken", "{}").getBoolean("success"));
    }

    @Test
    public void dataMessageReachesTheWebLayerAndPostsOneBannerEach() throws Exception {
        String listener = listen("LumiPush", "pushMessage");
        deliver(message("title", "Заказ", "body", "Готов к выдаче", "link", "ru.miletor.app://orders/7"));
        // The event payload's inner data object carries the message's data map as strings.
        JSONObject data = reply(listener).getJSONObject("data").getJSONObject("data");
        assertEquals("Готов к выдаче", data.getString("body"));
        assertEquals("ru.miletor.app://orders/7", data.getString("link"));
        // A message with only a message key tests the fallbacks used for the banner's title and
        // text.
        deliver(message("message", "Второе"));

        List<Notification> posted = shadowOf(notifications()).getAllNotifications();
        // One banner is posted per delivered message, in posting order.
        assertEquals(2, posted.size());
        Notification first = posted.get(0);
        assertEquals("lumi_default", first.getChannelId());
        assertEquals(R.drawable.ic_push_notification, first.getSmallIcon().getResId());
        assertEquals("Заказ", first.extras.getString(Notification.EXTRA_TITLE));
        // The body is expected as the expanded text of the big-text style.
        assertEquals("Готов к выдаче", first.extras.getCharSequence(Notification.EXTRA_BIG_TEXT).toString());
        // The tap opens the link as an ACTION_VIEW intent limited to the app's own package, and
        // the manifest must resolve that intent to MainActivity.
        Intent tap = shadowOf(first.contentIntent).getSavedIntent();
        assertEquals(Intent.ACTION_VIEW, tap.getAction());
        assertEquals("ru.miletor.app://orders/7", tap.getDataString());
        assertEquals("ru.miletor.app", tap.getPackage());
        assertEquals(MainActivity.class.getName(),
                activity.getPackageManager().resolveActivity(tap, 0).activityInfo.name);

        Notification second = posted.get(1);
        // With no title the app name is used, the message value becomes the plain text, and with
        // no link the tap goes straight to MainActivity.
        assertEquals(activity.getString(R.string.app_name), second.extras.getString(Notification.EXTRA_TITLE));
        assertEquals("Второе", second.extras.getCharSequence(Notification.EXTRA_TEXT).toString());
        assertEquals(MainActivity.class.getName(),
                shadowOf(second.contentIntent).getSavedIntent().getComponent().getClassName());
    }

    @Test
    public void noBannerForNotificationPartMissingBodyOrNotificationsOff() throws Exception {
        String listener = listen("LumiPush", "pushMessage");
        // A title alone, with no body, must give no banner.
        deliver(message("title", "Только заголовок"));
        // When a notification part is present the banner is left to the SDK, yet the data must
        // still reach the web layer.
        deliver(message("body", "С notification-частью")
                .putExtra(RuStoreMessagingService.EXTRA_NOTIFICATION_TITLE, "Система")
                .putExtra(RuStoreMessagingService.EXTRA_NOTIFICATION_BODY, "Показано SDK"));
        // reply reads only the last evaluated script, so this checks the event from the second
        // delivery.
        assertEquals("С notification-частью",
                reply(listener).getJSONObject("data").getJSONObject("data").getString("body"));
        // With notifications switched off, a message with a body also posts nothing; the count
        // below covers all three deliveries.
        shadowOf(notifications()).setNotificationsEnabled(false);
        deliver(message("body", "Выключено"));
        assertEquals(0, shadowOf(notifications()).getAllNotifications().size());
    }

    @Test
    public void deletedMessagesReachTheWebLayerAndErrorsAreLogged() throws Exception {
        String listener = listen("LumiPush", "pushMessage");
        // A deleted-messages event carries no data; the app is expected to forward an event whose
        // type is deleted_messages.
        deliver(new Intent(RuStoreMessagingService.ACTION).putExtra(
                RuStoreMessagingService.EXTRA_EVENT, RuStoreMessagingService.EVENT_DELETED_MESSAGES));
        assertEquals("deleted_messages",
                reply(listener).getJSONObject("data").getJSONObject("data").getString("type"));

        // Each error string becomes one RuStorePushClientException passed to onError.
        deliver(new Intent(RuStoreMessagingService.ACTION)
                .putExtra(RuStoreMessagingService.EXTRA_EVENT, RuStoreMessagingService.EVENT_ERROR)
                .putExtra(RuStoreMessagingService.EXTRA_ERRORS, new String[] {"token expired"}));
        // Any WARN entry under the app's tag whose throwable carries the error text is enough; the
        // |= keeps a match once it is found.
        boolean logged = false;
        for (ShadowLog.LogItem item : ShadowLog.getLogsForTag(LumiApplication.TAG)) {
            logged |= item.type == Log.WARN && item.throwable != null
                    && "token expired".equals(item.throwable.getMessage());
        }
        assertTrue(logged);
        // Neither event may post a banner.
        assertEquals(0, shadowOf(notifications()).getAllNotifications().size());
    }
}
