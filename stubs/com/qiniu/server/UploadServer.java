// Stand-in for the Qiniu upload server (up.qiniu.com and its zones), which these machines cannot
// reach: a small HTTP server on loopback that takes the two uploads of qiniu-android-sdk 7.3.15, the
// form upload (a multipart POST with the fields token, key and file) of files up to its
// "putThreshhold" (512 KB by default in ShareQiniu) and the resumable upload of bigger ones (mkblk,
// bput and mkfile, the token in an "Authorization: UpToken" header), checks the upload token the way
// Qiniu does (access key, HMAC-SHA1 signature made with the secret key, deadline), stores the file
// under its key in a folder and answers with an X-Reqid header and the JSON {"hash":...,"key":...}.
// A bad token gets 401 {"error":"bad token"}, an expired one 401 {"error":"expired token"}.
// ShareQiniu is pointed at it by the "upHost" entry of its developer info ("127.0.0.1:<port>").
package com.qiniu.server;

import android.util.Log;

import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpHandler;
import com.sun.net.httpserver.HttpServer;

import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.FileOutputStream;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.InetAddress;
import java.net.InetSocketAddress;
import java.security.MessageDigest;
import java.util.Arrays;
import java.util.Base64;
import java.util.HashMap;
import java.util.concurrent.Executors;
import java.util.concurrent.ThreadFactory;
import java.util.zip.CRC32;

import javax.crypto.Mac;
import javax.crypto.spec.SecretKeySpec;

import org.json.JSONObject;

/**
 * One server a process: start it, hand its host to ShareQiniu, make tokens with uploadToken, stop it.
 */
public class UploadServer {
	private static final String TAG = "QiniuUploadServer";

	/** Qiniu hashes a file in blocks of 4 MB (its "etag"). */
	private static final int BLOCK_SIZE = 4 * 1024 * 1024;

	private static HttpServer mServer = null;
	private static File mStore = null;
	private static String mAccessKey = "";
	private static String mSecretKey = "";
	private static volatile int mBytesPerSecond = 0;
	private static long mRequestCount = 0;
	/** The blocks of resumable uploads not yet made into a file, by ctx: their bytes so far. */
	private static final HashMap<String, ByteArrayOutputStream> mBlocks = new HashMap<String, ByteArrayOutputStream>();

	/**
	 * Starts the server on the loopback address. port 0 takes a free port. Files land in
	 * storeDir/<key>. Returns the host as "127.0.0.1:<port>", the value of ShareQiniu's "upHost".
	 */
	public static synchronized String start(int port, String storeDir, String accessKey, String secretKey) throws Exception {
		stop();
		mStore = new File(storeDir);
		mStore.mkdirs();
		mAccessKey = accessKey;
		mSecretKey = secretKey;
		InetAddress loopback = InetAddress.getLoopbackAddress();
		mServer = HttpServer.create(new InetSocketAddress(loopback, port), 0);
		mServer.createContext("/", new HttpHandler() {
			@Override
			public void handle(HttpExchange exchange) {
				serve(exchange);
			}
		});
		// A thread a request, so a slow upload does not hold up the next one; daemon threads, so a
		// server left running does not keep the process alive.
		mServer.setExecutor(Executors.newCachedThreadPool(new ThreadFactory() {
			@Override
			public Thread newThread(Runnable runnable) {
				Thread thread = new Thread(runnable, TAG);
				thread.setDaemon(true);
				return thread;
			}
		}));
		mServer.start();
		String host = loopback.getHostAddress() + ":" + mServer.getAddress().getPort();
		Log.i(TAG, "listening on " + host + ", store: " + mStore.getAbsolutePath());
		return host;
	}

	/** Closes the server; an upload made afterwards cannot connect. */
	public static synchronized void stop() {
		if (mServer != null) {
			mServer.stop(0);
			mServer = null;
			Log.i(TAG, "stopped");
		}
	}

