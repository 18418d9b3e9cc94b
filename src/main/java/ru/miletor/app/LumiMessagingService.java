package ru.miletor.app;

import android.app.PendingIntent;
import android.content.Intent;
import android.net.Uri;
import android.os.Build;
import android.text.TextUtils;
import android.util.Log;

import androidx.core.app.NotificationCompat;
import androidx.core.app.NotificationManagerCompat;

import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.concurrent.atomic.AtomicInteger;

import ru.rustore.sdk.pushclient.messaging.exception.RuStorePushClientException;
import ru.rustore.sdk.pushclient.messaging.model.Notification;
import ru.rustore.sdk.pushclient.messaging.model.RemoteMessage;
import ru.rustore.sdk.pushclient.messaging.service.RuStoreMessagingService;

/**
 * Приём push-уведомлений от RuStore Push SDK.
 *
 * Срабатывает в сценариях:
 *   - новый push-токен — onNewToken;
 *   - пришло новое сообщение — onMessageReceived;
 *   - часть сообщений потеряна — onDeletedMessages;
 *   - ошибки SDK — onError.
 *
 * Если в push есть notification{title,body}, уведомление НЕ дублируем.
 * Если пришла только data — баннер показываем САМИ через NotificationCompat.
 */
public class LumiMessagingService extends RuStoreMessagingService {

    /** Увеличиваемый счётчик — каждое уведомление получает свой ID. */
    private static final AtomicInteger NOTIFICATION_ID = new AtomicInteger(1000);

    @Override
    public void onNewToken(String token) {
        Log.i(LumiApplication.TAG, "получен новый push-токен");
        LumiPushPlugin.emitToken(token);
    }

    @Override
    public void onMessageReceived(RemoteMessage message) {
        // The data map goes to JS before the notification check, so the web side sees every
        // message, even ones the system already displayed.
        Map<String, String> data = message.getData();
        Notification notification = message.getNotification();

        // Прогоняем data-payload в JS.
        LumiPushPlugin.emitMessage(data);

        // A message with a notification part is shown by the SDK itself; posting our own banner
        // too would show it twice.
        if (notification != null) {
            // Уведомление с notification-частью — избегаем дубля.
            return;
        }
        showDataNotification(data);
    }

    /**
     * RuStore Push SDK сигналит через этот коллбэк, что часть входящих
     * уведомлений потеряна. Логируем и сообщаем фронту событием
     * type=deleted_messages.
     */
    @Override
    public void onDeletedMessages() {
        // The front end receives this as an ordinary pushMessage with data.type equal to
        // deleted_messages, not as a separate event.
        Log.i(LumiApplication.TAG, "часть push-уведомлений не доставлена");
        Map<String, String> data = new HashMap<>();
        data.put("type", "deleted_messages");
        LumiPushPlugin.emitMessage(data);
    }

    /**
     * Ошибки SDK — только логируем.
     */
    @Override
    public void onError(List<? extends RuStorePushClientException> errors) {
        for (RuStorePushClientException e : errors) {
            Log.w(LumiApplication.TAG, "ошибка push-клиента: " + e.getClass().getSimpleName(), e);
        }
    }

    // -------------------------------------------------------------------
    //  Внутреннее
    // -------------------------------------------------------------------

    private void showDataNotification(Map<String, String> data) {
        // Title falls back to the app name, but body has no fallback beyond message; without text
        // there is nothing to show, so the message is dropped silently.
        if (data == null || data.isEmpty()) return;
        String title = firstNonEmpty(data.get("title"), getString(R.string.app_name));
        String body = firstNonEmpty(data.get("body"), data.get("message"));
        if (TextUtils.isEmpty(body)) return;

        // Если пользователь запретил уведомления — показывать нечего.
        NotificationManagerCompat nmc = NotificationManagerCompat.from(this);
        // On Android 13+ this is false until POST_NOTIFICATIONS is granted; checking first avoids
        // a failing notify call.
        if (!nmc.areNotificationsEnabled()) {
            Log.i(LumiApplication.TAG, "уведомления запрещены пользователем — показывать нечего");
            return;
        }

        try {
            NotificationCompat.Builder builder = new NotificationCompat.Builder(
                    this, LumiApplication.CHANNEL_ID)
                    .setSmallIcon(R.drawable.ic_push_notification)
                    .setContentTitle(title)
                    .setContentText(body)
                    .setStyle(new NotificationCompat.BigTextStyle().bigText(body))
                    .setPriority(NotificationCompat.PRIORITY_DEFAULT)
                    .setAutoCancel(true)
                    .setContentIntent(buildTapIntent(data.get("link")));
            // incrementAndGet starts at 1001 and gives each banner its own id, so a new push never
            // replaces an earlier one.
            nmc.notify(NOTIFICATION_ID.incrementAndGet(), builder.build());
        } catch (SecurityException e) {
            Log.w(LumiApplication.TAG, "нет разрешения на показ уведомления", e);
        } catch (Throwable t) {
            Log.w(LumiApplication.TAG, "не удалось показать уведомление", t);
        }
    }

    /**
     * Возвращает PendingIntent для тапа на уведомление. Если в data пришёл
     * link — открываем его как URI внутри нашего приложения; иначе
     * просто открываем главную Activity.
     */
    private PendingIntent buildTapIntent(String link) {
        Intent intent;
        if (!TextUtils.isEmpty(link)) {
            // setPackage keeps the link inside this app; if no activity here handles the URI, the
            // tap does nothing.
            intent = new Intent(Intent.ACTION_VIEW, Uri.parse(link));
            intent.setPackage(getPackageName());
        } else {
            intent = new Intent(this, MainActivity.class);
        }
        intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK | Intent.FLAG_ACTIVITY_CLEAR_TOP);
        // From Android 12 a PendingIntent must state mutability, so FLAG_IMMUTABLE is added only
        // there.
        int flags = Build.VERSION.SDK_INT >= Build.VERSION_CODES.S
                ? PendingIntent.FLAG_UPDATE_CURRENT | PendingIntent.FLAG_IMMUTABLE
                : PendingIntent.FLAG_UPDATE_CURRENT;
        // The request code reads the counter before notify increments it, so it equals the
        // previous notification id; with FLAG_UPDATE_CURRENT that earlier intent, if still
        // pending, gets this link.
        return PendingIntent.getActivity(this, NOTIFICATION_ID.get(), intent, flags);
    }

    private static String firstNonEmpty(String a, String b) {
        return TextUtils.isEmpty(a) ? b : a;
    }
}
