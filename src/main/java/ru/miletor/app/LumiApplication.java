package ru.miletor.app;

import android.app.Application;
import android.app.NotificationChannel;
import android.app.NotificationManager;
import android.os.Build;
import android.util.Log;

import ru.rustore.sdk.pushclient.RuStorePushClient;

/**
 * Bootstrap RuStore Push SDK + создание notification-каналов.
 *
 * - Каналы создаются на Android 8.0+; заодно задаём имя, которое видно
 *   пользователю в Settings.
 * - RuStorePushClient.init вызывается здесь (а не в MainActivity). Если
 *   RUSTORE_PUSH_PROJECT_ID пуст в BuildConfig — пропускаем init, push просто
 *   не доставляются, остальное работает.
 */
public class LumiApplication extends Application {

    /**
     * Default channel id, also used by LumiMessagingService for data-only banners; renaming it on
     * an installed app creates a new channel and leaves the old one's user settings behind.
     */
    public static final String CHANNEL_ID = "lumi_default";

    /** Канал для отправки SMS — без звука. */
    public static final String SMS_CHANNEL_ID = "lumi_sms_sender";

    /** Тег для всех наших логов — фильтруй в logcat через `LumiPush:*`. */
    public static final String TAG = "LumiPush";

    /**
     * Channels are created before the push client init, so a message that arrives right after
     * start already has a channel to post to.
     */
    @Override
    public void onCreate() {
        super.onCreate();
        createNotificationChannel();
        createSmsChannel();
        initPushClient();
    }

    private void createNotificationChannel() {
        // Channels exist only from API 26; on older systems NotificationCompat ignores the channel
        // id.
        if (Build.VERSION.SDK_INT < Build.VERSION_CODES.O) return;
        try {
            NotificationManager nm = getSystemService(NotificationManager.class);
            if (nm == null) return;
            NotificationChannel channel = new NotificationChannel(
                    CHANNEL_ID,
                    getString(R.string.push_channel_name),
                    NotificationManager.IMPORTANCE_DEFAULT);
            channel.setDescription(getString(R.string.push_channel_description));
            // Creating a channel with an existing id does not reset importance the user changed;
            // only name and description are updated.
            nm.createNotificationChannel(channel);
        } catch (Throwable t) {
            Log.w(TAG, "не удалось создать канал уведомлений", t);
        }
    }

    /**
     * Канал для фоновой отправки SMS. Без звука (IMPORTANCE_LOW).
     */
    private void createSmsChannel() {
        if (Build.VERSION.SDK_INT < Build.VERSION_CODES.O) return;
        try {
            NotificationManager nm = getSystemService(NotificationManager.class);
            if (nm == null) return;
            NotificationChannel channel = new NotificationChannel(
                    SMS_CHANNEL_ID,
                    getString(R.string.sms_channel_name),
                    NotificationManager.IMPORTANCE_LOW);
            // IMPORTANCE_LOW keeps the foreground SMS notification silent; raising it later has no
            // effect on devices where the channel already exists.
            channel.setDescription(getString(R.string.sms_channel_description));
            nm.createNotificationChannel(channel);
        } catch (Throwable t) {
            Log.w(TAG, "не удалось создать канал отправки SMS", t);
        }
    }

    private void initPushClient() {
        String projectId = BuildConfig.RUSTORE_PUSH_PROJECT_ID;
        // The placeholder value in BuildConfig is not empty, so this guard only skips init when
        // the field is truly blank or whitespace.
        if (projectId.trim().isEmpty()) {
            Log.i(TAG, "RUSTORE_PUSH_PROJECT_ID пуст — push-уведомления выключены в этой сборке");
            return;
        }
        try {
            // Any failure here is caught, so isSdkReady in the plugin then reports false and token
            // calls resolve without a token.
            RuStorePushClient.INSTANCE.init(this, projectId);
            Log.i(TAG, "RuStore Push SDK инициализирован");
        } catch (Throwable t) {
            // Падение init — не повод ронять приложение.
            Log.w(TAG, "RuStore Push SDK не поднялся, работаем без уведомлений", t);
        }
    }
}
