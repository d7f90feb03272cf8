/*
 * Drives CleanMasterManager, which binds to an external boost service and answers Unity through
 * the object and method names each call passes. ConnectService must succeed before Clean does any
 * work. Answers arrive as Unity messages, which call() collects after 100 ms. The tests cover the
 * answer codes, the white list, a second clean too soon, calls that overlap one already running,
 * and the bound service going away. setUp empties both singletons, so each test starts from an
 * unbound manager tied to its own activity.
 */
package com.privotix.unityplugin;

import static java.util.Arrays.asList;
import static java.util.Collections.emptyList;
import static org.junit.Assert.assertEquals;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.ComponentName;
import android.content.Intent;
import android.content.ServiceConnection;

import com.cleanmaster.api.IBoostApi;
import com.cleanmaster.api.IBoostListener;
import com.cleanmaster.mguard.BoostApiBinder;
import com.privotix.unityplugin.host.Host;

import java.lang.reflect.Field;
import java.util.List;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.LooperMode;

@RunWith(RobolectricTestRunner.class)
@LooperMode(LooperMode.Mode.INSTRUMENTATION_TEST)
public class CleanMasterTest
{
	private Host host;

	@Before
	public void setUp() throws Exception
	{
		// A fresh process: the singletons go with the last test's activity and binder.
		for(Class<?> type : new Class<?>[] { CleanMaster.class, CleanMasterManager.class })
		{
			// Both classes hold their singleton in a static field named mInstance, reached through
			// reflection.
			Field instance = type.getDeclaredField("mInstance");
			instance.setAccessible(true);
			instance.set(null, null);
		}
		host = new Host();
		Activity unity = host.launch(null);
		// Init runs on the main thread before any other call; the messages it sends are drained on
		// the next line, so tests see only their own answers.
		host.run(() -> CleanMasterManager.Init(unity));
		host.unityMessages();
	}

	private List<String> call(Runnable calls)
	{
		host.run(calls);
		host.settle(100);
		return host.unityMessages();
	}

	@Test
	public void cleanBeforeConnectServiceFinishesWithMinusOne()
	{
		// With no connected service the clean ends at once with code -1 and no started message.
		assertEquals(asList("CM.OnClean(OnCleanFinished|-1)"), call(() -> CleanMasterManager.Clean("CM", "OnClean", "")));
	}

	@Test
	public void connectServiceAnswers2ThenAgainAtOnce()
	{
		// 2 is the connected answer. The second connect answers again without waiting, as no
		// settle comes before the read.
		assertEquals(asList("CM.OnConnect(2)"), call(() -> CleanMasterManager.ConnectService("CM", "OnConnect", "")));
		host.run(() -> CleanMasterManager.ConnectService("CM", "OnConnect", ""));
		assertEquals(asList("CM.OnConnect(2)"), host.unityMessages());
	}

	@Test
	public void cleanSparesOwnAndWhiteListedPackagesThenAgainIsTooFrequent()
	{
		call(() -> CleanMasterManager.ConnectService("CM", "OnConnect", ""));
		// The running processes: this app, two white-listed packages and one other, so only
		// com.game.chat is not spared.
		host.processes(asList(host.app.getPackageName(), "com.white.one", "com.game.chat", "com.white.two"));
		// The white list is a single string of packages split on ';', and the empty entry between
		// ';;' matches nothing. The clean reports its start, each package it ends, and then 0.
		assertEquals(asList("CM.OnClean(OnCleanStarted)", "CM.OnClean(OnCleanInProgress|com.game.chat)", "CM.OnClean(OnCleanFinished|0)"),
				call(() -> CleanMasterManager.Clean("CM", "OnClean", "{\"whiteList\":\"com.white.one;;com.white.two\"}")));
		// A clean straight after a finished one is refused with code 2.
		assertEquals(asList("CM.OnClean(OnCleanFinished|2)"), call(() -> CleanMasterManager.Clean("CM", "OnClean", "")));
	}

	@Test
	public void emptyObjectOrMethodNamesGetNoAnswer()
	{
		// A null or empty object or method name suppresses the answer, for connect and clean
		// alike.
		assertEquals(emptyList(), call(() -> {
			CleanMasterManager.ConnectService("", "OnConnect", "");
			CleanMasterManager.ConnectService("CM", null, "");
			CleanMasterManager.Clean(null, "OnClean", "");
			CleanMasterManager.Clean("CM", "", "");
		}));
	}

