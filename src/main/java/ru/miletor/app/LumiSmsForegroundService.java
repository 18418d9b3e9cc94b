/*
 * Runs a foreground service whose single worker thread polls a server for queued SMS, sends each
 * one through SmsManager, waits for the per-part sent results and posts one status per item. The
 * device token, base URL and enabled flag are re-read from SharedPreferences on every pass, so
 * clearing the flag or the token stops the worker at its next pass. onCreate enters the foreground
 * and sets isRunning. onStartCommand starts the worker at most once. onDestroy clears both flags
 * and interrupts the worker. Failed polls back off, and a 401 from either endpoint turns the flag
 * off and stops the service.
 */
package ru.miletor.app;

import android.Manifest;
import android.app.Activity;
import android.app.Notification;
import android.app.PendingIntent;
import android.app.Service;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.SharedPreferences;
import android.content.pm.PackageManager;
import android.os.Build;
import android.os.IBinder;
import android.telephony.SmsManager;
import android.util.Log;

import androidx.core.app.ActivityCompat;
import androidx.core.app.NotificationCompat;

import java.io.BufferedReader;
import java.io.IOException;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.io.OutputStream;
import java.net.HttpURLConnection;
import java.net.URL;
import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.concurrent.CountDownLatch;
import java.util.concurrent.TimeUnit;
import java.util.concurrent.atomic.AtomicBoolean;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

/**
 * Foreground-сервис плагина LumiSms.
 *
 * Что делает: в цикле опрашивает сервер (`GET /api/v1/integrations/sms/app/poll`);
 * для каждой пришедшей записи отправляет SMS через `SmsManager`, дожидается результата
 * через SENT-broadcast и репортит обратно (`POST /api/v1/integrations/sms/app/status`).
 *
 * Результат отправки ждём через `CountDownLatch.await(таймаут)`; если он не пришёл за
 * таймаут — репортим `TIMEOUT_NO_RESULT`.
 */
public class LumiSmsForegroundService extends Service {

  /**
   * Preference keys shared with the code that writes these settings; the loop stops when enabled
   * is false or the token or base URL is absent.
   */
  static final String KEY_TOKEN = "device_token";
  static final String KEY_API_BASE = "api_base";
  static final String KEY_ENABLED = "enabled";

  private static final String TAG = LumiApplication.TAG;
  static final String PREFS = "lumi_sms_prefs";

  /**
   * Id of the ongoing notification passed to startForeground.
   */
  private static final int NOTIFICATION_ID = 42001;

  /** Таймаут чтения HTTP-ответа. */
  private static final int READ_TIMEOUT_MS = 35_000;
  /**
   * Bounds only connection setup; waiting for response bytes is bounded separately by
   * READ_TIMEOUT_MS.
   */
  private static final int CONNECT_TIMEOUT_MS = 10_000;

  /** Бэкофф при ошибке опроса (5с → 15с → 60с, потолок 60с). */
  private static final int[] BACKOFF_MS = {5_000, 15_000, 60_000};

  /**
   * Таймаут ожидания SENT-результата. Если за это время пришли не все результаты —
   * репортим TIMEOUT_NO_RESULT.
   */
  private static final long SEND_RESULT_TIMEOUT_S = 20;

  /**
   * Static, so other classes can read it without binding; set in onCreate and cleared in
   * onDestroy, which follows stopSelf.
   */
  static final AtomicBoolean isRunning = new AtomicBoolean(false);
  /**
   * Guards the worker start and is checked by the loop before each pass and each item.
   */
  private final AtomicBoolean keepPolling = new AtomicBoolean(false);
  private Thread worker;

  @Override
  public void onCreate() {
    super.onCreate();
    // Entering the foreground in onCreate shows the notification from the first start onward.
    startForeground(NOTIFICATION_ID, buildNotification());
    isRunning.set(true);
  }

  @Override
  public int onStartCommand(Intent intent, int flags, int startId) {
    // compareAndSet lets only the first start command create a thread; repeated commands while
    // polling just return START_STICKY.
    if (keepPolling.compareAndSet(false, true)) {
      worker = new Thread(this::loop, "lumi-sms-poll");
      worker.setDaemon(true);
      worker.start();
    }
    // START_STICKY: если процесс убьют — система перезапустит сервис.
    return START_STICKY;
  }

  @Override
  public void onDestroy() {
    // The loop sees the cleared flag at its next check; the interrupt wakes a backoff sleep or a
    // latch wait early.
    keepPolling.set(false);
    isRunning.set(false);
    if (worker != null) worker.interrupt();
    super.onDestroy();
  }

  @Override
  public IBinder onBind(Intent intent) {
    return null;
  }

