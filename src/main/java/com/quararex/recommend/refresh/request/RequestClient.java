/*
 * Wraps HttpURLConnection for three kinds of request: get and post return a response body as a
 * string, and download streams a response into a file, optionally resuming through an HTTP Range
 * header. Callers set query or form parameters, headers, charset and listener first, then call one
 * request method. Each request method reports through a HashMap whose "errcode" is 1 on success or
 * an error code that describeError turns into text, with "content" or "path" carrying the payload.
 * openConnection applies the shared timeouts, proxy choice and headers for all three, and download
 * also drives a DownloadListener and checks cancel between chunks.
 */
package com.quararex.recommend.refresh.request;

import android.content.Context;
import android.net.ConnectivityManager;
import android.net.Proxy;
import android.os.SystemClock;
import android.util.Log;

import com.quararex.recommend.util.FileUtil;
import com.quararex.recommend.refresh.util.StreamUtil;
import com.quararex.recommend.util.StringUtil;
import com.quararex.recommend.model.phoneinfo.NetInfo;

import java.io.ByteArrayInputStream;
import java.io.DataOutputStream;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.lang.ref.WeakReference;
import java.net.HttpURLConnection;
import java.net.InetSocketAddress;
import java.net.MalformedURLException;
import java.net.URL;
import java.net.URLEncoder;
import java.util.HashMap;
import java.util.Iterator;
import java.util.Map;
import java.util.UUID;
import java.util.zip.GZIPInputStream;

public class RequestClient {

	/**
	 * result of the last download: 0 finished, 1 cancelled, 2 failed
	 */
	public int status = 0;

	/**
	 * Checked once per chunk in download's read loop; nothing in this class clears it, so after
	 * cancel() any later download on the same client ends with code 2 before reading data.
	 */
	protected volatile boolean cancelled = false;

	/**
	 * Held weakly; get skips its network check and post returns 204 once the Context is gone.
	 */
	protected WeakReference contextRef;

	protected DownloadListener listener = null;

	/**
	 * Shared by buildUrl (get, download) and post's body, so one set of params goes into whichever
	 * request is made next; HashMap iteration order decides the order of pairs.
	 */
	protected HashMap params = null;

	protected HashMap headers = null;

	protected String charset = "UTF-8";

	public RequestClient(Context context) {
		contextRef = new WeakReference(context);
	}

	public void setListener(DownloadListener listener) {
		this.listener = listener;
	}

	public void addParam(String key, String value) {
		if (params == null) {
			params = new HashMap();
		}
		params.put(key, value);
	}

	public void addHeader(String key, String value) {
		if (headers == null) {
			headers = new HashMap();
		}
		headers.put(key, value);
	}

	/**
	 * Values that StringUtil.isEmpty rejects keep the previous charset; the charset only decodes
	 * response bodies in get and post.
	 */
	public void setCharset(String s) {
		if (StringUtil.isEmpty(s)) {
			return;
		} else {
			charset = s;
			return;
		}
	}

	public void cancel() {
		cancelled = true;
	}

	/**
	 * Returns url unchanged when encodeParams gives only blanks; otherwise "/list" with {page:"2"}
	 * becomes "/list?page=2", and a url that already holds a query gets a second "?".
	 */
	public String buildUrl(String url) {

		String params = encodeParams();
		if (params == null || params.trim().equalsIgnoreCase("")) {
			return url;
		}
		return url + "?" + params;

	}

	/**
	 * Joins URL-encoded key=value pairs with "&". The separator is added before the null check, so
	 * {a:"1", b:null} gives "a=1&" or "&a=1" depending on which key the HashMap yields first.
	 */
	public String encodeParams() {
		String s = "";
		if (params == null) {
			return s;
		}
		Iterator iterator = params.keySet().iterator();
		boolean first = true;
		while (iterator.hasNext()) {
			String key = (String) iterator.next();
			String value = (String) params.get(key);
			if (first) {
				first = false;
			} else {
				s = (new StringBuilder(s)).append("&").toString();
			}
			if (value == null) {
				continue;
			}
			s = (new StringBuilder(s)).append(URLEncoder.encode(key))
					.append("=").append(URLEncoder.encode(value)).toString();
		}
		return s;
	}

