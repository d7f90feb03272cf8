/*
 * Drives device and user events into a Robolectric-run app through a Host. Each public method
 * makes one change: a location fix, a written picture, a MediaStore row, an applied live
 * wallpaper, or a web page event or JavaScript call. It runs the app-facing part on the main
 * thread through host.run, lets the app react with host.settle, and records the outcome with
 * host.say. The MediaStore provider is registered on the first media call and kept, so its rows
 * and ids build up across calls. Web calls act on the web view inside the latest dialog shown.
 */
package com.privotix.unityplugin.host;

import static org.robolectric.Shadows.shadowOf;

import android.app.Dialog;
import android.content.ContentProvider;
import android.content.ContentValues;
import android.content.Context;
import android.content.Intent;
import android.content.pm.ProviderInfo;
import android.content.pm.ResolveInfo;
import android.database.Cursor;
import android.database.MatrixCursor;
import android.graphics.Bitmap;
import android.graphics.Rect;
import android.location.Location;
import android.location.LocationManager;
import android.media.MediaPlayer;
import android.net.Uri;
import android.os.Binder;
import android.os.IBinder;
import android.os.ParcelFileDescriptor;
import android.os.SystemClock;
import android.provider.MediaStore;
import android.service.wallpaper.IWallpaperConnection;
import android.service.wallpaper.IWallpaperEngine;
import android.service.wallpaper.IWallpaperService;
import android.service.wallpaper.WallpaperService;
import android.view.View;
import android.view.ViewGroup;
import android.webkit.JavascriptInterface;
import android.webkit.WebView;

import com.unity3d.player.UnityPlayer;

import org.json.JSONObject;
import org.robolectric.Robolectric;
import org.robolectric.shadows.ShadowContentResolver;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowMediaPlayer;
import org.robolectric.shadows.util.DataSource;

import java.io.File;
import java.io.FileNotFoundException;
import java.io.FileOutputStream;
import java.io.OutputStream;
import java.lang.reflect.Method;
import java.lang.reflect.Proxy;
import java.util.ArrayList;
import java.util.Comparator;
import java.util.Iterator;
import java.util.List;

/**
 * What the device and its user do for the jobs beyond Host's basics: location fixes, pictures
 * (a gallery's or a camera's), rows in a MediaStore that notifies its observers, the live
 * wallpaper engine the system attaches, and the calls a web page's JavaScript makes.
 */
public class Device
{
	private final Host host;
	/**
	 * Every MediaPlayer the app creates after this object is built, in creation order; wallpaper
	 * reports only the ones past the size the list had before attaching.
	 */
	private final List<MediaPlayer> players = new ArrayList<>();
	/**
	 * Null until the first media call registers it; later calls reuse it, so row ids keep counting
	 * up.
	 */
	private MediaStoreProvider mediaStore;

	public Device(Host host)
	{
		this.host = host;
		ShadowMediaPlayer.setCreateListener((player, shadow) -> players.add(player));
	}

	/** "@files", "@cache" and "@sdcard" in the text become the app's files and cache dirs and the external storage. */
	public String expand(String text)
	{
		// Plain replacement of every occurrence, e.g. "@files/a.png" becomes the files dir's
		// absolute path plus "/a.png"; text without a marker comes back unchanged.
		return text.replace("@files", host.app.getFilesDir().getAbsolutePath())
				.replace("@cache", host.app.getCacheDir().getAbsolutePath())
				.replace("@sdcard", android.os.Environment.getExternalStorageDirectory().getAbsolutePath());
	}

	/** Turns a location provider on or off. */
	public void provider(String provider, boolean enabled)
	{
		LocationManager manager = (LocationManager) host.app.getSystemService(Context.LOCATION_SERVICE);
		host.run(() -> shadowOf(manager).setProviderEnabled(provider, enabled));
		host.say("host: location provider " + provider + (enabled ? " on" : " off"));
	}

	/** A fix from the provider: it becomes the last known location and reaches the listeners. */
	public void fix(String provider, double latitude, double longitude)
	{
		LocationManager manager = (LocationManager) host.app.getSystemService(Context.LOCATION_SERVICE);
		Location location = new Location(provider);
		location.setLatitude(latitude);
		location.setLongitude(longitude);
		// Accuracy is fixed at 10 m, and both timestamps are taken at this call, so the fix is
		// brand new when it is simulated.
		location.setAccuracy(10);
		location.setTime(System.currentTimeMillis());
		location.setElapsedRealtimeNanos(SystemClock.elapsedRealtimeNanos());
		host.run(() -> shadowOf(manager).simulateLocation(location));
		host.say("host: location fix from " + provider + " " + latitude + "|" + longitude);
		// Gives listener callbacks, and the work they post, 100 ms to run before returning.
		host.settle(100);
	}

