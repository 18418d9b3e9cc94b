package ru.miletor.app;

import android.Manifest;
import android.os.Build;
import android.util.Log;

import androidx.core.app.NotificationManagerCompat;

import com.getcapacitor.JSObject;
import com.getcapacitor.PermissionState;
import com.getcapacitor.Plugin;
import com.getcapacitor.PluginCall;
import com.getcapacitor.PluginMethod;
import com.getcapacitor.annotation.CapacitorPlugin;
import com.getcapacitor.annotation.Permission;
import com.getcapacitor.annotation.PermissionCallback;

import java.util.Map;

import kotlin.Unit;

import ru.rustore.sdk.pushclient.RuStorePushClient;

/**
 * Capacitor-плагин, через который веб-часть (фронт в WebView) получает
 * push-токен от RuStore Push SDK и подписывается на входящие сообщения.
 *
 * Методы:
 *   - isSupported()    → { supported: boolean } (инициализирован ли RuStore Push SDK)
 *   - getToken()       → { token?: string }
 *   - deleteToken()    → {}
 *   - requestNotificationPermission() → { granted: boolean }
 *   - notificationsEnabled() → { enabled: boolean }
 *
 * События (через notifyListeners):
 *   - pushToken   { token: string }  — пришёл/обновился токен
 *   - pushMessage { data }           — пришло пуш-сообщение
 *
 * Использование из JS будет выглядеть так:
 *
 *   import { Capacitor, registerPlugin } from '@capacitor/core'
 *   const LumiPush = registerPlugin('LumiPush')
 *   const { token } = await LumiPush.getToken()
 *   LumiPush.addListener('pushToken', ({token}) => sendToBackend(token))
 *   LumiPush.addListener('pushMessage', msg => showToast(msg))
 */
@CapacitorPlugin(
        name = "LumiPush",
        permissions = {
                @Permission(
                        alias = LumiPushPlugin.NOTIFICATIONS,
                        strings = { Manifest.permission.POST_NOTIFICATIONS }
                )
        }
)
public class LumiPushPlugin extends Plugin {

    // Alias tying the POST_NOTIFICATIONS permission in the annotation to getPermissionState and
    // requestPermissionForAlias.
    static final String NOTIFICATIONS = "notifications";

    // Singleton-доступ для LumiMessagingService, который создаётся ОС и
    // доступа к Plugin-инстансу не имеет. Пока плагин не загружен, события
    // просто отбрасываются.
    private static volatile LumiPushPlugin instance;

    @Override
    public void load() {
        // Static reference so the OS-created messaging service can reach the live plugin; events
        // emitted before load are lost, not queued.
        instance = this;
    }

    @Override
    protected void handleOnDestroy() {
        // Cleared only if it still points to this instance, so a newer plugin that already loaded
        // is not wiped out.
        if (instance == this) instance = null;
        super.handleOnDestroy();
    }

    @PluginMethod
    public void isSupported(PluginCall call) {
        JSObject ret = new JSObject();
        ret.put("supported", isSdkReady());
        call.resolve(ret);
    }

    @PluginMethod
    public void notificationsEnabled(PluginCall call) {
        JSObject ret = new JSObject();
        ret.put("enabled", areNotificationsEnabled());
        call.resolve(ret);
    }

    @PluginMethod
    public void requestNotificationPermission(PluginCall call) {
        // Below API 13 there is no runtime permission, so the answer reflects the system
        // notification toggle.
        if (Build.VERSION.SDK_INT < Build.VERSION_CODES.TIRAMISU) {
            // До Android 13 разрешения нет — есть только тумблер в системных Settings.
            JSObject ret = new JSObject();
            ret.put("granted", areNotificationsEnabled());
            call.resolve(ret);
            return;
        }
        if (getPermissionState(NOTIFICATIONS) == PermissionState.GRANTED) {
            JSObject ret = new JSObject();
            ret.put("granted", true);
            call.resolve(ret);
            return;
        }
        // The callback name must match the @PermissionCallback method below, which Capacitor finds
        // by name.
        requestPermissionForAlias(NOTIFICATIONS, call, "notificationPermissionCallback");
    }

