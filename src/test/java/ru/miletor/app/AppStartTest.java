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
        NotificationChannel push = nm.getNotificationChannel("lumi_default");
        assertEquals(activity.getString(R.string.push_channel_name), push.getName().toString());
        assertEquals(activity.getString(R.string.push_channel_description), push.getDescription());
        assertEquals(NotificationManager.IMPORTANCE_DEFAULT, push.getImportance());
        NotificationChannel sms = nm.getNotificationChannel("lumi_sms_sender");
        assertEquals(activity.getString(R.string.sms_channel_name), sms.getName().toString());
        assertEquals(activity.getString(R.string.sms_channel_description), sms.getDescription());
        assertEquals(NotificationManager.IMPORTANCE_LOW, sms.getImportance());

        JSONObject push_ = call("LumiPush", "isSupported", "{}");
        assertTrue(push_.toString(), push_.getBoolean("success"));
        assertTrue(push_.getJSONObject("data").getBoolean("supported"));
        JSONObject sms_ = call("LumiSms", "isSupported", "{}");
        assertTrue(sms_.toString(), sms_.getBoolean("success"));
        assertTrue(sms_.getJSONObject("data").getBoolean("supported"));
    }
}