	@Test
	public void callsWhileConnectingOrCleaningGetNoAnswerAndALostServiceIsBoundAgain()
	{
		// The call with method Second comes while the first connect is in flight and gets no
		// answer of its own.
		assertEquals(asList("CM.OnConnect(2)"), call(() -> {
			CleanMasterManager.ConnectService("CM", "OnConnect", "");
			CleanMasterManager.ConnectService("CM", "Second", "");
		}));
		// In the same way, a clean started during another clean is dropped; the running clean
		// still ends with 0.
		assertEquals(asList("CM.OnClean(OnCleanStarted)", "CM.OnClean(OnCleanFinished|0)"), call(() -> {
			CleanMasterManager.Clean("CM", "OnClean", "");
			CleanMasterManager.Clean("CM", "Second", "");
		}));
		// The Clean Master app dies: cleans are refused until ConnectService binds again.
		ServiceConnection connection = shadowOf(host.app).getBoundServiceConnections().get(0);
		host.run(() -> connection.onServiceDisconnected(new ComponentName("com.cleanmaster.mguard", "com.cleanmaster.api.a")));
		// After the loss Clean answers -1, and ConnectService binds again and answers 2.
		assertEquals(asList("CM.OnClean(OnCleanFinished|-1)", "CM.OnConnect(2)"), call(() -> {
			CleanMasterManager.Clean("CM", "OnClean", "");
			CleanMasterManager.ConnectService("CM", "OnConnect", "");
		}));
	}

	@Test
	public void connectServiceWithoutTheCleanMasterAppAnswersFailedEachTime()
	{
		// Binding to the boost component is refused, so each connect answers 3, the second as well
		// as the first.
		shadowOf(host.app).declareComponentUnbindable(new ComponentName("com.cleanmaster.mguard", "com.cleanmaster.api.a"));
		assertEquals(asList("CM.OnConnect(3)", "CM.OnConnect(3)"), call(() -> {
			CleanMasterManager.ConnectService("CM", "OnConnect", "");
			CleanMasterManager.ConnectService("CM", "OnConnect", "");
		}));
	}

	@Test
	public void aCleanLostWithTheServiceFinishesWithMinusOneAndTheNextCleanRuns()
	{
		// The Clean Master app dies before it answers the boost it was asked for.
		Intent boost = new Intent("com.cleanmaster.mguard.api.mt.message").setComponent(new ComponentName("com.cleanmaster.mguard", "com.cleanmaster.api.a"));
		// A binder that accepts the listener and the boost request but never answers either, so
		// the clean stays pending.
		shadowOf(host.app).setComponentNameAndServiceForBindServiceForIntent(boost, boost.getComponent(), new IBoostApi.Stub()
		{
			@Override
			public void setBoostListener(IBoostListener listener)
			{
			}

			@Override
			public void startBoost(List<String> whitePackages)
			{
			}
		});
		call(() -> CleanMasterManager.ConnectService("CM", "OnConnect", ""));
		// The clean is sent but is neither started nor finished.
		assertEquals(emptyList(), call(() -> CleanMasterManager.Clean("CM", "OnClean", "")));
		ServiceConnection connection = shadowOf(host.app).getBoundServiceConnections().get(0);
		// The disconnect ends the pending clean with -1.
		assertEquals(asList("CM.OnClean(OnCleanFinished|-1)"), call(() -> connection.onServiceDisconnected(boost.getComponent())));
		// The next bind gets the working BoostApiBinder. The lost clean is not treated as a recent
		// one, so the clean after it runs instead of answering 2.
		shadowOf(host.app).setComponentNameAndServiceForBindServiceForIntent(boost, boost.getComponent(), new BoostApiBinder(host.app));
		assertEquals(asList("CM.OnConnect(2)"), call(() -> CleanMasterManager.ConnectService("CM", "OnConnect", "")));
		assertEquals(asList("CM.OnClean(OnCleanStarted)", "CM.OnClean(OnCleanFinished|0)"), call(() -> CleanMasterManager.Clean("CM", "OnClean", "")));
	}
}