    @PermissionCallback
    private void notificationPermissionCallback(PluginCall call) {
        JSObject ret = new JSObject();
        // Reads the state after the dialog closes; a denial resolves with false rather than
        // rejecting.
        ret.put("granted", getPermissionState(NOTIFICATIONS) == PermissionState.GRANTED);
        call.resolve(ret);
    }

    @PluginMethod
    public void getToken(PluginCall call) {
        // Every path in getToken resolves, never rejects; JS must treat a missing token as "push
        // unavailable".
        if (!isSdkReady()) {
            // Возвращаем пустой объект без токена, а не reject.
            call.resolve(nullToken());
            return;
        }
        try {
            // The listeners run asynchronously; the call stays pending until one of them resolves
            // it.
            RuStorePushClient.INSTANCE.getToken()
                    .addOnSuccessListener((String token) -> {
                        JSObject ret = new JSObject();
                        ret.put("token", token);
                        call.resolve(ret);
                    })
                    .addOnFailureListener((Throwable t) -> {
                        Log.i(LumiApplication.TAG, "push-токен получить не удалось: " + t);
                        call.resolve(nullToken());
                    });
        } catch (Throwable t) {
            Log.w(LumiApplication.TAG, "getToken упал", t);
            call.resolve(nullToken());
        }
    }

    @PluginMethod
    public void deleteToken(PluginCall call) {
        if (!isSdkReady()) {
            // deleteToken also always resolves, so JS cannot tell a successful deletion from a
            // failed one.
            call.resolve();  // нечего удалять
            return;
        }
        try {
            RuStorePushClient.INSTANCE.deleteToken()
                    .addOnSuccessListener((Unit unit) -> call.resolve())
                    .addOnFailureListener((Throwable t) -> {
                        Log.i(LumiApplication.TAG, "удаление push-токена не удалось: " + t);
                        // не reject — ошибка не критична
                        call.resolve();
                    });
        } catch (Throwable t) {
            Log.w(LumiApplication.TAG, "deleteToken упал", t);
            call.resolve();
        }
    }

    // -------------------------------------------------------------------
    //  Static helpers, дёргаемые LumiMessagingService — он создаётся
    //  самим Android-runtime, и доступа из Plugin-инстанса у него нет.
    // -------------------------------------------------------------------

    static void emitToken(String token) {
        LumiPushPlugin inst = instance;
        // A null token is not forwarded, so pushToken listeners always receive a string.
        if (inst == null || token == null) return;
        try {
            JSObject ret = new JSObject();
            ret.put("token", token);
            inst.notifyListeners("pushToken", ret);
        } catch (Throwable t) {
            Log.w(LumiApplication.TAG, "не удалось передать токен фронту", t);
        }
    }

    static void emitMessage(Map<String, String> data) {
        LumiPushPlugin inst = instance;
        // With no loaded plugin the message is dropped; the system banner, if any, is still shown
        // by the service.
        if (inst == null) return;
        try {
            JSObject payload = new JSObject();
            if (data != null) {
                // Keys are copied one to one under data, so a key named type lands at data.type
                // for the front end.
                for (Map.Entry<String, String> e : data.entrySet()) {
                    payload.put(e.getKey(), e.getValue());
                }
            }
            // Отдаём data-payload как есть — фронт сам распознаёт тип сообщения.
            JSObject wrapped = new JSObject();
            wrapped.put("data", payload);
            inst.notifyListeners("pushMessage", wrapped);
        } catch (Throwable t) {
            Log.w(LumiApplication.TAG, "не удалось передать сообщение фронту", t);
        }
    }

    // -------------------------------------------------------------------

    private boolean isSdkReady() {
        try {
            // Any exception counts as not initialized, matching the init path that may have
            // failed.
            return RuStorePushClient.INSTANCE.isInitialized();
        } catch (Throwable t) {
            return false;
        }
    }

    private boolean areNotificationsEnabled() {
        try {
            return NotificationManagerCompat.from(getContext()).areNotificationsEnabled();
        } catch (Throwable t) {
            return false;
        }
    }

    private static JSObject nullToken() {
        // нет токена в payload
        return new JSObject();
    }
}
