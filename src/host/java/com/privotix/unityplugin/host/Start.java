/*
 * Drives the app under Robolectric from a script: main runs the single JUnit test play, which
 * creates a Host, launches the app, and then reads the calls file one line at a time. An ordinary
 * line is split into tokens, and its arguments are expanded by the Device. They are converted by
 * reflection to a static method's parameter types, and the call runs on the main thread through
 * host.onMain. Lines that start with '!' go to answer, which maps each verb to a Host or Device
 * action. After every line, flush prints what the Host has collected, its own lines and the
 * UnitySendMessage calls. The Device is built only when a line first needs it.
 */
package com.privotix.unityplugin.host;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;

import com.unity3d.player.UnityPlayer;

import org.json.JSONArray;
import org.json.JSONObject;
import org.junit.Test;
import org.junit.runner.JUnitCore;
import org.junit.runner.Request;
import org.junit.runner.Result;
import org.junit.runner.RunWith;
import org.junit.runner.notification.Failure;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.LooperMode;
import org.robolectric.shadows.ShadowLog;

import java.lang.reflect.InvocationTargetException;
import java.lang.reflect.Method;
import java.lang.reflect.Modifier;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Paths;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.Iterator;
import java.util.List;
import java.util.Map;

/**
 * The start: builds the manifest's app in Robolectric, launches the launcher intent, lets the main
 * activity hand over to the Unity activity, then plays the game's scripts from a calls file
 * (property "calls", default examples/start.calls): one call a line, "Class.method arg ...",
 * invoked on the main thread as the engine would, printing each return value and each
 * UnitySendMessage. Arguments: numbers, true/false, "quoted text", bare text, null, @activity (the
 * current activity), @assets (its AssetManager), @persistentDataPath[/sub] (Unity's, the external files dir),
 * {json} for a HashMap or JSONObject, [json] for a String[]. Lines starting with
 * '!' are the host's answers: "!wait seconds", "!result code [{extras}|null|@projection]" (@projection: a
 * screen-capture grant), "!permissions grant|deny",
 * "!launch [uri] [{extras}]", "!broadcast action [{extras}]", "!sticky action [{extras}]" (a sticky broadcast, as BATTERY_CHANGED), "!processes pkg ...", "!account name type", "!thread Class.method args" (a call on a thread of its own),
 * "!background"/"!foreground" (the user leaves/comes back), "!click" (taps the latest notification), "!block seconds" (the main
 * thread stuck), "!message {extras}" (a Firebase message arrives), "!sdk level" (the device's API level). '#' starts a
 * comment. Device's answers: "!location provider on|off|lat lon", "!image path|uri|@output w h",
 * "!media collection {values}", "!wallpaper", "!page", "!js Interface.method args"; @files, @cache and @sdcard
 * in arguments are the app's folders.
 */
@RunWith(RobolectricTestRunner.class)
@LooperMode(LooperMode.Mode.INSTRUMENTATION_TEST)
public class Start
{
	/**
	 * A class name with no dot, such as the X in "X.m", is looked up under this prefix.
	 */
	private static final String PACKAGE = "com.privotix.unityplugin.";

	public static void main(String[] args)
	{
		// Only the play method is run, through JUnit, so that Robolectric's runner sets up the
		// Android environment; the exit code is 0 only when the test passed.
		Result result = new JUnitCore().run(Request.method(Start.class, "play"));
		for(Failure failure : result.getFailures())
		{
			System.out.println("start failed: " + failure.getTrace());
		}
		System.exit(result.wasSuccessful() ? 0 : 1);
	}

	private Host host;
	private Device device;

	/**
	 * Lazy because a Device is built on the Host, which exists only once play has created it.
	 */
	private Device device()
	{
		if(device == null)
		{
			device = new Device(host);
		}
		return device;
	}

