/*
 * Traces the route to a host hop by hop by calling the system ping with a rising TTL, one
 * AsyncTask per hop, and reports to a Unity object through UnitySendMessage. Each task pings three
 * times, parses the responder's address and times into a TracerouteContainer, sends it as
 * "OnTraceRtInfo", and its onPostExecute starts the next task. The current ttl and target address
 * are instance fields shared by all tasks, while the hop list, running tasks and stop flag are
 * static. "OnTraceFinished" marks the end or a failed hop.
 */
package com.privotix.unityplugin;

import android.os.AsyncTask;

import com.unity3d.player.UnityPlayer;

import java.io.BufferedReader;
import java.io.IOException;
import java.io.InputStreamReader;
import java.util.ArrayList;
import java.util.List;

public class TracRoute  {
	
	private static final String PING = "PING";
	private static final String FROM_PING = "From";
	private static final String SMALL_FROM_PING = "from";
	private static final String TIME_PING = "time=";
	private static final String PARENTHESE_OPEN_PING = "(";
	private static final String PARENTHESE_CLOSE_PING = ")";
	private static final String UNREACHABLE_PING = "100%";
	private static final String EXCEED_PING = "exceed";	
	private static final String ICMP_SEQ = "icmp_seq";
	
	private static String TAG = "TracRoute";
	
	private final int MAX_TTL = 30;
	/**
	 * Name of the Unity GameObject that receives the messages; set it before StartTrac.
	 */
	public String UnityMessageObj = "";
	private static List<TracerouteContainer> traces = new ArrayList<TracerouteContainer>();
	private int ttl = 1;
	private String ipToPing;
	private static List<ExecuteTracerouteAsyncTask>listTask = new ArrayList<ExecuteTracerouteAsyncTask>();
	private static boolean isStopAllTask = false;
	
	/**
	 * ttl_ is the highest TTL to try; any running trace is stopped and the hop list cleared before
	 * hop 1 starts.
	 */
	public void StartTrac(String url, int ttl_) {
		
		StopTrac(true);
		isStopAllTask = false;
		ttl = 1;

		ExecuteTracerouteAsyncTask task = new ExecuteTracerouteAsyncTask(ttl_, url);
		try
		{
			// If execute throws, the task is cancelled and never tracked.
			task.execute();
			listTask.add(task);
		}
		catch (Throwable e)
		{
			task.stopTask(true);
		}
	}
	
	public void StopTrac(boolean mayInterruptIfRunning) {
		
		// The flag keeps a task already in onPostExecute from chaining another; cancelled tasks
		// get no onPostExecute at all.
		isStopAllTask = true;
		for (int i = 0; i < listTask.size(); i++) {
			listTask.get(i).stopTask(mayInterruptIfRunning);
		}
		listTask.clear();
		traces.clear();
	}
	
	private void showResultInLog() {

		UnityPlayer.UnitySendMessage(UnityMessageObj, "OnTraceFinished", "");
	}
	
	private class ExecuteTracerouteAsyncTask extends AsyncTask<Void, Void, String> {

		private int maxTtl;
		private String url;
		private boolean isTaskStop = false;
		
		public ExecuteTracerouteAsyncTask(int maxTtl, String url) {
			this.maxTtl = maxTtl;
			this.url = url;
		}

		@Override
		protected String doInBackground(Void... params) {

			String res = "";
			try {
				// Any failure lands in the catch and returns "", which ends the chain because
				// onPostExecute ignores empty results.
				res = launchPing(url);
				// The hop number is read from the shared ttl field at this moment.
				TracerouteContainer trace = new TracerouteContainer(ttl, parseIpFromPing(res), parseTimeFromPing(res));
				String traceInfo = trace.toString();
				UnityPlayer.UnitySendMessage(UnityMessageObj, "OnTraceRtInfo", traceInfo);
				traces.add(trace);
			}
			catch (Throwable e) {
				if (Utile.isDebug()) Utile.LogError(TAG, "doInBackground, Throwable: " + e.toString());
				UnityPlayer.UnitySendMessage(UnityMessageObj, "OnTraceRtInfo", "Exception: " + e.toString());
				showResultInLog();
			}
			return res;
		}

