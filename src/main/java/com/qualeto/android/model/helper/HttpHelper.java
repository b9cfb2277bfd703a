/*
 * Sends GET and POST requests to the server's mobile endpoint and turns the replies into text or
 * Jackson trees. Each request runs the same way: a path is resolved to a cached URL,
 * createConnection checks connectivity and adds the shared headers and cookie, the body (if any)
 * is written, and getResponseAsString reads and decompresses the reply. getResponse then adds the
 * status code, Set-Cookie and Location values to the parsed tree, so callers read them like
 * ordinary fields. The cookie, extra headers and URL cache are instance state that every request
 * shares.
 */
package com.qualeto.android.model.helper;

import com.qualeto.model.service.JacksonMapper;
import com.qualeto.model.service.JacksonMapper.JacksonException;

import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.io.UnsupportedEncodingException;
import java.net.HttpURLConnection;
import java.net.MalformedURLException;
import java.net.SocketException;
import java.net.SocketTimeoutException;
import java.net.URL;
import java.net.URLEncoder;
import java.util.Collection;
import java.util.HashMap;
import java.util.Map;
import java.util.Map.Entry;
import java.util.zip.GZIPInputStream;
import java.util.zip.Inflater;
import java.util.zip.InflaterInputStream;

import org.apache.commons.io.IOUtils;
import org.apache.http.client.utils.URLEncodedUtils;
import org.apache.http.protocol.HTTP;
import org.codehaus.jackson.JsonNode;
import org.codehaus.jackson.node.ObjectNode;
import org.codehaus.jackson.type.TypeReference;

public class HttpHelper {
	public static final String LOCATION_NAME = "location";
	public static final String RESPONSE_CODE_NAME = "responseCode";
	public static final String COOKIE_NAME = "cookie";
	private static final String CRLF = "\r\n";
	private static final String COOKIE_FIELD_NAME = "Set-Cookie";
	private static final String SERVER_URL = "http://www.app.example/";

	protected NetworkHelper networkHelper;
	private JacksonMapper jacksonMapper;
	private Map<String, URL> urlsCache;

	private Map<String, String> extraHeaders;

	private String cookie;

	private boolean noCookie;

	public HttpHelper(JacksonMapper jacksonMapper, NetworkHelper networkHelper) {
		this.jacksonMapper = jacksonMapper;
		this.networkHelper = networkHelper;
		urlsCache = new HashMap<String, URL>();
	}

	/**
	 * The "qualeto.server.url" system property, when set, replaces the built-in base URL, so tests
	 * can aim requests at another host.
	 */
	public static String serverUrl() {
		return System.getProperty("qualeto.server.url", SERVER_URL);
	}
	
	/**
	 * The cache key is the whole relative path; for GET it includes the encoded query string, so
	 * each distinct query gets its own entry.
	 */
	private URL getUrl(String path) throws MalformedURLException {
		URL url = urlsCache.get(path);
		if (url == null) {
			StringBuilder buffer = new StringBuilder(170);
			buffer.append(serverUrl());
			buffer.append("app/mobile/");
			buffer.append(path);
			
			url = new URL(buffer.toString());
			urlsCache.put(path, url);
		}
		
		return url;
	}

	public void setNoCookie(boolean noCookie) {
		this.noCookie = noCookie;
	}
	
	public void setCookie(String cookie) {
		this.cookie = cookie;
	}

	public void setExtraHeaders(Map<String, String> headers) {
		extraHeaders = headers;
	}

	public Map<String, String> getExtraHeaders() {
		return extraHeaders;
	}

	/**
	 * setExtraHeaders must be called before the first request, because every connection loops over
	 * that map.
	 */
	private HttpURLConnection createConnection(URL url) throws IOException {
		if (!networkHelper.isConnected()) {
			throw NetworkErrorException.INSTANCE;
		}

		HttpURLConnection conn = (HttpURLConnection) url.openConnection();
		// The connect timeout is 2*10*1000 = 20000 ms (20 s) and the read timeout is 20*10*1000 =
		// 200000 ms (200 s).
		conn.setConnectTimeout(2 * 10 * 1000);
		conn.setReadTimeout(20 * 10 * 1000);
		conn.setRequestProperty("Accept-Encoding", "gzip,deflate");
		for (Entry<String, String> e : extraHeaders.entrySet()) {
			conn.setRequestProperty(e.getKey(), e.getValue().toString());
		}
		// With noCookie set, the stored cookie is left out but kept, so clearing the flag sends it
		// again.
		if (cookie != null && !noCookie) {
			conn.setRequestProperty("Cookie", cookie);
		}
		return conn;
	}