	@Test
	public void play() throws Exception
	{
		// Set with the system property logs, for example -Dlogs=true.
		if(Boolean.getBoolean("logs"))
		{
			// as "adb shell setprop log.tag.FA VERBOSE" does: Firebase Analytics logs each event
			ShadowLog.setLoggable("FA", android.util.Log.VERBOSE);
		}
		String file = System.getProperty("calls", "examples/start.calls");
		host = new Host();
		// The returned activity is null when the main activity never handed over to Unity; the
		// script still runs.
		Activity unity = host.launch(null);
		flush();
		System.out.println("started: " + (unity == null ? "no Unity activity" : unity.getClass().getSimpleName()));
		// The whole file is read at the start, so a missing calls file fails the test before any
		// line runs.
		for(String line : Files.readAllLines(Paths.get(file), StandardCharsets.UTF_8))
		{
			line = line.trim();
			if(line.isEmpty() || line.startsWith("#"))
			{
				continue;
			}
			// Checked before each line, because once the process is reported killed, the remaining
			// lines would run against a dead app.
			if(host.killed())
			{
				System.out.println("host: the process was killed; the rest is not run");
				break;
			}
			System.out.println("> " + line);
			try
			{
				if(line.startsWith("!"))
				{
					answer(tokens(line.substring(1)));
				}
				else
				{
					Object value = call(tokens(line), true);
					// Settling before the result is printed lets what the call posted run, so its
					// output is flushed right after the line.
					host.settle(300);
					// A byte[] result is shown only by its length, for example "byte[1024]".
					System.out.println("  = " + (value instanceof byte[] ? "byte[" + ((byte[]) value).length + "]" : value));
				}
			}
			catch(InvocationTargetException e)
			{
				// This is what the invoked method itself threw. Any other failure, such as a bad
				// number, an unknown verb or no matching method, marks only this line as bad, and
				// the script goes on.
				System.out.println("  threw " + e.getCause());
			}
			catch(Throwable e)
			{
				System.out.println("  bad line: " + e);
			}
			// Flushed after every line, including failed ones, so that output stays beside the
			// line that caused it.
			flush();
		}
		host.settle(300);
		flush();
	}

	private void flush()
	{
		for(String line : host.hostLines())
		{
			System.out.println("  " + line);
		}
		for(String message : host.unityMessages())
		{
			System.out.println("  Unity: " + message);
		}
	}

