package ru.miletor.app;

import android.Manifest;
import android.content.Context;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.net.Uri;
import android.os.Build;
import android.os.PowerManager;
import android.provider.Settings;
import android.util.Log;

import androidx.core.content.ContextCompat;

import com.getcapacitor.JSObject;
import com.getcapacitor.PermissionState;
import com.getcapacitor.Plugin;
import com.getcapacitor.PluginCall;
import com.getcapacitor.PluginMethod;
import com.getcapacitor.annotation.CapacitorPlugin;
import com.getcapacitor.annotation.Permission;
import com.getcapacitor.annotation.PermissionCallback;

/**
 * Capacitor-плагин LumiSms — мост между веб-UI настроек и сервисом отправки SMS.
 *
 * Методы `@PluginMethod`:
 *  - `isSupported`               — проверка платформы;
 *  - `hasPermission`             — выдано ли SEND_SMS;
 *  - `requestPermission`         — явный runtime-запрос SEND_SMS;
 *  - `isBatteryOptimizationIgnored`/`requestIgnoreBatteryOptimization` — ACTION_REQUEST_IGNORE_BATTERY_OPTIMIZATIONS;
 *  - `start` / `stop` / `status` — запуск/остановка foreground-сервиса {@link LumiSmsForegroundService}.
 *
 * `start` принимает `deviceToken` + `apiBase`: кладёт их (и флаг `enabled`) в
 * SharedPreferences, которые читает сервис, и поднимает foreground-сервис. `stop` гасит
 * флаг и останавливает сервис. `status` отдаёт `running` (живой ли сервис).
 *
 * Старт сервиса обёрнут в try/catch — сбой не валит приложение, а возвращается веб-слою
 * как reject.
 */
@CapacitorPlugin(
    name = "LumiSms",
    permissions = {
      @Permission(strings = {Manifest.permission.SEND_SMS}, alias = LumiSmsPlugin.SMS)
    })
public class LumiSmsPlugin extends Plugin {

  /** Alias runtime-разрешения на отправку SMS. */
  static final String SMS = "sms";

  @PluginMethod
  public void isSupported(PluginCall call) {
    JSObject result = new JSObject();
    result.put("supported", true);
    call.resolve(result);
  }

  /** Выдано ли runtime-разрешение SEND_SMS. */
  @PluginMethod
  public void hasPermission(PluginCall call) {
    JSObject result = new JSObject();
    // Reads Capacitor's state for the "sms" alias, which maps to SEND_SMS.
    result.put("granted", getPermissionState(SMS) == PermissionState.GRANTED);
    call.resolve(result);
  }

  /** Явный запрос SEND_SMS (показывает системный диалог, пока не granted). */
  @PluginMethod
  public void requestPermission(PluginCall call) {
    if (getPermissionState(SMS) == PermissionState.GRANTED) {
      JSObject result = new JSObject();
      result.put("granted", true);
      call.resolve(result);
      return;
    }
    // The callback name must match the @PermissionCallback method below.
    requestPermissionForAlias(SMS, call, "smsPermissionCallback");
  }

  @PermissionCallback
  private void smsPermissionCallback(PluginCall call) {
    JSObject result = new JSObject();
    // A denial resolves with granted false rather than rejecting.
    result.put("granted", getPermissionState(SMS) == PermissionState.GRANTED);
    call.resolve(result);
  }

  /** Внесено ли приложение в список не оптимизируемых по батарее. */
  @PluginMethod
  public void isBatteryOptimizationIgnored(PluginCall call) {
    JSObject result = new JSObject();
    result.put("ignored", isIgnoringBatteryOptimizations());
    call.resolve(result);
  }

  /**
   * Открывает системный диалог «разрешить работу в фоне» (ACTION_REQUEST_IGNORE_BATTERY_OPTIMIZATIONS).
   * Если приложение уже внесено в список — ничего не делает.
   */
  @PluginMethod
  public void requestIgnoreBatteryOptimization(PluginCall call) {
    try {
      if (!isIgnoringBatteryOptimizations()) {
        Intent intent = new Intent(Settings.ACTION_REQUEST_IGNORE_BATTERY_OPTIMIZATIONS);
        intent.setData(Uri.parse("package:" + getContext().getPackageName()));
        // getActivity needs the plugin attached to an activity; any failure is caught below.
        getActivity().startActivity(intent);
      }
    } catch (Throwable t) {
      Log.w(LumiApplication.TAG, "не удалось открыть диалог игнорирования батареи", t);
    }
    // Resolves whether or not the dialog opened. The caller rechecks the result with
    // isBatteryOptimizationIgnored.
    call.resolve();
  }