	/**
	 * Writes a width x height picture (JPEG for a .jpg/.jpeg name, else PNG) with Bitmap.compress
	 * to a path, a content: or file: uri, or "@output": the EXTRA_OUTPUT of the request the
	 * current activity awaits an answer to, as a camera writes it.
	 */
	public void image(String target, int width, int height) throws Exception
	{
		Uri uri = null;
		if(target.equals("@output"))
		{
			// Peeks rather than takes the awaited request, so a later Host.result can still answer
			// it; when the request wraps another intent in EXTRA_INTENT, that inner intent's
			// EXTRA_OUTPUT is used, else the request's own.
			Intent request = shadowOf(UnityPlayer.currentActivity).peekNextStartedActivityForResult().intent;
			Intent inner = request.getParcelableExtra(Intent.EXTRA_INTENT);
			uri = (inner != null ? inner : request).getParcelableExtra(MediaStore.EXTRA_OUTPUT);
		}
		else if(target.contains(":"))
		{
			// Anything with a colon is taken as a uri, anything else as a file path.
			uri = Uri.parse(target);
		}
		Bitmap bitmap = Bitmap.createBitmap(width, height, Bitmap.Config.ARGB_8888);
		for(int y = 0; y < height; ++y)
		{
			for(int x = 0; x < width; ++x)
			{
				// Red rises with x and green with y, blue is fixed at 0x80 and alpha is opaque;
				// e.g. width 4 gives red 0, 63, 127, 191 across a row.
				bitmap.setPixel(x, y, 0xff000000 | (255 * x / width) << 16 | (255 * y / height) << 8 | 0x80);
			}
		}
		// The format comes from the lowercased path, so "A.JPG" is JPEG and a content uri ending
		// in an id, such as .../media/7, is PNG.
		String name = (uri == null ? target : uri.getPath()).toLowerCase();
		Bitmap.CompressFormat format = name.endsWith(".jpg") || name.endsWith(".jpeg") ?
				Bitmap.CompressFormat.JPEG : Bitmap.CompressFormat.PNG;
		if(uri == null)
		{
			// Only a plain path needs its folders made; a uri's stream comes from the content
			// resolver.
			new File(target).getParentFile().mkdirs();
		}
		try(OutputStream out = uri == null ? new FileOutputStream(target) : host.app.getContentResolver().openOutputStream(uri))
		{
			// Quality 90 matters for JPEG; PNG is lossless and ignores it.
			bitmap.compress(format, 90, out);
		}
		host.say("host: wrote a " + width + "x" + height + " " + format + " picture to " + (uri == null ? target : uri));
	}

	/** Inserts a row into a MediaStore collection, as the media scanner or the screenshot service does. */
	public Uri media(String collection, String valuesJson) throws Exception
	{
		if(mediaStore == null)
		{
			// Built and attached once under the MediaStore authority, so resolver calls for that
			// authority reach it from then on.
			mediaStore = new MediaStoreProvider();
			ProviderInfo info = new ProviderInfo();
			info.authority = MediaStore.AUTHORITY;
			mediaStore.attachInfo(host.app, info);
			ShadowContentResolver.registerProviderInternal(MediaStore.AUTHORITY, mediaStore);
		}
		ContentValues values = new ContentValues();
		JSONObject json = new JSONObject(valuesJson);
		for(Iterator<String> keys = json.keys(); keys.hasNext(); )
		{
			String key = keys.next();
			Object value = json.get(key);
			// JSON numbers are stored as longs, so 1.9 becomes 1. Strings, booleans and nested
			// values go in as text after expand, e.g. "@sdcard/DCIM/a.jpg" becomes an absolute
			// path.
			if(value instanceof Number)
			{
				values.put(key, ((Number) value).longValue());
			}
			else
			{
				values.put(key, expand(String.valueOf(value)));
			}
		}
		Uri[] row = new Uri[1];
		// The insert runs on the main thread and the one-slot array carries its uri out of the
		// lambda; settle then lets observers told of the change react.
		host.run(() -> row[0] = host.app.getContentResolver().insert(Uri.parse(collection), values));
		host.say("host: media row " + row[0]);
		host.settle(100);
		return row[0];
	}