	private HttpURLConnection createGetConnection(String path,
			Map<String, Object> httpParams) throws IOException {
		StringBuilder buffer = new StringBuilder(130);
		buffer.append(path);
		HttpURLConnection conn = createConnection(getUrl(appendParamSeq(buffer,
				httpParams)));
		conn.setRequestMethod("GET");
		return conn;
	}

	/**
	 * Unlike the overload below, this one does not check the response for required fields.
	 */
	@Deprecated
	public JsonNode get(String path, Map<String, Object> httpParams)
			throws IOException, JacksonException {
		return getResponse(createGetConnection(path, httpParams));
	}

	public JsonNode get(String path, Map<String, Object> httpParams,
			Collection<String> validateFields) throws IOException,
			JacksonException {
		JsonNode rootNode = getResponse(createGetConnection(path, httpParams));

		// Every field listed must be a top-level key of the reply, or a JacksonException is
		// thrown; responseCode, cookie and location always pass because getResponse adds them.
		for (String field : validateFields) {
			if (!rootNode.has(field)) {
				throw new JacksonException(
						"Missing necessary field in the response : " + field);
			}
		}
		return rootNode;
	}

	public String getAsString(String path, Map<String, Object> httpParams)
			throws IOException {
		return getResponseAsString(createGetConnection(path, httpParams));
	}
	
	public <V> V get(String path, Map<String, Object> httpParams,
			TypeReference<V> valueTypeRef, String fieldName)
			throws JacksonException, IOException {
		JsonNode json = get(path, httpParams);
		return jacksonMapper.fromJson(json, valueTypeRef, fieldName);
	}

	public <V> V get(String path, Map<String, Object> httpParams,
			Class<V> valueClass, String fieldName) throws JacksonException,
			IOException {
		return jacksonMapper.fromJson(get(path, httpParams), valueClass,
				fieldName);
	}

	private HttpURLConnection createPostConnection(String path)
			throws IOException {
		HttpURLConnection conn = createConnection(getUrl(path));
		conn.setRequestMethod("POST");
		conn.setDoOutput(true);
		// Redirects are not followed, so a redirecting POST reaches the caller as its own status
		// code with the target in the "location" field.
		conn.setInstanceFollowRedirects(false);
		return conn;
	}

	public <V> V multipartPost(String path, byte[] data, String fileName,
			String contentType, Class<V> valueClass, String fieldName)
			throws IOException {
		HttpURLConnection conn = createPostConnection(path);

		// The boundary is "----" plus the current time in hex, e.g. 1700000000000 ms gives
		// "----18bcfe56800".
		String boundary = "----" + Long.toHexString(System.currentTimeMillis());
		conn.setRequestProperty(HTTP.CONTENT_TYPE, "multipart/form-data; boundary="
				+ boundary);

		String boundaryBeginLine = "--" + boundary + CRLF;
		String fileHead = "Content-Disposition: form-data; name=\"file\"; filename=\""
				+ fileName + "\"" + CRLF;
		String type = "Content-Type: " + contentType + CRLF + CRLF;

		byte[] head = (boundaryBeginLine + fileHead + type).getBytes();
		byte[] end = (CRLF + "--" + boundary + "--" + CRLF).getBytes();
		// The length is the byte count of the head, file data and closing boundary together; head
		// and end use the platform default charset, so these bytes match what is written.
		conn.setRequestProperty(HTTP.CONTENT_LEN,
				String.valueOf(head.length + data.length + end.length));

		OutputStream outputStream = null;
		try {
			outputStream = conn.getOutputStream();
			outputStream.write(head);
			outputStream.write(data);
			outputStream.write(end);
			outputStream.flush();
		} finally {
			IOUtils.closeQuietly(outputStream);
		}
		return jacksonMapper.fromJson(getResponse(conn), valueClass, fieldName);
	}

	private HttpURLConnection doPost(String path, Map<String, Object> httpParams)
			throws IOException {
		HttpURLConnection conn = createPostConnection(path);
		// An empty map sends a POST with no body and no Content-Type.
		if (!httpParams.isEmpty()) {
			conn.setRequestProperty(HTTP.CONTENT_TYPE,
					URLEncodedUtils.CONTENT_TYPE);
			OutputStream outputStream = null;
			try {
				outputStream = conn.getOutputStream();
				IOUtils.write(appendParamSeq(new StringBuilder(80), httpParams)
						.getBytes(HTTP.UTF_8), outputStream);
				outputStream.flush();
			} catch (IOException e) {
				conn.disconnect();
				if (e instanceof SocketException) {
					e = NetworkErrorException.INSTANCE;
				}
				throw e;
			} finally {
				IOUtils.closeQuietly(outputStream);
			}
		}

		return conn;
	}

	public JsonNode post(String path, Map<String, Object> httpParams)
			throws IOException, JacksonException {
		return getResponse(doPost(path, httpParams));
	}