	/**
	 * Same joining as encodeParams but without URL encoding; post writes this as the form-encoded
	 * body, so values containing "&" or "=" are sent as they are.
	 */
	public String buildRawParams() {
		String s = "";
		if (params == null) {
			return s;
		}
		Iterator iterator = params.keySet().iterator();
		boolean first = true;
		while (iterator.hasNext()) {
			String key = (String) iterator.next();
			String value = (String) params.get(key);
			if (first) {
				first = false;
			} else {
				s = (new StringBuilder(s)).append("&").toString();
			}
			if (value == null) {
				continue;
			}
			s = (new StringBuilder(s)).append(key).append("=").append(value)
					.toString();
		}
		return s;
	}

	/**
	 * Runs last in openConnection, so a header set here replaces the User-Agent or Connection
	 * default; entries whose key or value StringUtil.isEmpty rejects are skipped.
	 */
	private void applyHeaders(HttpURLConnection c) {
		if (c == null || this.headers == null) {
			return;
		}
		Iterator iterator = headers.keySet().iterator();
		do {
			if (!iterator.hasNext()) {
				break;
			}
			String key = (String) iterator.next();
			String value = (String) headers.get(key);
			if (StringUtil.isEmpty(key) || StringUtil.isEmpty(value)) {
				continue;
			}
			c.setRequestProperty(key, value);
		} while (true);
	}

	/**
	 * Throws IOException when the URL is malformed or opening fails. The system default HTTP proxy
	 * is used only when the connection is not direct and a proxy host is set.
	 */
	private HttpURLConnection openConnection(String s) throws IOException {
		HttpURLConnection c = null;

		// Both exceptions are swallowed here so that each failure reaches the single throw below,
		// with the URL in its message.
		try {
			URL url = new URL(s);
			if (NetInfo.isDirectConnection()) {
				c = (HttpURLConnection) url.openConnection();
			} else if (Proxy.getDefaultHost() != null) {
				c = (HttpURLConnection) url
						.openConnection(new java.net.Proxy(
								java.net.Proxy.Type.HTTP, new InetSocketAddress(
										Proxy.getDefaultHost(), Proxy
												.getDefaultPort())));
			} else {
				c = (HttpURLConnection) url.openConnection();
			}
			if (c != null) {
				// Six-second connect and read timeouts apply to every request; doOutput starts
				// true for post, and get and download turn it off again before connecting.
				c.setConnectTimeout(6000);
				c.setReadTimeout(6000);
				c.setRequestProperty("User-Agent", "samplelib");
				c.setRequestProperty("Connection", "Keep-Alive");
				c.setInstanceFollowRedirects(true);
				c.setDoOutput(true);
				c.setDoInput(true);
				applyHeaders(c);
			}
		} catch (MalformedURLException e) {
		} catch (IOException e) {
		}
		if (c == null) {
			throw new IOException("cannot open " + s);
		}
		return c;
	}

