/*
 * Supplies the host run with platform pieces Robolectric lacks: keepLog sends ShadowLog's messages
 * to a logcat-style file or only to an echo stream, and three shadow classes replace
 * ActivityManager's per-process memory figures and LocalSocket/LocalServerSocket. Both socket
 * shadows resolve names through address(), which keeps one temporary folder per process, so a
 * server bound to a name and a client connecting to that name meet at the same Unix-domain socket
 * file. A server's accept() builds a LocalSocket and fills its Socket shadow directly, so both
 * ends of a connection carry data over NIO channels.
 */
package com.privotix.unityplugin.host;

import android.app.ActivityManager;
import android.net.LocalServerSocket;
import android.net.LocalSocket;
import android.net.LocalSocketAddress;
import android.os.Debug;

import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;
import org.robolectric.shadow.api.Shadow;
import org.robolectric.shadows.ShadowActivityManager;
import org.robolectric.shadows.ShadowLog;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.io.PrintStream;
import java.lang.management.ManagementFactory;
import java.net.StandardProtocolFamily;
import java.net.StandardSocketOptions;
import java.net.UnixDomainSocketAddress;
import java.nio.channels.Channels;
import java.nio.channels.ServerSocketChannel;
import java.nio.channels.SocketChannel;
import java.nio.file.Files;
import java.text.SimpleDateFormat;
import java.util.Date;

/**
 * What Android's kernel and system server give every app and Robolectric leaves out: the app's log
 * kept for logcat; and, as shadows (robolectric.properties names them), a process's memory figures,
 * and local sockets, a socket name standing for a Unix-domain socket file in a folder of this host process.
 */
public class Kernel
{
	/**
	 * Keeps this run's log, as Android's log daemon does, in the file named by the environment's
	 * LOGCAT_FILE, which the logcat stand-in (stubs/bin/logcat) prints; a line a message, in the form of
	 * "logcat -v time". Each message also goes to echo when there is one.
	 */
	static void keepLog(final PrintStream echo)
	{
		// Without LOGCAT_FILE nothing is written to disk and messages go only to echo.
		String path = System.getenv("LOGCAT_FILE");
		if(path == null)
		{
			ShadowLog.stream = echo;
			return;
		}
		try
		{
			// The pid is padded to five places inside parentheses, so pid 42 becomes "(   42)",
			// the width logcat's time format uses.
			final String pid = String.format("(%5d)", android.os.Process.myPid());
			// Autoflush makes each line reach the file as soon as it is printed; FileOutputStream
			// opens without append, so every run starts the file empty.
			PrintStream logcat = new PrintStream(new FileOutputStream(path), true)
			{
				// Synchronized because log calls can come from several threads; it keeps the echo
				// and the file line of one message together and in the same order.
				@Override
				public synchronized void println(String line)
				{
					if(echo != null)
					{
						echo.println(line);
					}
					// "D/tag: message" becomes "MM-dd HH:mm:ss.SSS D/tag(  pid): message"
					int colon = line.indexOf(": ");
					// Only the first ": " ends the tag, so "I/Unity: a: b" at pid 42 becomes "...
					// I/Unity(   42): a: b"; a line with no ": " after its first character gets
					// only the timestamp.
					super.println(new SimpleDateFormat("MM-dd HH:mm:ss.SSS").format(new Date()) + " "
							+ (colon > 0 ? line.substring(0, colon) + pid + line.substring(colon) : line));
				}
			};
			// what was logged before the host came up
			for(ShadowLog.LogItem item : ShadowLog.getLogs())
			{
				// Android priorities run from 2 (VERBOSE) to 7 (ASSERT); subtracting 2 and
				// clamping to 0..5 picks the letter, so type 4 gives index 2, 'I', and an
				// out-of-range type takes the first or last letter.
				logcat.println("VDIWEA".charAt(Math.max(0, Math.min(5, item.type - 2))) + "/" + item.tag + ": " + item.msg);
			}
			// From here on, every new ShadowLog message goes through the println above.
			ShadowLog.stream = logcat;
		}
		catch(IOException e)
		{
			// A log file that cannot be opened stops the host from starting rather than letting it
			// run without a log.
			throw new IllegalStateException(e);
		}
	}

	/**
	 * Null until the first socket name is resolved; after that, every name in this process is a
	 * file in this one folder.
	 */
	private static File sockets;

	/**
	 * Synchronized so that two sockets resolving names at once create only one folder.
	 */
	private static synchronized UnixDomainSocketAddress address(String name) throws IOException
	{
		if(sockets == null)
		{
			sockets = Files.createTempDirectory("local-sockets").toFile();
			// deleteOnExit removes a folder only if it is empty at exit, which is why
			// ServerSocket.close deletes its file.
			sockets.deleteOnExit();
		}
		return UnixDomainSocketAddress.of(new File(sockets, name).getPath());
	}