	public String postAsString(String path, Map<String, Object> httpParams)
			throws IOException {
		return getResponseAsString(doPost(path, httpParams));
	}

	public void postNoResponse(String path, Map<String, Object> httpParams)
			throws IOException {
		HttpURLConnection conn = null;
		try {
			conn = doPost(path, httpParams);
			// Reading the status code makes the request actually go out and waits for the reply;
			// the body is never read.
			conn.getResponseCode();
		} finally {
			if (conn != null) {
				conn.disconnect();
			}
		}
	}

	private String getResponseAsString(HttpURLConnection conn)
			throws IOException {
		InputStream input = null;
		try {
			input = conn.getInputStream();
			String cookie = conn.getHeaderField(COOKIE_FIELD_NAME);
			// A Set-Cookie that sets uid to an empty quoted value means the session is gone, and
			// this is reported as AuthenticationException before the body is read.
			if (cookie != null && cookie.contains("uid=\"\"")) {
				throw AuthenticationException.INSTANCE;
			}
			if ("gzip".equalsIgnoreCase(conn
					.getContentEncoding())) {
				input = new GZIPInputStream(input);
			} else if ("deflate".equalsIgnoreCase(conn
					.getContentEncoding())) {
				// The true flag makes the Inflater expect raw deflate data with no zlib header.
				input = new InflaterInputStream(input, new Inflater(true));
			}
			return IOUtils.toString(input, HTTP.UTF_8);
		} catch (SocketTimeoutException e) {
			throw NetworkErrorException.INSTANCE;
		} catch (SocketException e) {
			throw NetworkErrorException.INSTANCE;
		} finally {
			// The stream is closed and the connection dropped on every path, so each connection
			// serves one request only.
			IOUtils.closeQuietly(input);
			conn.disconnect();
		}
	}

	public JsonNode getResponse(HttpURLConnection conn) throws IOException,
			JacksonException {
		String result = getResponseAsString(conn);

		// An empty body becomes an empty object, so the three extra fields can still be added to
		// it.
		if (result.length() == 0) {
			result = "{}";
		}

		JsonNode rootNode = jacksonMapper.createNode(result);
		((ObjectNode) rootNode).put(RESPONSE_CODE_NAME, conn.getResponseCode());
		((ObjectNode) rootNode).put(COOKIE_NAME, conn
				.getHeaderField(COOKIE_FIELD_NAME));
		((ObjectNode) rootNode).put(LOCATION_NAME, conn
				.getHeaderField(LOCATION_NAME));
		return rootNode;
	}

	/**
	 * Writes key=value& pairs after what is already in the builder, repeating the key for each
	 * element of a Collection and skipping null values. Example: builder "user/list" with a=1 and
	 * b=[x,y] becomes "user/lista=1&b=x&b=y&"; '?' is inserted at index 9 and the trailing '&' is
	 * removed, giving "user/list?a=1&b=x&b=y". When the builder starts empty, as for a POST body,
	 * no '?' is added.
	 */
	private String appendParamSeq(StringBuilder builder,
			Map<String, Object> httpParams) {
		int oLength = builder.length();

		for (Entry<String, Object> param : httpParams.entrySet()) {
			Object value = param.getValue();
			if (value != null) {
				if (value instanceof Collection<?>) {
					Collection<?> array = (Collection<?>) value;
					for (Object object : array) {
						appendParam(builder, param.getKey(), object);
					}
				} else {
					appendParam(builder, param.getKey(), param.getValue());
				}
			}
		}
		String result;
		if (builder.length() > oLength) {
			if (oLength > 0) {
				builder.insert(oLength, '?');
			}
			result = builder.substring(0, builder.length() - 1);
		} else {
			result = builder.toString();
		}
		return result;
	}

	private void appendParam(StringBuilder builder, String key, Object value) {
		try {
			builder.append(key
					+ "="
					+ URLEncoder.encode(value.toString(), HTTP.UTF_8) + "&");
		} catch (UnsupportedEncodingException e) {
			// UTF-8 is always supported, so this wraps a checked exception that should not occur.
			throw new RuntimeException(e);
		}
	}

	public String getCookie() {
		return cookie;
	}

	/**
	 * A single prebuilt instance is thrown for every network failure, so its stack trace shows
	 * where it was created, not where it was thrown.
	 */
	public static class NetworkErrorException extends IOException {
		private static final long serialVersionUID = 752159946023801924L;
		private static final NetworkErrorException INSTANCE = new NetworkErrorException();
	}

	/**
	 * Like NetworkErrorException, one shared instance is reused, and only this class can throw it.
	 */
	public static class AuthenticationException extends IOException {
		private static final long serialVersionUID = 5708198564878146725L;
		private static final AuthenticationException INSTANCE = new AuthenticationException();
	}
}