	private void answer(List<String> tokens) throws Exception
	{
		// Missing tokens after the verb raise IndexOutOfBoundsException, which play reports as a
		// bad line.
		String verb = tokens.get(0);
		if(verb.equals("wait"))
		{
			// Seconds may be fractional: "!wait 1.5" settles for 1500 ms.
			host.settle((long) (Double.parseDouble(tokens.get(1)) * 1000));
		}
		else if(verb.equals("result"))
		{
			// With no data token, the result carries an Intent with empty extras. Otherwise "null"
			// gives no Intent, "@projection" gives the capture grant, a {json} token gives extras,
			// and any other token is expanded by the Device and set as the data URI.
			String data = tokens.size() > 2 ? tokens.get(2) : "{}";
			host.result(Integer.parseInt(tokens.get(1)), data.equals("null") ? null :
					data.equals("@projection") ? Host.screenCaptureGrant() :
					data.startsWith("{") ? intent(null, data) : new Intent().setData(android.net.Uri.parse(device().expand(data))));
		}
		else if(verb.equals("permissions"))
		{
			host.permissions(tokens.get(1).equals("grant"));
		}
		else if(verb.equals("launch"))
		{
			// The app's own launcher intent. Each later token is either merged in as extras
			// ({...}) or set as data, and a later URI replaces an earlier one.
			Intent intent = host.app.getPackageManager().getLaunchIntentForPackage(host.app.getPackageName());
			for(String token : tokens.subList(1, tokens.size()))
			{
				if(token.startsWith("{"))
				{
					intent.putExtras(intent(null, token));
				}
				else
				{
					intent.setData(android.net.Uri.parse(token));
				}
			}
			host.startActivity(intent);
			host.settle(300);
		}
		else if(verb.equals("background") || verb.equals("foreground"))
		{
			if(verb.equals("background"))
			{
				host.background();
			}
			else
			{
				host.foreground();
			}
		}
		else if(verb.equals("click"))
		{
			host.click();
		}
		else if(verb.equals("block"))
		{
			// "!block 2" holds the main thread for 2000 ms.
			host.block((long) (Double.parseDouble(tokens.get(1)) * 1000));
		}
		else if(verb.equals("message"))
		{
			// Firebase's service hands a message to the app's messaging service, as it does with the fields of a push.
			host.app.startService(intent("com.google.firebase.MESSAGING_EVENT", tokens.get(1)).setPackage(host.app.getPackageName()));
			host.settle(300);
		}
		else if(verb.equals("sdk"))
		{
			// A device with that Android version (API level): the app's version checks take its branches.
			org.robolectric.util.ReflectionHelpers.setStaticField(android.os.Build.VERSION.class, "SDK_INT", Integer.parseInt(tokens.get(1)));
		}
		else if(verb.equals("processes"))
		{
			host.processes(tokens.subList(1, tokens.size()));
		}
		else if(verb.equals("account"))
		{
			host.account(tokens.get(1), tokens.get(2));
		}
		else if(verb.equals("thread"))
		{
			// A call from a thread of the engine's own, not Android's main thread: what it throws is uncaught there.
			List<String> call = new ArrayList<>(tokens.subList(1, tokens.size()));
			// call(call, false) invokes the method directly on this thread. Checked throwables are
			// wrapped so the lambda can rethrow them, and anything thrown ends the thread
			// uncaught.
			Thread thread = new Thread(() -> {
				try
				{
					host.say("thread: " + call.get(0) + " = " + call(call, false));
				}
				catch(RuntimeException | Error e)
				{
					throw e;
				}
				catch(Throwable e)
				{
					throw new RuntimeException(e);
				}
			}, "UnityMain");
			thread.start();
			// Waits at most 5 s; a call still running after that carries on while the script moves
			// to the next line.
			thread.join(5000);
			host.settle(300);
		}
		else if(verb.equals("location"))
		{
			// Three tokens, as "!location gps on", switch a provider; four, as "!location gps 48.1
			// 11.6", give a position.
			if(tokens.size() == 3)
			{
				device().provider(tokens.get(1), tokens.get(2).equals("on"));
			}
			else
			{
				device().fix(tokens.get(1), Double.parseDouble(tokens.get(2)), Double.parseDouble(tokens.get(3)));
			}
		}
		else if(verb.equals("image"))
		{
			device().image(device().expand(tokens.get(1)), Integer.parseInt(tokens.get(2)), Integer.parseInt(tokens.get(3)));
		}
		else if(verb.equals("media"))
		{
			device().media(tokens.get(1), tokens.get(2));
		}
		else if(verb.equals("wallpaper"))
		{
			device().wallpaper();
		}
		else if(verb.equals("page"))
		{
			device().pageLoaded();
		}
		else if(verb.equals("js"))
		{
			List<String> args = new ArrayList<>();
			for(String token : tokens.subList(2, tokens.size()))
			{
				// Only the quotes are stripped, with no @ expansion, so tokens reach the
				// JavaScript interface as written.
				args.add(token.startsWith("\"") ? token.substring(1, token.length() - 1) : token);
			}
			try
			{
				System.out.println("  = " + device().js(tokens.get(1), args));
			}
			catch(Exception e)
			{
				// Exceptions pass through unchanged; other throwables are wrapped, since answer
				// declares only Exception.
				throw e;
			}
			catch(Throwable e)
			{
				throw new RuntimeException(e);
			}
		}
		else if(verb.equals("broadcast"))
		{
			// The extras token is optional; without it, the broadcast carries only its action.
			host.app.sendBroadcast(intent(tokens.get(1), tokens.size() > 2 ? tokens.get(2) : null));
			host.settle(300);
		}
		else if(verb.equals("sticky"))
		{
			host.app.sendStickyBroadcast(intent(tokens.get(1), tokens.size() > 2 ? tokens.get(2) : null));
			host.settle(300);
		}
		else
		{
			// An unknown verb is reported as a bad line, and the script continues.
			throw new IllegalArgumentException("unknown host answer " + verb);
		}
	}