	/**
	 * Sends a GET to buildUrl(url) and reads the whole body, gunzipping it when Content-Encoding
	 * is gzip. Results: errcode 1 with "content"; 204 when a live Context reports no available
	 * network, with the listener notified; 105 on any IOException, including an HTTP error status,
	 * which makes getInputStream throw.
	 */
	public Map get(String url) {
		String requestUrl = buildUrl(url);
		Log.d("TYLib", (new StringBuilder("request url:")).append(requestUrl)
				.toString());
		HashMap map = new HashMap();
		// With no Context left, the network check is skipped and the request is tried anyway.
		if (contextRef != null && contextRef.get() != null) {
			map.put("existreason", 2);
			ConnectivityManager connectivity = (ConnectivityManager) ((Context) contextRef
					.get()).getSystemService("connectivity");

			android.net.NetworkInfo activeNetwork = connectivity
					.getActiveNetworkInfo();
			if (activeNetwork == null || !activeNetwork.isAvailable()) {
				setError(map, 204);
				return map;
			}
		}
		try {
			InputStream input = null;

			String responseType = null;
			HttpURLConnection conn = openConnection(requestUrl);
			conn.setDoOutput(false);
			conn.setRequestMethod("GET");
			input = conn.getInputStream();
			responseType = conn.getHeaderField("Content-Encoding");

			String str = "";
			if (responseType != null
					&& responseType.equalsIgnoreCase("gzip")) {
				GZIPInputStream zip = new GZIPInputStream(input);
				str = StreamUtil.readString(zip, charset);
				zip.close();
			} else {
				str = StreamUtil.readString(input, charset);
			}
			input.close();
			map.put("errcode", 1);
			map.put("content", str);
		} catch (IOException e) {
			map.put("errcode", 105);
			map.put("existreason", 2);
		}
		return map;

	}

	/**
	 * Each error path of download, and get's no-network path, goes through here, so the listener
	 * hears onError for those; get's IOException and all of post's failures set errcode directly
	 * and skip the listener.
	 */
	private void setError(HashMap map, int code) {
		map.put("existreason", 2);
		map.put("errcode", Integer.valueOf(code));
		if (listener != null) {
			listener.onError(code);
		}
	}

