package ru.miletor.app;

import android.os.Bundle;

import com.getcapacitor.BridgeActivity;

public class MainActivity extends BridgeActivity {
	@Override
	public void onCreate(Bundle savedInstanceState) {
		// Плагины регистрируются явно до super.onCreate(): BridgeActivity поднимает мост
		// в этом вызове.
		registerPlugin(LumiPushPlugin.class);
		// The web layer reaches it by the name "LumiSms" from @CapacitorPlugin.
		registerPlugin(LumiSmsPlugin.class);
		super.onCreate(savedInstanceState);
	}
}
