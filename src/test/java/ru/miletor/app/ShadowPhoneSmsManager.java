package ru.miletor.app;

import android.telephony.SmsManager;

import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;
import org.robolectric.shadows.ShadowSmsManager;

/**
 * The phone's radio for SmsManager: Robolectric's device has no SMS service, so the default
 * manager could not find its subscription; here it has one. Sending is still recorded by
 * ShadowSmsManager, and each part's SENT result is what the test gives it.
 */
@Implements(SmsManager.class)
public class ShadowPhoneSmsManager extends ShadowSmsManager {
    @Implementation
    protected int getSubscriptionId() {
        return 1;
    }
}
