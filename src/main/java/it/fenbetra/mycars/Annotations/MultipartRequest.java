package it.fenbetra.mycars.Annotations;

import com.android.volley.Response;
import com.android.volley.toolbox.StringRequest;

import java.util.HashMap;
import java.util.Iterator;
import java.util.Map;

import org.json.JSONException;
import org.json.JSONObject;

/**
 * String request whose body is a multi-part string built from a JSON object,
 * returned as bytes by {@link #getBody()}.
 * */
final class MultipartRequest extends StringRequest {
	private static final String MULTIPART_BOUNDARY = "7MA4YWxkTrZu0gW";

	private Map<String, String> headers;
	private JSONObject body;

	/**
	 * Constructs a multi-part request.
	 *
	 * @param method          the HTTP method to use
	 * @param url             URL to fetch the string at
	 * @param headers         headers
	 * @param body            body
	 * @param listener        Listener to receive the String response
	 * @param errorListener   Error listener, or null to ignore errors
	 */
	MultipartRequest(int method, String url, Map<String, String> headers, JSONObject body, Response.Listener<String> listener, Response.ErrorListener errorListener) {
		super(method, url, listener, errorListener);

		this.headers = headers;
		this.body = body;
	}

	/**
	 * Returns the request headers.
	 */
	@Override
	public final Map<String, String> getHeaders() {
		// Content-Type goes in first so a caller header with the same key overrides it through
		// putAll.
		Map<String, String> params = new HashMap<>();
		params.put("Content-Type", "multipart/form-data;boundary=" + MULTIPART_BOUNDARY);

		if (headers != null)
			params.putAll(headers);

		return params;
	}

	/**
	 * Returns the request body.
	 */
	@Override
	public final byte[] getBody() {
		// A null body sends no body; getBytes uses the platform default charset.
		if (body == null)
			return null;
		else
			return encodeMultipart(body).getBytes();
	}

	/**
	 * Builds a multipart string parsing the specified JSON object
	 * @param object the input JSON object
	 * @return the multipart string
	 * */
	private static String encodeMultipart(JSONObject object) {
		if (object == null)
			return "";

		StringBuilder builder = new StringBuilder();
		// Parts follow the JSONObject key order; an empty object yields only the closing
		// delimiter.
		for (Iterator<String> iter = object.keys() ; iter.hasNext() ; ) {
			String key = iter.next();
			try {
				// getString converts non-string values to their text form; a failing key is logged
				// and skipped while the others are still written.
				String value = object.getString(key);
				if (value != null) {
					// Each part looks like "--7MA4YWxkTrZu0gW\r\nContent-Disposition: form-data;
					// name=\"model\"\r\n\r\nvalue\r\n".
					builder
							.append("--").append(MULTIPART_BOUNDARY).append("\r\n")
							.append("Content-Disposition: form-data; name=\"").append(key).append("\"\r\n")
							.append("\r\n")
							.append(value).append("\r\n");
				}
			}
			catch (JSONException ex) {
				ex.printStackTrace();
			}
		}

		// The closing delimiter is the boundary with a trailing "--", marking the end of the body.
		builder.append("\r\n")
				.append("--").append(MULTIPART_BOUNDARY).append("--");

		return builder.toString();
	}
}
