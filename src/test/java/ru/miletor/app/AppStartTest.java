/*
 * Starts the app through AppTestBase and checks the two notification channels it must have
 * registered, each with its name and description from string resources and its own importance. It
 * then sends isSupported through the web bridge to both plugins and expects a successful reply
 * with supported true from each.
 */
package ru.miletor.app;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import android.app.NotificationChannel;
import android.app.NotificationManager;

import org.json.JSONObject;
import org.junit.Test;

public class AppStartTest extends AppTestBase {

    @Test
    public void startCreatesChannelsAndBridgeReachesBothPlugins() throws Exception {
        assertTrue(activity.getApplication() instanceof LumiApplication);
        NotificationManager nm = activity.getSystemService(NotificationManager.class);
        // getNotificationChannel gives null for an id that was never created, so a missing channel
        // ends this test with a NullPointerException at getName rather than an assertion message.
        NotificationChannel push = nm.getNotificationChannel("lumi_default");
        assertEquals(activity.getString(R.string.push_channel_name), push.getName().toString());
        assertEquals(activity.getString(R.string.push_channel_description), push.getDescription());
        assertEquals(NotificationManager.IMPORTANCE_DEFAULT, push.getImportance());
        NotificationChannel sms = nm.getNotificationChannel("lumi_sms_sender");
        assertEquals(activity.getString(R.string.sms_channel_name), sms.getName().toString());
        assertEquals(activity.getString(R.string.sms_channel_description), sms.getDescription());
        assertEquals(NotificationManager.IMPORTANCE_LOW, sms.getImportance());

        JSONObject pushReply = call("LumiPush", "isSupported", "{}");
        assertTrue(pushReply.toString(), pushReply.getBoolean("success"));
        assertTrue(pushReply.getJSONObject("data").getBoolean("supported"));
        JSONObject smsReply = call("LumiSms", "isSupported", "{}");
        assertTrue(smsReply.toString(), smsReply.getBoolean("success"));
        assertTrue(smsReply.getJSONObject("data").getBoolean("supported"));
    }
}