	/**
	 * JSON integers become int extras and booleans become boolean extras; every other value is
	 * stored as its String.valueOf text. For example, {"level":50,"plugged":true} puts int 50 and
	 * boolean true.
	 */
	private static Intent intent(String action, String extras) throws Exception
	{
		Intent intent = action == null ? new Intent() : new Intent(action);
		if(extras != null)
		{
			JSONObject json = new JSONObject(extras);
			for(Iterator<String> keys = json.keys(); keys.hasNext(); )
			{
				String key = keys.next();
				Object value = json.get(key);
				if(value instanceof Integer)
				{
					intent.putExtra(key, (Integer) value);
				}
				else if(value instanceof Boolean)
				{
					intent.putExtra(key, (Boolean) value);
				}
				else
				{
					intent.putExtra(key, String.valueOf(value));
				}
			}
		}
		return intent;
	}

	private Object call(List<String> tokens, boolean onMain) throws Throwable
	{
		// Only the last dot separates the class from the method, so "a.b.C.m" looks up a.b.C,
		// while "C.m" gets PACKAGE in front.
		String target = tokens.get(0);
		int dot = target.lastIndexOf('.');
		String className = target.substring(0, dot);
		Class<?> type = Class.forName(className.contains(".") ? className : PACKAGE + className);
		List<String> args = new ArrayList<>();
		for(String token : tokens.subList(1, tokens.size()))
		{
			args.add(device().expand(token));
		}
		// Candidates come in getMethods order, which is unspecified. The first static method with
		// this name and argument count whose parameters all convert is called, so with both m(int)
		// and m(String), "5" may reach either.
		for(Method method : type.getMethods())
		{
			if(!method.getName().equals(target.substring(dot + 1)) || !Modifier.isStatic(method.getModifiers()) ||
					method.getParameterTypes().length != args.size())
			{
				continue;
			}
			Object[] values;
			try
			{
				values = convert(method.getParameterTypes(), args);
			}
			catch(IllegalArgumentException | org.json.JSONException e)
			{
				// A failed conversion moves on to the next candidate. NumberFormatException is an
				// IllegalArgumentException, so "abc" for an int parameter skips that overload.
				continue;
			}
			if(!onMain)
			{
				try
				{
					return method.invoke(null, values);
				}
				catch(InvocationTargetException e)
				{
					// Off the main thread the cause is rethrown unwrapped, so the thread sees the
					// method's own exception.
					throw e.getCause();
				}
			}
			return host.onMain(() -> method.invoke(null, values));
		}
		// Reached when no method of that name and arity accepted the arguments.
		throw new NoSuchMethodException(target + " with " + args.size() + " arguments");
	}

	private static Object[] convert(Class<?>[] types, List<String> args) throws Exception
	{
		Object[] values = new Object[types.length];
		for(int i = 0; i < types.length; ++i)
		{
			values[i] = convert(types[i], args.get(i));
		}
		return values;
	}