	/**
	 * Saves the response for url into the file FileUtil.openOutputStream opens for directory and
	 * filename; with resume, the request asks for the bytes after the current file size. Returns
	 * errcode 1 plus "path" on success or one of the codes set below, and "existreason" is 2 in
	 * every result. The listener sees onUrl, onLength, onResume, onProgress per chunk, then
	 * onComplete or onError.
	 */
	public Map download(Context context, String url, String directory,
			String filename, boolean resume) {
		HashMap map = new HashMap();
		map.put("existreason", 2);

		// Checks the Context passed in, not the weakly held one.
		android.net.NetworkInfo activeNetwork = ((ConnectivityManager) context
				.getSystemService("connectivity")).getActiveNetworkInfo();
		if (activeNetwork == null || !activeNetwork.isAvailable()) {
			setError(map, 204);
			return map;
		} else {
			String requestUrl = buildUrl(url);
			Log.d("SNLib", (new StringBuilder("request url:")).append(requestUrl)
					.toString());
			StringBuffer pathBuffer = new StringBuffer();

			//open file for write
			FileOutputStream output = FileUtil.openOutputStream(
					context, directory, filename, resume, pathBuffer);
			// No file could be opened, so 109 is returned before anything connects.
			if (output == null) {
				setError(map, 109);
				return map;
			}
			String path = pathBuffer.toString();
			if (listener != null) {
				listener.onUrl(requestUrl);
			}

			//connect url
			HttpURLConnection connection = null;
			InputStream input = null;
			long start = 0L;
			long total = 0L;
			// content length, counted down to the bytes still expected
			long contentLength = 0L;
			long downloaded = 0L;
			try {
				// The Range header below is sent even when start is 0, asking for the whole file
				// from its first byte.
				if (resume) {
					start = FileUtil.getFileSize(path);
				}
				connection = openConnection(requestUrl);
				connection.setDoOutput(false);
				// Range must be set before getContentLength, which makes the connection;
				// HttpURLConnection refuses request properties once connected.
				connection.setRequestProperty("Range", "bytes=" + start
						+ "-");
				// An int length widened to long; -1 means the server gave none, which is rejected
				// below once the status is known.
				contentLength = connection.getContentLength();
				int responseCode = connection.getResponseCode();
				Log.d("SNLib",
						(new StringBuilder("Response Code:")).append(responseCode)
								.toString());

				// -1 means no valid HTTP status line came back.
				if (responseCode == -1) {
					setError(map, 103);
					return map;
				}
				// 416 means the requested range starts at or past the end of the server's file, as
				// when a resumed file is already whole; the result carries code 110 with the path,
				// and onRangeStart gets the offset.
				if (responseCode == 416) {
					if (listener != null) {
						listener.onRangeStart(start, path);
					}
					setError(map, 110);
					map.put("path", path);
					return map;
				}
				// 500 falls into this first range and gives 107; 501 to 600 give 202.
				if (responseCode >= 400 && responseCode <= 500) {
					setError(map, 107);
					return map;
				}
				if (responseCode >= 500 && responseCode <= 600) {
					setError(map, 202);
					return map;
				}

				//connect success get response
				if (responseCode == 206)
					total = contentLength + start;
				else if (responseCode == 200) {
					// The whole file is sent: anything already on disk is dropped.
					total = contentLength;
					// Resetting start makes downloaded count from zero, matching the truncated
					// file; a 206 keeps the resumed offset, e.g. 1000 bytes on disk and a 206 with
					// Content-Length 4000 give total 5000.
					start = 0L;
					output.getChannel().truncate(0L);
				} else {
					setError(map, 202);
					return map;
				}
				// Any status other than 200 or 206 has already returned 202 above.
				if (contentLength == -1L) {
					setError(map, 103);
					return map;
				}

				if (listener != null) {
					listener.onLength(total);
				}

				input = connection.getInputStream();
				if (input == null) {
					setError(map, 105);
					return map;
				}
				// downloaded counts from the resume offset so it can be compared with total at the
				// end.
				downloaded = start;
				if (listener != null) {
					listener.onResume(requestUrl, downloaded);
				}
			} catch (IOException e) {
				setError(map, 105);
				return map;
			} finally {
				// A request that ended above leaves no file open.
				if (map.containsKey("errcode")) {
					// Only the early returns set errcode; on the normal path output stays open for
					// the read loop.
					try {
						output.close();
					} catch (IOException e) {
					}
				}
			}

			int errorCode = 0;
			byte buffer[] = new byte[1024];

			// Copies the body in 1024-byte chunks; every way out of this loop sets status: 1 on
			// cancel, 0 at the normal end, 2 on a read or write failure.
			readLoop: while (true) {
				//cancel control
				if (cancelled) {
					status = 1;
					break;
				}

				int count = 0;
				// Up to five attempts per chunk: an empty read while contentLength says bytes
				// remain sleeps 200 ms and tries again, and an IOException also uses an attempt.
				// E.g. five empty reads with 300 bytes still expected stop after about one second
				// with 105.
				int retries = 0;
				while (true) {
					if (retries < 5) {
						try {
							count = input.read(buffer);
							if (count <= 0) {
								// more data is expected: wait and read again
								if (contentLength > 0L) {
									retries++;
									SystemClock.sleep(200L);
									continue;
								}
								// Nothing more expected and nothing read: the body is finished,
								// and a count of -1 at end of stream breaks out below.
								status = 0;
								errorCode = 1;
							} else {
								contentLength -= count;
							}
						} catch (IOException e) {
							status = 2;
							errorCode = 105;
							retries++;
							continue;
						}
					}
					if (retries == 5) {
						status = 2;
						errorCode = 105;
						break;
					}
					if (count < 0) {
						break;
					}
					try {
						// A failed write ends the loop with 203.
						output.write(buffer, 0, count);
						downloaded += count;
						if (listener != null) {
							listener.onProgress(downloaded);
						}
						continue readLoop;
					} catch (IOException e) {
						status = 2;
						errorCode = 203;
						break;
					}
				}
				break;
			}

			//close the response stream and the file
			try {
				// Both streams are closed before the result is chosen; the partial file is not
				// deleted here.
				if (input != null) {
					input.close();
				}
			} catch (IOException e) {
			}
			try {
				output.close();
			} catch (IOException e) {
			}
			// Cancel is reported as code 2.
			if (status == 1) {
				setError(map, 2);
				return map;
			}
			if (status != 0) {
				setError(map, errorCode);
				return map;
			}
			if (status == 0) {
				// Success only when the byte count matches total; e.g. a 206 with total 5000 that
				// stops at 4800 gives 105.
				if (downloaded == total || total == -1L) {
					if (listener != null) {
						listener.onComplete(path);
					}
				} else {
					setError(map, 105);
					return map;
				}
			}
			map.put("errcode", Integer.valueOf(1));
			map.put("path", path);
			return map;
		}
	}

