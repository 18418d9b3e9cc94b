/*
 * Tests the SMS sender through the LumiSms plugin, LumiSmsForegroundService and the boot receiver,
 * against a local SmsBackend that is fed with enqueue and read with awaitStatus, statusCount and
 * polls. startSending is the usual entry point: it grants SEND_SMS, calls start, then builds the
 * service from the intent Android was asked to start. radio then plays the phone by answering each
 * part's SENT intent, and status waits for the report the service posts back. Settings are read
 * directly from the lumi_sms_prefs preferences to check what start, stop and the service write
 * there.
 */
package ru.miletor.app;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.app.Activity;
import android.app.Application;
import android.app.Notification;
import android.app.PendingIntent;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.os.Looper;
import android.os.PowerManager;
import android.provider.Settings;
import android.telephony.SmsManager;

import java.util.List;

import org.json.JSONObject;
import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.robolectric.Robolectric;
import org.robolectric.android.controller.ServiceController;
import org.robolectric.shadows.ShadowSmsManager;

import ru.miletor.backend.SmsBackend;

public class SmsTest extends AppTestBase {

    /**
     * This is the only token SmsBackend is built with; any other token, as in
     * rejectedTokenDisablesAndStops, is expected to be refused.
     */
    private static final String TOKEN = "device-token-1";

    private SmsBackend backend;
    /**
     * Set by startSending or directly by a test, and destroyed in stopAll if still held.
     */
    private ServiceController<LumiSmsForegroundService> service;

    @Before
    public void startBackend() throws Exception {
        backend = new SmsBackend(0, TOKEN);
    }

    @After
    public void stopAll() {
        // Tests that destroy the service themselves set this field to null, so the service is
        // never destroyed twice.
        if (service != null) service.destroy();
        backend.close();
    }

    private Application app() {
        return activity.getApplication();
    }

    private SharedPreferences prefs() {
        // This must be the preferences file that the plugin, the service and the boot receiver
        // share; the tests read enabled, device_token and api_base from it.
        return app().getSharedPreferences("lumi_sms_prefs", Context.MODE_PRIVATE);
    }

    /** Starts sending through the plugin, then runs the service that Android was asked to start. */
    private void startSending(String deviceToken) throws Exception {
        // start is refused without SEND_SMS, so the permission is granted before the call.
        shadowOf(app()).grantPermissions(Manifest.permission.SEND_SMS);
        // Cleared so that radio waits for this run's send and not an earlier one.
        shadowOf(SmsManager.getDefault()).clearLastSentMultipartTextMessageParams();
        // apiBase is passed with a trailing slash, and the stored api_base is expected without it:
        // the base plus "/" is stored as the base alone.
        JSONObject options = new JSONObject().put("deviceToken", deviceToken).put("apiBase", backend.apiBase() + "/");
        assertTrue(call("LumiSms", "start", options.toString()).getBoolean("success"));
        Intent started = shadowOf(app()).getNextStartedService();
        assertEquals(LumiSmsForegroundService.class.getName(), started.getComponent().getClassName());
        // Robolectric records the start request without running the service, so the test builds
        // the service from that intent and runs onCreate and onStartCommand.
        service = Robolectric.buildService(LumiSmsForegroundService.class, started).create().startCommand(0, 1);
    }

    /** Waits for the next SMS and answers each part's SENT intent with the given result codes. */
    private ShadowSmsManager.TextMultipartParams radio(long timeoutMs, int... resultCodes) throws Exception {
        ShadowSmsManager sms = shadowOf(SmsManager.getDefault());
        // The service sends from its own thread while waitFor idles the main looper; on timeout,
        // params stays null and the assertion below fails.
        waitFor(timeoutMs, () -> sms.getLastSentMultipartTextMessageParams() != null);
        ShadowSmsManager.TextMultipartParams params = sms.getLastSentMultipartTextMessageParams();
        assertNotNull("SMS sent", params);
        sms.clearLastSentMultipartTextMessageParams();
        // Each SENT intent belongs to one part, so the number of codes given must match the number
        // of parts the message was split into.
        assertEquals(resultCodes.length, params.getSentIntents().size());
        for (int i = 0; i < resultCodes.length; i++) {
            PendingIntent sent = params.getSentIntents().get(i);
            // Sending with a result code acts as the radio reporting that part, for example
            // Activity.RESULT_OK for a success.
            sent.send(app(), resultCodes[i], null);
        }
        // Idling delivers the results to receivers on the main thread before the caller reads the
        // status.
        shadowOf(Looper.getMainLooper()).idle();
        return params;
    }

    private JSONObject status(int count, long timeoutMs) throws Exception {
        String status = backend.awaitStatus(count, timeoutMs);
        assertNotNull("status report", status);
        return new JSONObject(status);
    }

    private void awaitStoppedBySelf() throws Exception {
        // isStoppedBySelf is set only when the service calls stopSelf, so this tells a self-stop
        // apart from a stop requested by the plugin.
        assertTrue("service stopped itself", waitFor(10_000, () -> shadowOf(service.get()).isStoppedBySelf()));
    }