	private static Object convert(Class<?> type, String token) throws Exception
	{
		// For a primitive parameter, "null" falls through and fails to parse, which skips that
		// overload.
		if(token.equals("null") && !type.isPrimitive())
		{
			return null;
		}
		if(token.equals("@activity"))
		{
			// Accepts Activity, any supertype of it, or any Context subtype; the value is
			// whichever activity Unity currently records.
			if(!type.isAssignableFrom(Activity.class) && !Context.class.isAssignableFrom(type))
			{
				throw new IllegalArgumentException("not an activity parameter");
			}
			return UnityPlayer.currentActivity;
		}
		// substring(19) drops the 19 characters of "@persistentDataPath" and keeps any "/sub"
		// suffix. For a parameter that is not a String, the token falls through as plain text.
		if(token.startsWith("@persistentDataPath") && type == String.class)
		{
			// Unity's Application.persistentDataPath: the app's external files dir
			return UnityPlayer.currentActivity.getExternalFilesDir(null).getAbsolutePath() + token.substring(19);
		}
		if(token.equals("@assets") && type == android.content.res.AssetManager.class)
		{
			return UnityPlayer.currentActivity.getAssets();
		}
		// Only the outer quotes are removed, and escapes inside are kept as they are.
		String text = token.startsWith("\"") ? token.substring(1, token.length() - 1) : token;
		if(type == String.class || type == Object.class || type == CharSequence.class)
		{
			return text;
		}
		if(type == int.class || type == Integer.class)
		{
			return Integer.parseInt(text);
		}
		if(type == long.class || type == Long.class)
		{
			return Long.parseLong(text);
		}
		if(type == float.class || type == Float.class)
		{
			return Float.parseFloat(text);
		}
		if(type == double.class || type == Double.class)
		{
			return Double.parseDouble(text);
		}
		if(type == boolean.class || type == Boolean.class)
		{
			// Only the exact words true and false pass, because Boolean.parseBoolean would read
			// any other word as false and take the match away from another overload.
			if(!text.equals("true") && !text.equals("false"))
			{
				throw new IllegalArgumentException("not a boolean: " + text);
			}
			return Boolean.parseBoolean(text);
		}
		if(type == JSONObject.class)
		{
			return new JSONObject(text);
		}
		// Nested objects become HashMaps and arrays become Lists, through map.
		if(Map.class.isAssignableFrom(type))
		{
			return map(new JSONObject(text));
		}
		if(type == String[].class)
		{
			JSONArray array = new JSONArray(text);
			String[] strings = new String[array.length()];
			for(int i = 0; i < strings.length; ++i)
			{
				strings[i] = array.getString(i);
			}
			return strings;
		}
		// Makes this overload fail, so call goes on to the next candidate.
		throw new IllegalArgumentException("no conversion to " + type.getName());
	}

	/**
	 * JSON null becomes Java null. Array elements are copied as they are, so an object inside an
	 * array stays a JSONObject.
	 */
	private static HashMap<String, Object> map(JSONObject json) throws Exception
	{
		HashMap<String, Object> map = new HashMap<>();
		for(Iterator<String> keys = json.keys(); keys.hasNext(); )
		{
			String key = keys.next();
			Object value = json.get(key);
			if(value instanceof JSONObject)
			{
				value = map((JSONObject) value);
			}
			else if(value instanceof JSONArray)
			{
				List<Object> list = new ArrayList<>();
				for(int i = 0; i < ((JSONArray) value).length(); ++i)
				{
					list.add(((JSONArray) value).get(i));
				}
				value = list;
			}
			else if(value == JSONObject.NULL)
			{
				value = null;
			}
			map.put(key, value);
		}
		return map;
	}

	/** Splits a line into tokens: "quoted text", {json} and [json] blocks, and bare words. */
	static List<String> tokens(String line)
	{
		// Tokens keep their quotes and brackets; convert and answer strip them later.
		List<String> tokens = new ArrayList<>();
		int i = 0;
		while(i < line.length())
		{
			char c = line.charAt(i);
			if(Character.isWhitespace(c))
			{
				++i;
				continue;
			}
			int start = i;
			if(c == '"')
			{
				// The token runs up to and including the closing quote, so "\"a b\" 3" gives the
				// tokens "\"a b\"" and "3".
				i = line.indexOf('"', i + 1) + 1;
			}
			else if(c == '{' || c == '[')
			{
				// Braces and brackets are counted together, so a block ends at the bracket that
				// brings the depth back to zero. Brackets inside JSON strings are skipped, and a
				// quote after a backslash does not toggle quoting; {"a":[1,"}"]} is one token.
				int depth = 0;
				boolean quoted = false;
				do
				{
					char d = line.charAt(i);
					if(d == '"' && line.charAt(i - 1) != '\\')
					{
						quoted = !quoted;
					}
					else if(!quoted && (d == '{' || d == '['))
					{
						++depth;
					}
					else if(!quoted && (d == '}' || d == ']'))
					{
						--depth;
					}
					++i;
				}
				while(depth > 0);
			}
			else
			{
				// A bare word runs up to the next whitespace; @ words stay as written here.
				while(i < line.length() && !Character.isWhitespace(line.charAt(i)))
				{
					++i;
				}
			}
			tokens.add(line.substring(start, i));
		}
		return tokens;
	}
}
