package ru.miletor.app;

import android.Manifest;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.pm.PackageManager;
import android.os.Build;
import android.util.Log;

import androidx.core.content.ContextCompat;

/**
 * Поднимает foreground-сервис отправки СМС после перезагрузки устройства, если
 * отправка СМС ранее была включена и есть device_token.
 *
 * На Android 8+ используется startForegroundService. При ошибке запуска
 * просто логируем — но не крашимся.
 */
public class LumiSmsBootReceiver extends BroadcastReceiver {

    @Override
    public void onReceive(Context context, Intent intent) {
        // Only BOOT_COMPLETED starts the service; other broadcasts sent to this receiver are
        // ignored.
        if (intent == null) return;
        if (!Intent.ACTION_BOOT_COMPLETED.equals(intent.getAction())) return;

        SharedPreferences prefs =
                context.getSharedPreferences(LumiSmsForegroundService.PREFS, Context.MODE_PRIVATE);
        boolean enabled = prefs.getBoolean(LumiSmsForegroundService.KEY_ENABLED, false);
        String deviceToken = prefs.getString(LumiSmsForegroundService.KEY_TOKEN, null);
        // Both the flag and a stored device token are required; a missing pref means the service
        // is not started.
        if (!enabled || deviceToken == null) return;

        // SEND_SMS тоже мог уже исчезнуть — например, если пользователь отозвал
        // разрешение через Settings. Не стартуем сервис без разрешения.
        if (ContextCompat.checkSelfPermission(context, Manifest.permission.SEND_SMS)
                != PackageManager.PERMISSION_GRANTED) {
            // Without SEND_SMS the service is not started; the enabled flag stays as it is, so the
            // next boot checks again.
            return;
        }

        try {
            Intent svcIntent = new Intent(context, LumiSmsForegroundService.class);
            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
                // From Android 8 a service started in the background must be a foreground service
                // and call startForeground soon, or the system stops it.
                context.startForegroundService(svcIntent);
            } else {
                context.startService(svcIntent);
            }
        } catch (Throwable t) {
            // Background start limits on newer Android can throw here; the error is only logged so
            // boot handling does not crash.
            Log.w(LumiApplication.TAG, "автоподъём отправки SMS после перезагрузки не удался", t);
        }
    }
}