	/**
	 * Reads request bodies at most this fast (0: as fast as they come), like a slow network, so an
	 * upload stays running long enough to be cancelled or to meet a second upload.
	 */
	public static void setBytesPerSecond(int bytesPerSecond) {
		mBytesPerSecond = bytesPerSecond;
	}

	/**
	 * An upload token as an app server makes it with its keys: accessKey:sign:policy, the policy being
	 * {"scope":scope,"deadline":deadline} (deadline in Unix seconds) in URL-safe base64 and sign its
	 * HMAC-SHA1 with the secret key. Made with the server's own keys, it is a good token.
	 */
	public static String uploadToken(String scope, int deadline) throws Exception {
		JSONObject policy = new JSONObject();
		policy.put("scope", scope);
		policy.put("deadline", deadline);
		String encodedPolicy = base64(policy.toString().getBytes("UTF-8"));
		return mAccessKey + ":" + sign(mSecretKey, encodedPolicy) + ":" + encodedPolicy;
	}

	/** The file stored under key, or null when there is none. */
	public static File storedFile(String key) {
		File file = new File(mStore, key);
		return file.isFile() ? file : null;
	}

	private static void serve(HttpExchange exchange) {
		String reqId;
		synchronized (UploadServer.class) {
			mRequestCount++;
			reqId = Long.toHexString(System.currentTimeMillis()) + "-" + mRequestCount;
		}
		try {
			// The form upload posts to "/", the resumable upload to /mkblk, /bput and /mkfile.
			String[] path = exchange.getRequestURI().getPath().split("/");
			if (path.length >= 3 && (path[1].equals("mkblk") || path[1].equals("bput") || path[1].equals("mkfile"))) {
				serveResumable(exchange, reqId, path);
				return;
			}
			if (!"/".equals(exchange.getRequestURI().getPath())) {
				answer(exchange, reqId, 404, new JSONObject().put("error", "not found"));
				return;
			}
			byte[] body = readBody(exchange.getRequestBody());
			HashMap<String, byte[]> fields = parseMultipart(exchange.getRequestHeaders().getFirst("Content-Type"), body);

			String token = fields.containsKey("token") ? new String(fields.get("token"), "UTF-8") : null;
			String tokenError = checkToken(token);
			if (tokenError != null) {
				answer(exchange, reqId, 401, new JSONObject().put("error", tokenError));
				return;
			}
			byte[] data = fields.get("file");
			if (data == null) {
				answer(exchange, reqId, 400, new JSONObject().put("error", "file is not specified in multipart"));
				return;
			}
			// Any crc32 or x: fields are ignored, while Qiniu refuses a form upload whose crc32
			// field does not match the file.
			store(exchange, reqId, data, fields.containsKey("key") ? new String(fields.get("key"), "UTF-8") : null);
		} catch (Throwable t) {
			// The client went away mid-body (a cancelled upload) or sent no multipart body.
			Log.w(TAG, "request " + reqId + " dropped: " + t);
		} finally {
			exchange.close();
		}
	}