	/** getProcessMemoryInfo: a MemoryInfo a pid, this process's from the JVM's heap (dalvik) and non-heap (native) use. */
	@Implements(ActivityManager.class)
	public static class ProcessMemory extends ShadowActivityManager
	{
		/**
		 * Every pid gets a fresh MemoryInfo, but only this process's is filled in; other pids get
		 * one with nothing set.
		 */
		@Implementation
		protected Debug.MemoryInfo[] getProcessMemoryInfo(int[] pids)
		{
			Debug.MemoryInfo[] infos = new Debug.MemoryInfo[pids.length];
			for(int i = 0; i < pids.length; i++)
			{
				infos[i] = new Debug.MemoryInfo();
				if(pids[i] == android.os.Process.myPid())
				{
					Runtime runtime = Runtime.getRuntime();
					// Used heap is total minus free bytes, shifted right by 10 into the kB that
					// MemoryInfo counts in; 64 MiB total with 16 MiB free gives 49152. PSS and
					// private dirty get the same value.
					infos[i].dalvikPss = infos[i].dalvikPrivateDirty = (int) ((runtime.totalMemory() - runtime.freeMemory()) >> 10);
					infos[i].nativePss = infos[i].nativePrivateDirty =
							(int) (ManagementFactory.getMemoryMXBean().getNonHeapMemoryUsage().getUsed() >> 10);
				}
			}
			return infos;
		}
	}

	@Implements(LocalSocket.class)
	public static class Socket
	{
		private SocketChannel channel;
		private boolean connected;

		@Implementation
		protected void connect(LocalSocketAddress endpoint) throws IOException
		{
			// A new channel is opened on each connect; if no ServerSocket is bound to the same
			// name, the channel's connect throws.
			channel = SocketChannel.open(StandardProtocolFamily.UNIX);
			channel.connect(address(endpoint.getName()));
			connected = true;
		}

		/** As Android's: true once connected, also after close. */
		@Implementation
		protected boolean isConnected()
		{
			return connected;
		}

		/**
		 * Every stream and option call goes through here, so using a socket before connect or
		 * accept gives an IOException rather than a NullPointerException.
		 */
		private SocketChannel channel() throws IOException
		{
			if(channel == null)
			{
				throw new IOException("socket not created");
			}
			return channel;
		}

		@Implementation
		protected InputStream getInputStream() throws IOException
		{
			// The stream wraps the channel itself, so closing the stream closes the channel.
			return Channels.newInputStream(channel());
		}

		@Implementation
		protected OutputStream getOutputStream() throws IOException
		{
			return Channels.newOutputStream(channel());
		}

		@Implementation
		protected void setReceiveBufferSize(int size) throws IOException
		{
			channel().setOption(StandardSocketOptions.SO_RCVBUF, size);
		}

		@Implementation
		protected void setSendBufferSize(int size) throws IOException
		{
			channel().setOption(StandardSocketOptions.SO_SNDBUF, size);
		}

		@Implementation
		protected void close() throws IOException
		{
			// A socket that never connected has no channel, so close then does nothing; connected
			// is left as it was.
			if(channel != null)
			{
				channel.close();
			}
		}
	}

	@Implements(LocalServerSocket.class)
	public static class ServerSocket
	{
		private ServerSocketChannel channel;
		/**
		 * Kept so that close can remove the socket file.
		 */
		private File file;

		/**
		 * Runs in place of LocalServerSocket(String). Binding fails if the file already exists, so
		 * a name stays taken until close deletes it.
		 */
		@Implementation
		protected void __constructor__(String name) throws IOException
		{
			UnixDomainSocketAddress address = address(name);
			channel = ServerSocketChannel.open(StandardProtocolFamily.UNIX);
			channel.bind(address);
			file = address.getPath().toFile();
		}

		/** Blocks until a client connects. */
		@Implementation
		protected LocalSocket accept() throws IOException
		{
			LocalSocket socket = new LocalSocket();
			// Filling the new LocalSocket's shadow here is what makes its streams and isConnected
			// work without a connect call.
			Socket shadow = Shadow.extract(socket);
			shadow.channel = channel.accept();
			shadow.connected = true;
			return socket;
		}

		/** The name is free again, as on Android. */
		@Implementation
		protected void close() throws IOException
		{
			// The channel is closed first; deleting the file then lets the next ServerSocket with
			// this name bind.
			channel.close();
			file.delete();
		}
	}
}