  private boolean isIgnoringBatteryOptimizations() {
    try {
      PowerManager pm = (PowerManager) getContext().getSystemService(Context.POWER_SERVICE);
      // Any failure, including a null PowerManager, reads as not ignored.
      return pm != null && pm.isIgnoringBatteryOptimizations(getContext().getPackageName());
    } catch (Throwable ignored) {
      return false;
    }
  }

  /**
   * Старт опросника.
   * @param options.deviceToken — токен устройства
   * @param options.apiBase     — origin для опроса
   * Resolve — сервис поднят; reject — нет параметров, не хватает разрешения или не удалось
   * поднять сервис.
   */
  @PluginMethod
  public void start(PluginCall call) {
    String deviceToken = call.getString("deviceToken");
    String apiBase = call.getString("apiBase");
    // Empty strings are rejected as well as missing ones.
    if (deviceToken == null || deviceToken.isEmpty() || apiBase == null || apiBase.isEmpty()) {
      call.reject("Нужны deviceToken и apiBase");
      return;
    }

    // Без SEND_SMS опросник бессмысленен.
    if (ContextCompat.checkSelfPermission(getContext(), Manifest.permission.SEND_SMS)
        != PackageManager.PERMISSION_GRANTED) {
      call.reject("Нет разрешения на отправку SMS — запросите его сначала");
      return;
    }

    // Режем хвостовой слэш, чтобы сервис не клеил двойной при формировании URL опроса.
    String cleanBase = apiBase.endsWith("/") ? apiBase.substring(0, apiBase.length() - 1) : apiBase;

    // apply writes to disk asynchronously but updates the in-process prefs immediately, so the
    // service started below reads these values.
    getContext()
        .getSharedPreferences(LumiSmsForegroundService.PREFS, Context.MODE_PRIVATE)
        .edit()
        .putString(LumiSmsForegroundService.KEY_TOKEN, deviceToken)
        .putString(LumiSmsForegroundService.KEY_API_BASE, cleanBase)
        .putBoolean(LumiSmsForegroundService.KEY_ENABLED, true)
        .apply();

    Intent svc = new Intent(getContext(), LumiSmsForegroundService.class);
    try {
      // On API 26+ the service must call startForeground soon after this, which it does in
      // onCreate.
      if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
        getContext().startForegroundService(svc);
      } else {
        getContext().startService(svc);
      }
    } catch (Throwable t) {
      // Сервис не поднялся — пишем в лог и отдаём reject веб-слою.
      Log.e(LumiApplication.TAG, "не удалось запустить сервис отправки SMS", t);
      call.reject("Не удалось запустить сервис: " + t.getMessage());
      return;
    }
    call.resolve();
  }

  @PluginMethod
  public void stop(PluginCall call) {
    // The flag is cleared first, so a sticky restart or a loop still running stops itself on its
    // next pass.
    getContext()
        .getSharedPreferences(LumiSmsForegroundService.PREFS, Context.MODE_PRIVATE)
        .edit()
        .putBoolean(LumiSmsForegroundService.KEY_ENABLED, false)
        .apply();
    try {
      getContext().stopService(new Intent(getContext(), LumiSmsForegroundService.class));
    } catch (Throwable t) {
      Log.w(LumiApplication.TAG, "остановка сервиса отправки SMS", t);
    }
    call.resolve();
  }

  /** Статус: `running` означает, что сервис жив. */
  @PluginMethod
  public void status(PluginCall call) {
    JSObject result = new JSObject();
    // True from the service's onCreate to its onDestroy, even if polling has already ended.
    result.put("running", LumiSmsForegroundService.isRunning.get());
    call.resolve(result);
  }
}