    @Test
    public void permissionIsCheckedAndRequested() throws Exception {
        // No permission is granted at the start of a test, so hasPermission answers false.
        assertFalse(call("LumiSms", "hasPermission", "{}").getJSONObject("data").getBoolean("granted"));
        assertTrue(systemRequest("LumiSms", "requestPermission", Manifest.permission.SEND_SMS, true));
        assertTrue(call("LumiSms", "hasPermission", "{}").getJSONObject("data").getBoolean("granted"));
        // Once the permission is granted, requestPermission answers at once without a new system
        // request.
        assertTrue(call("LumiSms", "requestPermission", "{}").getJSONObject("data").getBoolean("granted"));
        // A fresh activity is needed because the shadow keeps the last permission request; the
        // earlier grant is then revoked on the application.
        startApp();
        shadowOf(app()).denyPermissions(Manifest.permission.SEND_SMS);
        assertFalse(systemRequest("LumiSms", "requestPermission", Manifest.permission.SEND_SMS, false));
    }

    @Test
    public void batteryOptimizationIsReadAndTheSystemDialogOpened() throws Exception {
        // The shadow PowerManager does not ignore optimizations for any package by default.
        assertFalse(call("LumiSms", "isBatteryOptimizationIgnored", "{}").getJSONObject("data").getBoolean("ignored"));
        assertTrue(call("LumiSms", "requestIgnoreBatteryOptimization", "{}").getBoolean("success"));
        // The dialog is opened through the activity, so its intent is read from the activity's
        // list of started activities.
        Intent opened = shadowOf(activity).getNextStartedActivity();
        assertEquals(Settings.ACTION_REQUEST_IGNORE_BATTERY_OPTIMIZATIONS, opened.getAction());
        assertEquals("package:ru.miletor.app", opened.getDataString());
        // The user's choice is simulated by setting the shadow state directly, and the plugin must
        // then read the new value.
        shadowOf(activity.getSystemService(PowerManager.class)).setIgnoringBatteryOptimizations("ru.miletor.app", true);
        assertTrue(call("LumiSms", "isBatteryOptimizationIgnored", "{}").getJSONObject("data").getBoolean("ignored"));
    }

    @Test
    public void startRejectsMissingValuesOrPermission() throws Exception {
        // deviceToken is missing.
        assertFalse(call("LumiSms", "start", "{\"apiBase\":\"http://127.0.0.1\"}").getBoolean("success"));
        // An empty apiBase counts as missing.
        assertFalse(call("LumiSms", "start", "{\"deviceToken\":\"t\",\"apiBase\":\"\"}").getBoolean("success"));
        // Both values are present, but SEND_SMS was never granted in this test.
        assertFalse(call("LumiSms", "start", "{\"deviceToken\":\"t\",\"apiBase\":\"http://127.0.0.1\"}").getBoolean("success"));
        // None of the three calls may start the service or write enabled.
        assertNull(shadowOf(app()).getNextStartedService());
        assertFalse(prefs().contains("enabled"));
    }

    @Test
    public void startStoresSettingsStatusFollowsTheServiceAndStopEndsIt() throws Exception {
        startSending(TOKEN);
        assertEquals(TOKEN, prefs().getString("device_token", null));
        assertEquals(backend.apiBase(), prefs().getString("api_base", null));
        assertTrue(prefs().getBoolean("enabled", false));
        assertTrue(call("LumiSms", "status", "{}").getJSONObject("data").getBoolean("running"));

        // stop clears enabled and asks Android to stop the service, which Robolectric only
        // records.
        assertTrue(call("LumiSms", "stop", "{}").getBoolean("success"));
        assertFalse(prefs().getBoolean("enabled", true));
        assertEquals(LumiSmsForegroundService.class.getName(),
                shadowOf(app()).getNextStoppedService().getComponent().getClassName());
        // The test destroys the service itself, as Android would, and status must then report not
        // running.
        service.destroy();
        service = null;
        assertFalse(call("LumiSms", "status", "{}").getJSONObject("data").getBoolean("running"));
    }

    @Test
    public void serviceSendsQueuedItemsAndReportsThem() throws Exception {
        // An item with an empty phone is expected to be skipped without a send or a report, so
        // statusCount ends at 1.
        backend.enqueue("{\"id\":\"skip\",\"phone\":\"\",\"body\":\"нет номера\"}");
        backend.enqueue("{\"id\":\"1\",\"phone\":\"+79990001122\",\"body\":\"Код 1234\"}");
        startSending(TOKEN);
        // The service must run in the foreground with an ongoing notification on the SMS channel.
        Notification ongoing = shadowOf(service.get()).getLastForegroundNotification();
        assertEquals("lumi_sms_sender", ongoing.getChannelId());
        assertTrue((ongoing.flags & Notification.FLAG_ONGOING_EVENT) != 0);

        ShadowSmsManager.TextMultipartParams sent = radio(10_000, Activity.RESULT_OK);
        assertEquals("+79990001122", sent.getDestinationAddress());
        // A short body goes out as a single part.
        assertEquals(List.of("Код 1234"), sent.getParts());
        JSONObject status = status(1, 10_000);
        assertEquals("1", status.getString("id"));
        assertTrue(status.getBoolean("ok"));
        assertFalse(status.has("error"));
        assertEquals(1, backend.statusCount());
    }