	/**
	 * Posts to url exactly as given, since params never go into the query, and returns the body as
	 * "content" with errcode 1 on status 200. With formEncoded the body is buildRawParams and
	 * input is ignored; otherwise a multipart body carries each param as a field and input, when
	 * not null, as one file part.
	 */
	public Map post(String url, String encoding, boolean formEncoded, InputStream input) {
		HashMap result = new HashMap();
		Context context = (Context) contextRef.get();
		ConnectivityManager connectivity = context == null ? null
				: (ConnectivityManager) context.getSystemService("connectivity");
		// Only checks that a Context and its ConnectivityManager exist, not that a network is up;
		// the result is 204 without calling the listener.
		if (connectivity == null) {
			result.put("errcode", Integer.valueOf(204));
			result.put("existreason", Integer.valueOf(2));
			return result;
		}

		try {
			HttpURLConnection connection = openConnection(url);
			connection.setRequestMethod("POST");
			OutputStream outputstream;
			String rnString = "\r\n";
			String headString = "--";
			// The boundary already begins with "--", so each delimiter line written as "--" +
			// BOUNDARY starts with four dashes, and the closing one ends with an extra "--".
			String BOUNDARY = (new StringBuilder("--BOUNDARY_")).append(
					UUID.randomUUID().toString()).toString();

			if (formEncoded) {
				outputstream = connection.getOutputStream();
				String rawParams = buildRawParams();
				if (!StringUtil.isEmpty(rawParams)) {
					// The encoding argument is applied only here.
					byte data[] = rawParams.getBytes(encoding);
					outputstream.write(data, 0, data.length);
				}
				outputstream.flush();
				outputstream.close();
			} else {
				StringBuilder sb = new StringBuilder();
				// 第一行
				connection.setRequestProperty("Content-Type",
						(new StringBuilder("multipart/form-data;boundary="))
								.append(BOUNDARY).toString());
				DataOutputStream dataoutputstream = new DataOutputStream(
						connection.getOutputStream());
				// Each field below opens with its own delimiter.
				if (params == null)
				dataoutputstream
						.writeBytes((new StringBuilder("--"))
								.append(BOUNDARY).append(rnString).toString());

				// form fields
				if (params != null) {
					// Each field is a delimiter, a Content-Disposition line naming the key, a
					// blank line, then the value and CRLF.
					for (Object item : params.entrySet()) {
						Map.Entry entry = (Map.Entry) item;
						sb.append(headString)
								.append(BOUNDARY)
								.append(rnString)
								.append("Content-Disposition: form-data; name=\"")
								.append(entry.getKey()).append("\"")
								.append(rnString).append(rnString)
								.append(entry.getValue()).append(rnString);
					}
					// Field text is encoded with the platform default charset, not the encoding
					// argument.
					dataoutputstream.write(sb.toString().getBytes());
					// Opens the file part, or closes the body when there is none.
					dataoutputstream
							.writeBytes((new StringBuilder("--"))
									.append(BOUNDARY).append(input == null ? headString : "").append(rnString).toString());
				}

				// The stream is copied in 2048-byte chunks under a fixed field and file name with
				// no Content-Type line, closed here, and followed by the closing delimiter.
				if (input != null) {
					dataoutputstream
							.writeBytes("Content-Disposition:form-data;name=\"name\";filename=\"name\"\r\n");
					dataoutputstream.writeBytes(rnString);
					byte buffer[] = new byte[2048];
					int count = 0;
					do {
						count = input.read(buffer);
						if (count == -1) {
							break;
						}
						dataoutputstream.write(buffer, 0, count);
					} while (true);
					input.close();
					dataoutputstream.writeBytes(rnString);
					dataoutputstream
							.writeBytes((new StringBuilder("--"))
									.append(BOUNDARY).append(headString).append(rnString).toString());
				}

				dataoutputstream.flush();
				dataoutputstream.close();
			}

			// getResponseCode sends the request; only a 200 opens the response stream.
			int responseCode = connection.getResponseCode();
			InputStream responseStream = responseCode == 200 ? connection.getInputStream() : null;

			//any response other than 200 is reported as an error
			if (responseCode != 200) {
				int errcode;
				// The listed 3xx, 4xx and 5xx statuses give 101; any other non-200, such as 302 or
				// 504, gives 100.
				switch (responseCode) {
				default:
					errcode = 100;
					break;

				case 300:
				case 301:
				case 400:
				case 401:
				case 402:
				case 403:
				case 404:
				case 405:
				case 406:
				case 407:
				case 408:
				case 409:
				case 410:
				case 500:
				case 501:
				case 502:
				case 503:
					errcode = 101;
					break;
				}
				// "content" then holds a fixed message with the status number appended.
				result.put("errcode", Integer.valueOf(errcode));
				result.put("content", (new StringBuilder(
						"\u670D\u52A1\u5668\u8FD4\u56DE\u5931\u8D25\uFF0C\u9519\u8BEF\u7801\u4E3A:"))
						.append(responseCode).toString());
			} else {
				String responseType = connection
						.getHeaderField("Content-Encoding");
				String str = "";
				if (responseType != null && responseType.equalsIgnoreCase("gzip")) {
					GZIPInputStream zip = new GZIPInputStream(responseStream);
					str = StreamUtil.readString(zip, charset);
					zip.close();
				} else {
					str = StreamUtil.readString(responseStream, charset);
				}
				responseStream.close();
				result.put("errcode", Integer.valueOf(1));
				result.put("content", str);
			}
		} catch (IOException e) {
			// Any I/O failure, including writing the body, gives 105.
			result.put("errcode", Integer.valueOf(105));
			result.put("existreason", Integer.valueOf(2));
		}
		return result;
	}