  // --- Нотификация ----------------------------------------------------------

  private Notification buildNotification() {
    // Ongoing low-priority notification on the SMS channel, so the user cannot swipe it away.
    return new NotificationCompat.Builder(this, LumiApplication.SMS_CHANNEL_ID)
        .setContentTitle(getString(R.string.sms_notification_title))
        .setContentText(getString(R.string.sms_notification_text))
        .setSmallIcon(R.drawable.ic_push_notification)
        .setOngoing(true)
        .setPriority(NotificationCompat.PRIORITY_LOW)
        .build();
  }

  // --- Цикл опроса ----------------------------------------------------------

  private void loop() {
    // Consecutive poll failures; it picks the backoff step and is reset after any successful poll.
    int failures = 0;
    while (keepPolling.get()) {
      // Preferences are read on every pass, so changes written elsewhere apply without restarting
      // the service.
      SharedPreferences prefs = getSharedPreferences(PREFS, MODE_PRIVATE);
      String token = prefs.getString(KEY_TOKEN, null);
      String apiBase = prefs.getString(KEY_API_BASE, null);
      if (!prefs.getBoolean(KEY_ENABLED, false) || token == null || apiBase == null) {
        // Выключено на телефоне или нет токена — гасим себя чисто.
        Log.i(TAG, "lumi-sms: выключено на телефоне или нет токена — останавливаюсь");
        stopSelfSafely();
        return;
      }
      // Страховка: если SEND_SMS отозвали, выключаем и останавливаем опросник.
      if (ActivityCompat.checkSelfPermission(this, Manifest.permission.SEND_SMS)
          != PackageManager.PERMISSION_GRANTED) {
        Log.w(TAG, "lumi-sms: нет разрешения SEND_SMS — останавливаюсь");
        // The flag is persisted as false, so a sticky restart stops at its first pass instead of
        // polling again.
        prefs.edit().putBoolean(KEY_ENABLED, false).apply();
        stopSelfSafely();
        return;
      }
      try {
        JSONArray items = poll(apiBase, token);
        // The reset comes right after the poll succeeds; a successful batch is followed
        // immediately by the next poll, with no sleep.
        failures = 0;
        for (int i = 0; i < items.length(); i++) {
          // Stopping takes effect between items, after the current send and its status report
          // finish.
          if (!keepPolling.get()) return;
          handleItem(apiBase, token, items.getJSONObject(i));
        }
      } catch (AuthException auth) {
        // Сервер отклонил токен (401) — выключаем и останавливаемся.
        Log.w(TAG, "lumi-sms: сервер отклонил токен устройства — останавливаюсь");
        // Reached for a 401 from either the poll or a status report raised by handleItem.
        prefs.edit().putBoolean(KEY_ENABLED, false).apply();
        stopSelfSafely();
        return;
      } catch (Exception e) {
        // Example: the first failure waits 5000 ms, the second 15000 ms, and the third and every
        // later one 60000 ms until a poll succeeds.
        int delay = BACKOFF_MS[Math.min(failures, BACKOFF_MS.length - 1)];
        failures++;
        Log.w(TAG, "lumi-sms: опрос не удался (" + e + "), повтор через " + delay + " мс");
        sleepQuietly(delay);
      }
    }
  }

  /**
   * stopForeground is wrapped so that any throwable from it still lets stopSelf run.
   */
  private void stopSelfSafely() {
    try {
      stopForeground(true);
    } catch (Throwable ignored) {
    }
    stopSelf();
  }

  /** Одна запись очереди → отправка + репорт статуса. */
  private void handleItem(String apiBase, String token, JSONObject item) throws AuthException {
    // Missing fields default to an empty string, so an absent field and an empty one are skipped
    // alike.
    String itemId = item.optString("id", "");
    String to = item.optString("phone", "");
    String body = item.optString("body", "");
    if (itemId.isEmpty() || to.isEmpty() || body.isEmpty()) {
      // Нет id/номера/текста — запись пропускаем.
      Log.w(TAG, "lumi-sms: пустая запись в очереди, пропускаю");
      return;
    }

    // Blocks the worker for up to SEND_RESULT_TIMEOUT_S while waiting for the sent results.
    SendOutcome outcome = sendSms(to, body);
    try {
      // A failed status report is only logged; the item is not resent here. A 401 goes up to the
      // loop, which stops the batch and the service.
      postStatus(apiBase, token, itemId, outcome.ok, outcome.error);
    } catch (AuthException auth) {
      throw auth;
    } catch (Exception e) {
      Log.w(TAG, "lumi-sms: не удалось отправить статус по " + itemId, e);
    }
  }

  // --- Отправка SMS ---------------------------------------------------------