    @Test
    public void longBodyGoesInPartsAndAFailingPartIsReported() throws Exception {
        // The 19-character phrase repeated ten times gives 190 characters; the test expects three
        // parts and gives one SENT code for each.
        String body = "Длинное сообщение. ".repeat(10);
        backend.enqueue(new JSONObject().put("id", "2").put("phone", "+79990001122").put("body", body).toString());
        startSending(TOKEN);
        // Only the middle part fails, and that single failure must make the whole item fail, with
        // the constant's name as the error.
        ShadowSmsManager.TextMultipartParams sent = radio(10_000, Activity.RESULT_OK, SmsManager.RESULT_ERROR_NO_SERVICE,
                Activity.RESULT_OK);
        assertEquals(body, String.join("", sent.getParts()));
        JSONObject status = status(1, 10_000);
        assertFalse(status.getBoolean("ok"));
        assertEquals("RESULT_ERROR_NO_SERVICE", status.getString("error"));
    }

    @Test
    public void noResultFromTheRadioIsReportedAsTimeout() throws Exception {
        backend.enqueue("{\"id\":\"3\",\"phone\":\"+79990001122\",\"body\":\"тишина\"}");
        startSending(TOKEN);
        // No SENT intent is answered here, so the 30-second wait must cover the service's own wait
        // for a result.
        JSONObject status = status(1, 30_000);
        assertFalse(status.getBoolean("ok"));
        assertEquals("TIMEOUT_NO_RESULT", status.getString("error"));
    }

    @Test
    public void rejectedTokenDisablesAndStops() throws Exception {
        // The backend refuses this token, so the service must stop itself and clear enabled.
        startSending("wrong-token");
        awaitStoppedBySelf();
        assertFalse(prefs().getBoolean("enabled", true));
    }

    @Test
    public void serverErrorBacksOffAndPollsAgain() throws Exception {
        // The first poll fails with a server error, so the item can only be sent after a retry.
        backend.failPolls(1);
        backend.enqueue("{\"id\":\"4\",\"phone\":\"+79990001122\",\"body\":\"после ошибки\"}");
        long started = System.currentTimeMillis();
        startSending(TOKEN);
        radio(15_000, Activity.RESULT_OK);
        // At least five seconds must pass before the send, which shows the back-off before the
        // next poll.
        assertTrue(System.currentTimeMillis() - started >= 5_000);
        assertTrue(status(1, 10_000).getBoolean("ok"));
        assertTrue(backend.polls() >= 2);
    }

    @Test
    public void serviceStopsWithoutTokenOrPermission() throws Exception {
        // With no stored token, the service must stop itself at once.
        service = Robolectric.buildService(LumiSmsForegroundService.class).create().startCommand(0, 1);
        awaitStoppedBySelf();
        service.destroy();

        // Token and enabled are now set, but SEND_SMS was never granted, so the service must stop,
        // clear enabled and never poll.
        prefs().edit().putString("device_token", TOKEN).putString("api_base", backend.apiBase())
                .putBoolean("enabled", true).commit();
        service = Robolectric.buildService(LumiSmsForegroundService.class).create().startCommand(0, 1);
        awaitStoppedBySelf();
        assertFalse(prefs().getBoolean("enabled", true));
        assertEquals(0, backend.polls());
    }

    @Test
    public void bootRestartsSendingOnlyWhenEnabledWithTokenAndPermission() throws Exception {
        Intent boot = new Intent(Intent.ACTION_BOOT_COMPLETED);
        // Each case lists which of the three conditions hold; only the first has all three and
        // must start the service.
        String[][] cases = {{"enabled", "token", "perm"}, {"token", "perm"}, {"enabled", "perm"}, {"enabled", "token"}};
        for (String[] present : cases) {
            List<String> has = List.of(present);
            // clear drops the previous case's token before enabled is written for this case.
            prefs().edit().clear().putBoolean("enabled", has.contains("enabled")).commit();
            if (has.contains("token")) prefs().edit().putString("device_token", TOKEN).commit();
            if (has.contains("perm")) {
                shadowOf(app()).grantPermissions(Manifest.permission.SEND_SMS);
            } else {
                shadowOf(app()).denyPermissions(Manifest.permission.SEND_SMS);
            }
            app().sendBroadcast(boot);
            // Idling delivers the broadcast to the boot receiver.
            shadowOf(Looper.getMainLooper()).idle();
            // getNextStartedService removes what it returns, so each case sees only its own start.
            Intent started = shadowOf(app()).getNextStartedService();
            // The assertion message names the conditions of the failing case.
            assertEquals(has.toString(), present.length == 3, started != null);
            if (started != null) {
                assertEquals(LumiSmsForegroundService.class.getName(), started.getComponent().getClassName());
            }
        }
    }
}