	/**
	 * The resumable upload: POST /mkblk/<blockSize> with a block's first chunk, /bput/<ctx>/<offset>
	 * with its next ones (each answered {"ctx":...,"crc32":...,"offset":...}), then
	 * /mkfile/<fileSize>/mimeType/<b64>/fname/<b64>[/key/<b64>][/x:param/<b64>...] with the blocks'
	 * ctxs joined by commas, which stores the blocks joined as the form upload stores its file.
	 */
	private static void serveResumable(HttpExchange exchange, String reqId, String[] path) throws Exception {
		byte[] body = readBody(exchange.getRequestBody());
		String auth = exchange.getRequestHeaders().getFirst("Authorization");
		String tokenError = checkToken(auth != null && auth.startsWith("UpToken ") ? auth.substring("UpToken ".length()) : null);
		if (tokenError != null) {
			answer(exchange, reqId, 401, new JSONObject().put("error", tokenError));
			return;
		}
		if (path[1].equals("mkfile")) {
			ByteArrayOutputStream data = new ByteArrayOutputStream();
			synchronized (mBlocks) {
				for (String ctx : new String(body, "UTF-8").split(",")) {
					ByteArrayOutputStream block = mBlocks.remove(ctx);
					if (block != null) {
						block.writeTo(data);
					}
				}
			}
			// An unknown ctx leaves its block out, so the size tells it too.
			if (data.size() != Long.parseLong(path[2])) {
				answer(exchange, reqId, 400, new JSONObject().put("error", "file size does not match the blocks"));
				return;
			}
			String key = null;
			// Only the key is read from the path, and mimeType, fname and x: pairs are skipped,
			// while Qiniu records the mime type with the stored file.
			for (int i = 3; i + 1 < path.length; i += 2) {
				if (path[i].equals("key")) {
					key = new String(Base64.getUrlDecoder().decode(path[i + 1]), "UTF-8");
				}
			}
			store(exchange, reqId, data.toByteArray(), key);
			return;
		}
		// mkblk starts a block named by its request's id; bput adds to the block at the offset it holds.
		String ctx = path[1].equals("mkblk") ? reqId : path[2];
		int offset = -1;
		synchronized (mBlocks) {
			if (path[1].equals("mkblk")) {
				mBlocks.put(ctx, new ByteArrayOutputStream());
			}
			ByteArrayOutputStream block = mBlocks.get(ctx);
			if (block != null && (path[1].equals("mkblk") || path.length == 4 && path[3].equals(String.valueOf(block.size())))) {
				block.write(body);
				offset = block.size();
			}
		}
		if (offset < 0) {
			answer(exchange, reqId, 701, new JSONObject().put("error", "ctx or offset does not match the block"));
			return;
		}
		CRC32 crc32 = new CRC32();
		crc32.update(body);
		// Qiniu's block answer also carries checksum, host and expired_at; only ctx, crc32 and
		// offset are sent here.
		answer(exchange, reqId, 200, new JSONObject().put("ctx", ctx).put("crc32", crc32.getValue()).put("offset", offset));
	}

	/** Stores data under key (null: under its hash, as Qiniu names a file without a key) and answers. */
	private static void store(HttpExchange exchange, String reqId, byte[] data, String key) throws Exception {
		String hash = etag(data);
		if (key == null) {
			key = hash;
		}
		File file = new File(mStore, key);
		file.getParentFile().mkdirs();
		// An existing file under the key is always overwritten; Qiniu refuses a taken key holding
		// other content (614, file exists) unless the token's scope names that key.
		FileOutputStream out = new FileOutputStream(file);
		try {
			out.write(data);
		} finally {
			out.close();
		}
		Log.i(TAG, "stored " + key + " (" + data.length + " bytes, hash " + hash + ")");
		answer(exchange, reqId, 200, new JSONObject().put("hash", hash).put("key", key));
	}

	private static byte[] readBody(InputStream in) throws Exception {
		ByteArrayOutputStream body = new ByteArrayOutputStream();
		byte[] buffer = new byte[1024];
		int read;
		while ((read = in.read(buffer)) != -1) {
			body.write(buffer, 0, read);
			int bytesPerSecond = mBytesPerSecond;
			if (bytesPerSecond > 0) {
				Thread.sleep(1000L * read / bytesPerSecond);
			}
		}
		return body.toByteArray();
	}

	/** null for a good token, else Qiniu's error text. */
	private static String checkToken(String token) throws Exception {
		if (token == null) {
			return "bad token";
		}
		String[] parts = token.split(":");
		if (parts.length != 3 || !parts[0].equals(mAccessKey) || !parts[1].equals(sign(mSecretKey, parts[2]))) {
			return "bad token";
		}
		JSONObject policy = new JSONObject(new String(Base64.getUrlDecoder().decode(parts[2]), "UTF-8"));
		// The policy's scope is never compared with the key here, while Qiniu rejects an upload
		// whose key lies outside the token's scope.
		if (policy.optLong("deadline") < System.currentTimeMillis() / 1000) {
			return "expired token";
		}
		return null;
	}