  /** Итог отправки: ok + код ошибки для репортинга серверу. */
  private static final class SendOutcome {
    /**
     * error stays null on success, so postStatus sends no error field.
     */
    boolean ok;
    String error;
  }

  /**
   * Отправка через {@link SmsManager#sendMultipartTextMessage}.
   *
   * Каждая часть уезжает со своим PendingIntent; результат приходит в
   * {@link BroadcastReceiver} и отмечается в {@link CountDownLatch}. Если за таймаут пришли
   * не все результаты — репортим TIMEOUT_NO_RESULT.
   */
  private SendOutcome sendSms(String to, String body) {
    SmsManager sm = SmsManager.getDefault();
    ArrayList<String> parts = sm.divideMessage(body);
    // n is at least 1, so the latch and the arrays are never zero-sized.
    final int n = Math.max(parts.size(), 1);
    final CountDownLatch latch = new CountDownLatch(n);
    final int[] results = new int[n];
    final boolean[] got = new boolean[n];
    // A new action per send means a late broadcast from an earlier send never matches this send's
    // filter.
    final String action = "ru.miletor.app.SMS_SENT_" + System.nanoTime();

    final BroadcastReceiver sentReceiver =
        new BroadcastReceiver() {
          @Override
          public void onReceive(Context c, Intent intent) {
            int idx = intent.getIntExtra("idx", 0);
            // Out-of-range or repeated indexes are dropped, so each part counts the latch down
            // only once.
            if (idx < 0 || idx >= n || got[idx]) return;
            got[idx] = true;
            // getResultCode returns the code the system set when the part was sent;
            // Activity.RESULT_OK means success.
            results[idx] = getResultCode();
            latch.countDown();
          }
        };

    IntentFilter filter = new IntentFilter(action);
    if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.TIRAMISU) {
      // Колбэк приходит только от собственных PendingIntent (RECEIVER_NOT_EXPORTED).
      registerReceiver(sentReceiver, filter, Context.RECEIVER_NOT_EXPORTED);
    } else {
      registerReceiver(sentReceiver, filter);
    }

    SendOutcome outcome = new SendOutcome();
    try {
      ArrayList<PendingIntent> sentPis = new ArrayList<>();
      for (int i = 0; i < n; i++) {
        // setPackage keeps the broadcast inside this app, and idx tells the receiver which part
        // reported.
        Intent si = new Intent(action).setPackage(getPackageName()).putExtra("idx", i);
        // Each part needs its own request code; otherwise intents differing only in extras resolve
        // to one PendingIntent, and FLAG_UPDATE_CURRENT would give every part the last idx.
        // Example: a remainder of 12345 yields 123450, 123451 and so on.
        int rc = (int) (System.nanoTime() % 100_000L) * 10 + i;
        sentPis.add(
            PendingIntent.getBroadcast(
                this,
                rc,
                si,
                PendingIntent.FLAG_UPDATE_CURRENT | PendingIntent.FLAG_IMMUTABLE));
      }
      // No delivery intents are passed, so only the sent result is tracked, not receipt by the
      // recipient.
      sm.sendMultipartTextMessage(to, null, parts, sentPis, null);
    } catch (Exception e) {
      outcome.ok = false;
      // The error becomes, for example, EXCEPTION:SecurityException.
      outcome.error = "EXCEPTION:" + e.getClass().getSimpleName();
      try {
        // The receiver is unregistered on this early return too, since the normal unregister below
        // is skipped.
        unregisterReceiver(sentReceiver);
      } catch (Exception ignore) {
      }
      return outcome;
    }

    // Не даём одной молчащей отправке заморозить очередь навсегда.
    boolean completed;
    try {
      // await returns false if not every part reported within the timeout.
      completed = latch.await(SEND_RESULT_TIMEOUT_S, TimeUnit.SECONDS);
    } catch (InterruptedException e) {
      // The interrupt flag is restored and the send is treated as a timeout, so onDestroy's
      // interrupt is still visible to the loop.
      Thread.currentThread().interrupt();
      completed = false;
    }

    try {
      unregisterReceiver(sentReceiver);
    } catch (Exception ignore) {
    }

    if (!completed) {
      outcome.ok = false;
      outcome.error = "TIMEOUT_NO_RESULT";
      return outcome;
    }