	/**
	 * The live wallpaper the user applies: the system binds the app's wallpaper service and
	 * attaches an engine, which gets its surface. The media framework knows every .mp4 in the
	 * app's folders. Robolectric's display has no committed state, so the engine is never told
	 * it is visible (a player it starts is paused again).
	 */
	public void wallpaper() throws Exception
	{
		// Every .mp4 under the files and cache dirs is registered before the engine starts, so a
		// player pointed at one can prepare.
		for(File folder : new File[] { host.app.getFilesDir(), host.app.getCacheDir() })
		{
			addVideos(folder);
		}
		// The service is looked up by the wallpaper action within the app's own package and loaded
		// by its class name.
		ResolveInfo info = host.app.getPackageManager().resolveService(
				new Intent(WallpaperService.SERVICE_INTERFACE).setPackage(host.app.getPackageName()), 0);
		@SuppressWarnings("unchecked")
		Class<? extends WallpaperService> type = (Class<? extends WallpaperService>) Class.forName(info.serviceInfo.name);
		// Player count before attaching, so only the players the engine makes are reported below.
		int before = players.size();
		// Filled by the connection proxy when the service calls attachEngine; it stays null if
		// that never happens.
		IWallpaperEngine[] engine = new IWallpaperEngine[1];
		// The system gives the wallpaper's window a surface; with native graphics, Robolectric makes one
		// only while it draws for real.
		org.robolectric.shadows.ShadowView.setUseRealDrawTraversals(true);
		host.run(() -> {
			// Built and bound on the main thread, and the binder from onBind is used through the
			// IWallpaperService interface.
			WallpaperService service = Robolectric.buildService(type).create().get();
			IBinder binder = service.onBind(new Intent(WallpaperService.SERVICE_INTERFACE));
			IBinder connectionBinder = new Binder();
			// The proxy keeps the engine passed to attachEngine, answers asBinder with a fixed
			// Binder and returns null from every other call.
			IWallpaperConnection connection = (IWallpaperConnection) Proxy.newProxyInstance(
					IWallpaperConnection.class.getClassLoader(), new Class<?>[] { IWallpaperConnection.class },
					(proxy, method, args) -> {
						if(method.getName().equals("attachEngine"))
						{
							engine[0] = (IWallpaperEngine) args[0];
						}
						return method.getName().equals("asBinder") ? connectionBinder : null;
					});
			try
			{
				// Passes a fresh Binder as window token, the wallpaper window type, a 1080x1920
				// requested size, an empty padding Rect, the default display and the system
				// wallpaper flag; the last argument is null.
				IWallpaperService.Stub.asInterface(binder).attach(connection, new Binder(),
						android.view.WindowManager.LayoutParams.TYPE_WALLPAPER, false, 1080, 1920, new Rect(),
						android.view.Display.DEFAULT_DISPLAY, android.app.WallpaperManager.FLAG_SYSTEM, null);
			}
			catch(android.os.RemoteException e)
			{
				// RemoteException is checked and the lambda is a Runnable, so it is rethrown
				// unchecked.
				throw new IllegalStateException(e);
			}
		});
		host.settle(100);
		// Turned off only after settle has given the engine time to get its surface and draw.
		org.robolectric.shadows.ShadowView.setUseRealDrawTraversals(false);
		host.say("host: wallpaper " + type.getSimpleName() + " engine " + (engine[0] == null ? "not attached" : "attached"));
		players(before);
		if(players.size() == before)
		{
			host.say("host: wallpaper engine made no player");
		}
	}

	/**
	 * Logs the state and looping flag of each player from index from onward, i.e. those made since
	 * that count was taken.
	 */
	private void players(int from)
	{
		for(MediaPlayer player : players.subList(from, players.size()))
		{
			host.say("host: wallpaper player " + shadowOf(player).getState() + ", looping " + player.isLooping());
		}
	}

	private void addVideos(File folder)
	{
		// Walks the tree depth first; listFiles gives null for a missing or unreadable folder,
		// which is treated as empty.
		File[] files = folder.listFiles();
		for(File file : files == null ? new File[0] : files)
		{
			if(file.isDirectory())
			{
				addVideos(file);
			}
			else if(file.getName().endsWith(".mp4"))
			{
				// Each video gets a 1000 ms duration and no preparation delay.
				ShadowMediaPlayer.addMediaInfo(DataSource.toDataSource(host.app, Uri.fromFile(file)), new ShadowMediaPlayer.MediaInfo(1000, 0));
			}
		}
	}