	/**
	 * Multipart with data as the file part, so the encoding has no effect; params, if set, go in
	 * as fields before it.
	 */
	public Map post(String url, byte data[]) {
		return post(url, "UTF-8", false, new ByteArrayInputStream(data));
	}

	/**
	 * Maps a result code to a fixed message; 1 gives "success", and codes with no case here, such
	 * as 100, 109 and 110 that this class also returns, get the default message.
	 */
	public static String describeError(int code) {
		String s = "";
		switch (code) {
		case 1:
			s = "success";
			break;

		case 2:
			s = "手工取消";
			break;

		case 101:
			s = "请求的URL无效";
			break;

		case 102:
			s = "输入参数无效";
			break;

		case 103:
			s = "无法连接网络";
			break;

		case 104:
			s = "文件写入失败，您的SD卡可能无法使用";
			break;

		case 105:
			s = "网络读写失败";
			break;

		case 106:
			s = "服务器返回报文错误";
			break;

		case 107:
			s = "请求的文件不存在";
			break;

		case 108:
			s = "图片打开失败，可能图片路径不存在或者格式错误";
			break;

		case 200:
			s = "系统内部错误";
			break;

		case 202:
			s = "服务器返回错误";
			break;

		case 203:
			s = "SD卡可能没有足够的空间";
			break;

		case 204:
			s = "没有可用的网络";
			break;

		default:
			s = "未知的异常错误";
			break;
		}
		return s;
	}
}
