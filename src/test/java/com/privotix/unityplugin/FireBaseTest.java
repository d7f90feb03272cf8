package com.privotix.unityplugin;

import static java.util.Arrays.asList;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import android.app.Activity;
import android.util.Log;

import com.google.firebase.FirebaseApp;
import com.privotix.unityplugin.host.Host;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.LooperMode;
import org.robolectric.shadows.ShadowLog;

import java.util.HashMap;

@RunWith(RobolectricTestRunner.class)
@LooperMode(LooperMode.Mode.INSTRUMENTATION_TEST)
public class FireBaseTest
{
	@Test
	public void initFromTheAssetThenRemoteConfigDefaultsAndAnEvent()
	{
		ShadowLog.setLoggable("FA", Log.VERBOSE);
		Host host = new Host();
		Activity activity = host.launch(null);
		host.unityMessages();
		host.run(() -> FireBase.FireBaseInit(activity));
		assertEquals("moba-local", FireBase.GetValue("ProjectId"));
		assertEquals("1:100000000001:android:0000000000000001", FireBase.GetValue("ApplicationId"));
		assertEquals("100000000001", FireBase.GetValue("GcmSenderId"));
		assertEquals("", FireBase.GetValue("Region"));
		assertEquals("", FireBase.GetValue(null));
		assertEquals("local-api-key", FirebaseApp.getInstance().getOptions().getApiKey());

		// The first default of a key wins.
		host.run(() -> {
			FireBase.InitDefaultKeyValue("t2_welcome", "Welcome, summoner");
			FireBase.InitDefaultKeyValue("t2_welcome", "Other text");
			FireBase.InitDefaultKeyValue("t2_max_level", "40");
			FireBase.InitDefaultKeyValue("t2_new_shop", "true");
			FireBase.InitRemoteConfig(activity, "Config");
		});
		host.settle(50);
		assertEquals(asList("Config.OnFireBaseGetSuccess()"), host.unityMessages());
		assertEquals("Welcome, summoner", FireBase.GetRemoteConfigStringValueByKey("t2_welcome"));
		assertEquals(40L, FireBase.GetRemoteConfigLongValueByKey("t2_max_level"));
		assertTrue(FireBase.GetRemoteConfigBoolValueByKey("t2_new_shop"));
		assertEquals("", FireBase.GetRemoteConfigStringValueByKey("t2_unknown"));
		assertFalse(FireBase.GetRemoteConfigBoolValueByKey("t2_welcome"));

		// An Analytics event: the measurement library logs it from its own worker thread. Its
		// singletons keep the first app they saw, so this runs in the test that inits Firebase.
		HashMap<String, Object> event = new HashMap<>();
		event.put("body", "level_up");
		event.put("type", "hero");
		host.run(() -> FireBase.FirebaseSetlogEvent(event));
		boolean logged = false;
		for(int i = 0; i < 50 && !logged; ++i)
		{
			host.settle(200);
			for(ShadowLog.LogItem item : ShadowLog.getLogsForTag("FA"))
			{
				logged |= item.msg.startsWith("Logging event (FE): level_up") && item.msg.contains("type=hero");
			}
		}
		assertTrue(logged);
	}
}