	/** The page in the web view of the dialog on screen finishes loading. */
	public void pageLoaded()
	{
		// Replays the load of the last loaded URL through the view's own WebViewClient, start then
		// finish, on the main thread; the URL logged after settle shows whether the client's
		// reaction loaded another page.
		WebView view = webView();
		String url = shadowOf(view).getLastLoadedUrl();
		host.run(() -> {
			shadowOf(view).getWebViewClient().onPageStarted(view, url, null);
			shadowOf(view).getWebViewClient().onPageFinished(view, url);
		});
		host.settle(100);
		host.say("host: page " + url + " loaded; the web view then loads " + shadowOf(view).getLastLoadedUrl());
	}

	/**
	 * The page's JavaScript calls "Interface.method" with string arguments; as in a WebView the
	 * call runs on the JavaBridge thread, not the main thread. Returns what the method returns.
	 */
	public Object js(String call, List<String> args) throws Throwable
	{
		WebView view = webView();
		// The dialog is held now so it can be checked after the call, which may close it.
		Dialog dialog = ShadowDialog.getLatestDialog();
		int dot = call.indexOf('.');
		// The interface object is found by the text before the first dot; the method must match
		// the text after it, carry @JavascriptInterface and take exactly as many parameters as
		// there are strings.
		Object target = shadowOf(view).getJavascriptInterface(call.substring(0, dot));
		for(Method method : target.getClass().getMethods())
		{
			if(method.getName().equals(call.substring(dot + 1)) && method.isAnnotationPresent(JavascriptInterface.class) &&
					method.getParameterTypes().length == args.size())
			{
				Object[] result = new Object[1];
				Throwable[] failure = new Throwable[1];
				// Runs on a new thread named JavaBridge and is waited on for at most 5 s; settle
				// then runs whatever the call posted to the main thread.
				Thread bridge = new Thread(() -> {
					try
					{
						result[0] = method.invoke(target, args.toArray());
					}
					catch(Throwable e)
					{
						// invoke wraps the method's own exception in InvocationTargetException,
						// and that wrapper is what is kept and thrown.
						failure[0] = e;
					}
				}, "JavaBridge");
				bridge.start();
				bridge.join(5000);
				host.settle(100);
				if(!dialog.isShowing())
				{
					host.say("host: the dialog is closed");
				}
				if(failure[0] != null)
				{
					throw failure[0];
				}
				return result[0];
			}
		}
		// Reached when no public method matches by name, annotation and count, e.g. two strings
		// passed to a one-parameter method.
		throw new NoSuchMethodException(call + " (no JavaScript interface method with " + args.size() + " arguments)");
	}

	private WebView webView()
	{
		// Only the most recent dialog is searched; none, or one without a web view, fails the
		// call.
		Dialog dialog = ShadowDialog.getLatestDialog();
		WebView view = dialog == null ? null : find(dialog.getWindow().getDecorView());
		if(view == null)
		{
			throw new IllegalStateException("no dialog with a web view is shown");
		}
		return view;
	}

	/**
	 * Depth first in child order, returning the first WebView met; a leaf that is not one gives
	 * null.
	 */
	private static WebView find(View view)
	{
		if(view instanceof WebView)
		{
			return (WebView) view;
		}
		for(int i = 0; view instanceof ViewGroup && i < ((ViewGroup) view).getChildCount(); ++i)
		{
			WebView found = find(((ViewGroup) view).getChildAt(i));
			if(found != null)
			{
				return found;
			}
		}
		return null;
	}

	/**
	 * The device's MediaStore as far as the jobs use it: rows of any collection
	 * (e.g. external/images/media), queried newest first by a "column desc [limit n]" order,
	 * files opened from a row's _data, and observers of the collection told of each insert.
	 */
	public static class MediaStoreProvider extends ContentProvider
	{
		/**
		 * Rows of all collections in insert order; a row's _ID is its position plus 1, and rows
		 * are never removed.
		 */
		private final List<ContentValues> rows = new ArrayList<>();

		@Override
		public boolean onCreate()
		{
			return true;
		}