    // Все сегменты должны быть RESULT_OK, иначе отправка провалена.
    for (int i = 0; i < n; i++) {
      // The first part that did not report RESULT_OK decides the reported error.
      if (results[i] != Activity.RESULT_OK) {
        outcome.ok = false;
        outcome.error = resultCodeName(results[i]);
        return outcome;
      }
    }
    outcome.ok = true;
    return outcome;
  }

  /**
   * Codes without a case are reported as RESULT_CODE_ followed by the number.
   */
  private static String resultCodeName(int rc) {
    switch (rc) {
      case SmsManager.RESULT_ERROR_GENERIC_FAILURE:
        return "RESULT_ERROR_GENERIC_FAILURE";
      case SmsManager.RESULT_ERROR_NO_SERVICE:
        return "RESULT_ERROR_NO_SERVICE";
      case SmsManager.RESULT_ERROR_NULL_PDU:
        return "RESULT_ERROR_NULL_PDU";
      case SmsManager.RESULT_ERROR_RADIO_OFF:
        return "RESULT_ERROR_RADIO_OFF";
      case SmsManager.RESULT_ERROR_LIMIT_EXCEEDED:
        return "RESULT_ERROR_LIMIT_EXCEEDED";
      default:
        return "RESULT_CODE_" + rc;
    }
  }

  // --- HTTP -----------------------------------------------------------------

  /** 401 от сервера — токен отклонён; loop останавливает сервис. */
  private static final class AuthException extends IOException {
    /**
     * Extends IOException so it passes through the HTTP methods' throws clauses; callers catch it
     * before the generic handler.
     */
    AuthException(String message) {
      super(message);
    }
  }

  private JSONArray poll(String apiBase, String token) throws IOException {
    // The path is appended directly, so apiBase is expected without a trailing slash.
    HttpURLConnection conn = openConnection(apiBase + "/api/v1/integrations/sms/app/poll", "GET", token);
    try {
      int code = conn.getResponseCode();
      if (code == HttpURLConnection.HTTP_UNAUTHORIZED) {
        throw new AuthException("poll 401");
      }
      if (code != HttpURLConnection.HTTP_OK) {
        throw new IOException("poll HTTP " + code);
      }
      String body = readAll(conn.getInputStream());
      JSONObject json = new JSONObject(body);
      // A missing or non-array items field yields an empty batch, and the loop polls again at
      // once.
      return json.optJSONArray("items") != null ? json.getJSONArray("items") : new JSONArray();
    } catch (JSONException e) {
      // Unparseable JSON becomes an IOException, so the loop backs off as for a network error.
      throw new IOException("poll: битый ответ сервера", e);
    } finally {
      conn.disconnect();
    }
  }

  private void postStatus(String apiBase, String token, String itemId, boolean ok, String error)
      throws IOException {
    JSONObject payload = new JSONObject();
    try {
      payload.put("id", itemId);
      payload.put("ok", ok);
      // The error key is omitted when the send succeeded.
      if (error != null) payload.put("error", error);
    } catch (JSONException e) {
      throw new IOException(e);
    }
    HttpURLConnection conn =
        openConnection(apiBase + "/api/v1/integrations/sms/app/status", "POST", token);
    try {
      conn.setDoOutput(true);
      conn.setRequestProperty("Content-Type", "application/json; charset=utf-8");
      try (OutputStream os = conn.getOutputStream()) {
        os.write(payload.toString().getBytes(StandardCharsets.UTF_8));
      }
      int code = conn.getResponseCode();
      // 204 и 404 считаем принятым статусом.
      if (code == HttpURLConnection.HTTP_UNAUTHORIZED) {
        throw new AuthException("status 401");
      }
      // Any code other than 204 or 404 raises an IOException, which handleItem only logs.
      if (code != HttpURLConnection.HTTP_NO_CONTENT && code != HttpURLConnection.HTTP_NOT_FOUND) {
        throw new IOException("status HTTP " + code);
      }
    } finally {
      conn.disconnect();
    }
  }

  private HttpURLConnection openConnection(String url, String method, String token) throws IOException {
    HttpURLConnection conn = (HttpURLConnection) new URL(url).openConnection();
    conn.setRequestMethod(method);
    conn.setRequestProperty("Authorization", "Bearer " + token);
    conn.setConnectTimeout(CONNECT_TIMEOUT_MS);
    conn.setReadTimeout(READ_TIMEOUT_MS);
    return conn;
  }

  private static String readAll(InputStream in) throws IOException {
    StringBuilder sb = new StringBuilder();
    // readLine drops line breaks, so a multi-line body is joined into a single line before
    // parsing.
    try (BufferedReader br = new BufferedReader(new InputStreamReader(in, StandardCharsets.UTF_8))) {
      String line;
      while ((line = br.readLine()) != null) sb.append(line);
    }
    return sb.toString();
  }

  private static void sleepQuietly(long ms) {
    try {
      Thread.sleep(ms);
    } catch (InterruptedException e) {
      // The interrupt flag is restored so the loop's next checks still see it.
      Thread.currentThread().interrupt();
    }
  }
}