	private static void answer(HttpExchange exchange, String reqId, int status, JSONObject json) throws Exception {
		byte[] bytes = json.toString().getBytes("UTF-8");
		exchange.getResponseHeaders().set("Content-Type", "application/json");
		exchange.getResponseHeaders().set("X-Reqid", reqId);
		exchange.sendResponseHeaders(status, bytes.length);
		OutputStream out = exchange.getResponseBody();
		out.write(bytes);
		out.close();
	}

	/** The named parts of a multipart/form-data body. */
	private static HashMap<String, byte[]> parseMultipart(String contentType, byte[] body) throws Exception {
		String boundary = contentType.substring(contentType.indexOf("boundary=") + "boundary=".length()).replace("\"", "");
		byte[] delimiter = ("--" + boundary).getBytes("ISO-8859-1");
		byte[] partEnd = ("\r\n--" + boundary).getBytes("ISO-8859-1");
		byte[] headersEnd = "\r\n\r\n".getBytes("ISO-8859-1");
		HashMap<String, byte[]> fields = new HashMap<String, byte[]>();
		int pos = indexOf(body, delimiter, 0);
		while (pos >= 0) {
			int start = pos + delimiter.length;
			// "--" after the delimiter closes the body.
			if (start + 1 < body.length && body[start] == '-' && body[start + 1] == '-') {
				break;
			}
			start += 2;
			int headersStop = indexOf(body, headersEnd, start);
			String headers = new String(body, start, headersStop - start, "UTF-8");
			int dataStart = headersStop + headersEnd.length;
			int dataStop = indexOf(body, partEnd, dataStart);
			int nameAt = headers.indexOf("name=\"") + "name=\"".length();
			String name = headers.substring(nameAt, headers.indexOf('"', nameAt));
			fields.put(name, Arrays.copyOfRange(body, dataStart, dataStop));
			pos = dataStop + 2;
		}
		return fields;
	}

	private static int indexOf(byte[] data, byte[] pattern, int from) {
		for (int i = from; i <= data.length - pattern.length; i++) {
			int j = 0;
			while (j < pattern.length && data[i + j] == pattern[j]) {
				j++;
			}
			if (j == pattern.length) {
				return i;
			}
		}
		return -1;
	}

	/**
	 * Qiniu's file hash: up to one 4 MB block, 0x16 then the block's SHA-1; more blocks, 0x96 then the
	 * SHA-1 of the blocks' SHA-1s; URL-safe base64.
	 */
	private static String etag(byte[] data) throws Exception {
		int blocks = Math.max(1, (data.length + BLOCK_SIZE - 1) / BLOCK_SIZE);
		ByteArrayOutputStream sha1s = new ByteArrayOutputStream();
		for (int i = 0; i < blocks; i++) {
			MessageDigest sha1 = MessageDigest.getInstance("SHA-1");
			int from = i * BLOCK_SIZE;
			sha1.update(data, from, Math.min(BLOCK_SIZE, data.length - from));
			sha1s.write(sha1.digest());
		}
		ByteArrayOutputStream hash = new ByteArrayOutputStream();
		if (blocks == 1) {
			hash.write(0x16);
			hash.write(sha1s.toByteArray());
		} else {
			hash.write(0x96);
			hash.write(MessageDigest.getInstance("SHA-1").digest(sha1s.toByteArray()));
		}
		return base64(hash.toByteArray());
	}

	private static String sign(String secretKey, String data) throws Exception {
		Mac mac = Mac.getInstance("HmacSHA1");
		mac.init(new SecretKeySpec(secretKey.getBytes("UTF-8"), "HmacSHA1"));
		return base64(mac.doFinal(data.getBytes("UTF-8")));
	}

	private static String base64(byte[] data) {
		return Base64.getUrlEncoder().encodeToString(data);
	}
}