		@Override
		public Uri insert(Uri uri, ContentValues values)
		{
			ContentValues row = new ContentValues(values);
			// Ids run 1, 2, 3 in insert order across every collection; the extra "collection"
			// column holds the uri path, e.g. "/external/images/media", which query matches on.
			row.put(MediaStore.MediaColumns._ID, (long) rows.size() + 1);
			row.put("collection", uri.getPath());
			long now = System.currentTimeMillis();
			// Dates are filled only when the caller gave none: DATE_ADDED in seconds and
			// DATE_TAKEN in milliseconds of the same instant.
			if(!row.containsKey(MediaStore.MediaColumns.DATE_ADDED))
			{
				row.put(MediaStore.MediaColumns.DATE_ADDED, now / 1000);
			}
			if(!row.containsKey(MediaStore.MediaColumns.DATE_TAKEN))
			{
				row.put(MediaStore.MediaColumns.DATE_TAKEN, now);
			}
			rows.add(row);
			// Observers of this uri are told after the row is stored, so a query they make already
			// sees it.
			getContext().getContentResolver().notifyChange(uri, null);
			// The row uri is the collection uri plus the id, e.g. .../media/3 for the third row
			// inserted.
			return Uri.withAppendedPath(uri, String.valueOf(rows.size()));
		}

		@Override
		public Cursor query(Uri uri, String[] projection, String selection, String[] selectionArgs, String sortOrder)
		{
			List<ContentValues> found = new ArrayList<>();
			for(ContentValues row : rows)
			{
				// A row matches its collection path, or that path plus "/" and its id, so a row
				// uri finds just that row.
				if(row.getAsString("collection").equals(uri.getPath()) ||
						(row.getAsString("collection") + "/" + row.getAsLong(MediaStore.MediaColumns._ID)).equals(uri.getPath()))
				{
					found.add(row);
				}
			}
			int limit = found.size();
			if(sortOrder != null)
			{
				// E.g. "date_added desc limit 1" splits into date_added, desc, limit, 1: rows are
				// ordered by date_added as longs with ties broken by _ID, reversed by desc, and
				// only the first, the newest, is kept.
				String[] order = sortOrder.trim().split("\\s+");
				Comparator<ContentValues> byColumn = Comparator.<ContentValues, Long>comparing(row -> row.getAsLong(order[0]))
						.thenComparing(row -> row.getAsLong(MediaStore.MediaColumns._ID));
				found.sort(order.length > 1 && order[1].equalsIgnoreCase("desc") ? byColumn.reversed() : byColumn);
				// A "limit n" pair anywhere among the tokens caps the count; with no sort order
				// every match comes back in insert order.
				for(int i = 0; i + 1 < order.length; ++i)
				{
					if(order[i].equalsIgnoreCase("limit"))
					{
						limit = Math.min(limit, Integer.parseInt(order[i + 1]));
					}
				}
			}
			// With no projection four columns are returned; a requested column a row lacks comes
			// back as null.
			String[] columns = projection != null ? projection : new String[] { MediaStore.MediaColumns._ID,
					MediaStore.MediaColumns.DATA, MediaStore.MediaColumns.DATE_ADDED, MediaStore.MediaColumns.DATE_TAKEN };
			MatrixCursor cursor = new MatrixCursor(columns);
			for(ContentValues row : found.subList(0, limit))
			{
				Object[] values = new Object[columns.length];
				for(int i = 0; i < columns.length; ++i)
				{
					values[i] = row.get(columns[i]);
				}
				cursor.addRow(values);
			}
			return cursor;
		}

		@Override
		public ParcelFileDescriptor openFile(Uri uri, String mode) throws FileNotFoundException
		{
			// The file is found through query with only _data, so a row uri opens the path stored
			// in that row; no matching row gives FileNotFoundException.
			try(Cursor cursor = query(uri, new String[] { MediaStore.MediaColumns.DATA }, null, null, null))
			{
				if(!cursor.moveToFirst())
				{
					throw new FileNotFoundException(uri.toString());
				}
				return ParcelFileDescriptor.open(new File(cursor.getString(0)), ParcelFileDescriptor.parseMode(mode));
			}
		}

		@Override
		public String getType(Uri uri)
		{
			return null;
		}

		@Override
		public int delete(Uri uri, String selection, String[] selectionArgs)
		{
			return 0;
		}

		@Override
		public int update(Uri uri, ContentValues values, String selection, String[] selectionArgs)
		{
			return 0;
		}
	}
}