		private String launchPing(String url) throws IOException {

			long start = System.nanoTime();
			// -c 3 sends three probes and -t gives them the shared ttl field's value, not a
			// parameter.
			final Process process = Runtime.getRuntime().exec(new String[] {"ping", "-c", "3", "-t", String.valueOf(ttl), url});
			InputStreamReader inputStreamReader = new InputStreamReader(process.getInputStream());
			BufferedReader bufferedReader = new BufferedReader(inputStreamReader);
			String line = "";
			StringBuilder sb = new StringBuilder();
			while ((line = bufferedReader.readLine()) != null) {
				sb.append(line);
				// Lines naming a responder but lacking a time, such as TTL-exceeded replies from
				// routers, get a measured time appended so parseTimeFromPing still finds one.
				if ((line.contains(FROM_PING) || line.contains(SMALL_FROM_PING)) && !line.contains(TIME_PING)) {
					// We add time ping. Probe n (icmp_seq=n) goes out n - 1 seconds (ping's interval)
					// after the first, so that wait is taken off the time since launch.
					final int probe = line.matches(".*" + ICMP_SEQ + "=\\d+.*") ? Integer.parseInt(line.replaceFirst(".*" + ICMP_SEQ + "=(\\d+).*", "$1")) : 1;
					// The icmp_seq=3 line read 2150 ms after launch gives 2150 - 2000 = 150.
					final float time = ((System.nanoTime() - start) / 1000000f) - 1000f * (probe - 1);
					sb.append(" ").append(TIME_PING).append(time).append(" ");
				}
				sb.append("\n");
			}

			if (bufferedReader != null) {
				try {
					bufferedReader.close();
				} catch (Throwable e) {
					if (Utile.isDebug()) Utile.LogError(TAG, "launchPing, close BufferedReader Throwable: " + e.toString());
				}
			}

			if (inputStreamReader != null) {
				try {
					inputStreamReader.close();
				} catch (Throwable e) {
					if (Utile.isDebug()) Utile.LogError(TAG, "launchPing, destroy InputStreamReader Throwable: " + e.toString());
				}
			}

			if (process != null) {
				try {
					process.destroy();
				} catch (Throwable e) {
					if (Utile.isDebug()) Utile.LogError(TAG, "launchPing, destroy process Throwable: " + e.toString());
				}
			}
			String res = sb.toString();
			if(res.equals(""))
				throw new IllegalArgumentException();
			// At hop 1 the target's own address comes from ping's header line; later hops compare
			// responders against it.
			if(ttl == 1)
			{
				ipToPing = parseIpToPingFromPing(res);
			}
			
			
			return res;
		}
		public void stopTask(boolean mayInterruptIfRunning) {
			super.cancel(mayInterruptIfRunning);
			isTaskStop = true;
		}
		@Override
		protected void onPostExecute(String result) {

			if((result != null) && (!result.isEmpty()) && (traces.size() != 0))
			{
				int lastIndex = traces.size() - 1;
				TracerouteContainer contain = traces.get(lastIndex);
				String ip = contain.getIp();
				// The newest hop answered from the target itself, so the route is complete.
				if(ip.equals(ipToPing))
				{
					// Target reached at hop 7 with maxTtl 30: ttl jumps to 30, the hop-7 entry is
					// removed though already sent to Unity, and one more ping at TTL 30 runs; its
					// reply, again from the target, reaches the else branch and ends the trace.
					if(ttl < maxTtl) {

						ttl = maxTtl;
						// Remove last element, because it's not really a new route.
						traces.remove(lastIndex);

						if(!isTaskStop && !isStopAllTask)
						{
							ExecuteTracerouteAsyncTask newtask = new ExecuteTracerouteAsyncTask(maxTtl, url);
							try
							{
								newtask.execute();
								listTask.add(newtask);
							}
							catch (Throwable e)
							{
								newtask.stopTask(true);
							}
						}
					} else {
						showResultInLog();
					}
				}
				else {
					// Once ttl reaches maxTtl without the target answering, no further task is
					// started and the trace ends.
					if (ttl < maxTtl) {
						// Next hop; a stop from StopTrac or stopTask prevents the new task.
						ttl++;

						if(!isTaskStop && !isStopAllTask)
						{
							ExecuteTracerouteAsyncTask newtask = new ExecuteTracerouteAsyncTask(maxTtl, url);
							try
							{
								newtask.execute();
								listTask.add(newtask);
							}
							catch (Throwable e)
							{
								newtask.stopTask(true);
							}
						}
					} else {
						showResultInLog();
					}
				}
				super.onPostExecute(result);
				// Marks this finished task stopped and drops it from the running list.
				stopTask(true);
				listTask.remove(this);
			}
		}
	}

	private static String parseIpFromPing(String haystack) {
		String ip = "";
		try {
			haystack = haystack.toLowerCase();
			if (haystack.contains(SMALL_FROM_PING)) {
				ip = haystack.substring(haystack.indexOf(SMALL_FROM_PING) + 5);
				if (ip.contains(PARENTHESE_OPEN_PING)) {
					final int indexOpen = ip.indexOf(PARENTHESE_OPEN_PING);
					final int indexClose = ip.indexOf(PARENTHESE_CLOSE_PING);
					ip = ip.substring(indexOpen + 1, indexClose);
				} else {
					ip = ip.substring(0, ip.indexOf("\n"));
					if (ip.contains(":")) {
						ip = ip.substring(0, ip.indexOf(":"));
					} else {
						ip = ip.substring(0, ip.indexOf(" "));
					}
				}
			}
		} catch (Throwable e) {
			if(Utile.isDebug()) Utile.LogError(TAG, "parseIpFromPing, Throwable: " + e.toString());
		}
		return ip;
	}

	private static String parseIpToPingFromPing(String haystack) {
		String ip = "";
		try {
			if (haystack.contains(PING)) {
				final int indexOpen = haystack.indexOf(PARENTHESE_OPEN_PING);
				final int indexClose = haystack.indexOf(PARENTHESE_CLOSE_PING);
				ip = haystack.substring(indexOpen + 1, indexClose);
			}
		} catch (Throwable e) {
			if(Utile.isDebug()) Utile.LogError(TAG, "parseIpToPingFromPing, Throwable: " + e.toString());
		}
		return ip;
	}

	/**
	 * Collects each token after "time=" up to the next space, in order: "time=12.3 ms" yields
	 * "12.3"; a token with no space after it raises an exception that ends the scan, keeping
	 * earlier tokens.
	 */
	private static ArrayList<String> parseTimeFromPing(String haystack) {
		ArrayList<String> result = new ArrayList<String>();
		try {
			while (true) {
				int indexTime = haystack.indexOf(TIME_PING);
				if(indexTime < 0)
					break;
				String temp = haystack.substring(indexTime + 5);
				int indexOfEndTemp = temp.indexOf(" ");
				haystack = temp.substring(indexOfEndTemp + 1);
				result.add(temp.substring(0, indexOfEndTemp));
			}
		} catch (Throwable e) {
			if(Utile.isDebug()) Utile.LogError(TAG, "parseTimeFromPing, Throwable: " + e.toString());
		}
		return result;
	}
}
