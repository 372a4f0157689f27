package it.fenbetra.mycars.Annotations;

import android.content.Context;
import android.content.SharedPreferences;
import android.preference.PreferenceManager;

import com.android.volley.Request;
import com.android.volley.Response;
import com.google.android.gms.tasks.Task;
import com.google.firebase.remoteconfig.FirebaseRemoteConfig;
import com.google.firebase.remoteconfig.FirebaseRemoteConfigSettings;

import java.util.HashMap;
import java.util.Map;

import org.json.JSONObject;

/**
 * Simple REST client that sends GET and POST requests.
 * Authentication is obtained through the "api-key" header.
 * */
public final class RestClient {
	/**
	 * Success callback of a request: the response body.
	 */
	public interface RestResponseListener extends Response.Listener<String> {}

	/**
	 * Static default; the constructor overwrites it with the "rest_server" value, and request()
	 * reads it without calling getInstance, so this literal is used until an instance exists.
	 */
	private static String baseUrl = "https://server.example/rest";
	private static RestClient instance;
	private FirebaseRemoteConfig remoteConfig;

	private RestClient() {
		super();
		remoteConfig = FirebaseRemoteConfig.getInstance();

		// Developer mode off for Firebase Remote Config
		FirebaseRemoteConfigSettings configSettings = new FirebaseRemoteConfigSettings.Builder()
				.setDeveloperModeEnabled(false)
				.build();
		remoteConfig.setConfigSettings(configSettings);

		// The built-in baseUrl is registered under the same "rest_server" key that is read back
		// into baseUrl below.
		Map<String, Object> configDefaults = new HashMap<>(1);
		configDefaults.put("rest_server", baseUrl);
		remoteConfig.setDefaults(configDefaults);

		// 60*60 = 3600.
		long cacheExpiration = 60*60;
		if (remoteConfig.getInfo().getConfigSettings().isDeveloperModeEnabled())
			cacheExpiration = 0; // Cache expiration 0 when dev mode is enabled

		// baseUrl is read on the next line, not in onConfigFetched, so the fetch callback never
		// changes baseUrl itself.
		remoteConfig.fetch(cacheExpiration).addOnCompleteListener(this::onConfigFetched);
		baseUrl = remoteConfig.getString("rest_server");
	}

	private void onConfigFetched(Task<Void> task) {
		if (task.isSuccessful()) {
			remoteConfig.activateFetched();
		}
	}

	/**
	 * Synchronized so only one instance, and one configuration pass, is ever created.
	 */
	public static synchronized RestClient getInstance() {
		if (instance == null) {
			instance = new RestClient();
		}

		return instance;
	}



	/*
	 * Requests
	 * */
	/**
	 * Sends a GET (REST) request
	 *
	 * @param context the context to which the request is bound to
	 * @param url the URL of the REST service (excluding the server address)
	 * @param headers the additional request headers
	 * @param responseListener the success callback
	 * @param errorListener the failure callback
	 * */
	public static void get(Context context, String url, Map<String, String> headers,
						   Response.Listener<String> responseListener, RestErrorListener errorListener) {
		RestClient.request(context, url, Request.Method.GET, headers, null, responseListener, errorListener);
	}

	/**
	 * Sends a POST (REST) request
	 *
	 * @param context the context to which the request is bound to
	 * @param url the URL of the REST service (excluding the server address)
	 * @param headers the additional request headers
	 * @param body the request body
	 * @param responseListener the success callback
	 * @param errorListener the failure callback
	 * */
	public static void post(Context context, String url, Map<String, String> headers, JSONObject body,
							Response.Listener<String> responseListener, RestErrorListener errorListener) {
		RestClient.request(context, url, Request.Method.POST, headers, body, responseListener, errorListener);
	}

	/**
	 * Sends a REST request
	 *
	 * @param context the context to which the request is bound to
	 * @param url the URL of the REST service (excluding the server address)
	 * @param method the method of the request (GET, POST, etc.)
	 * @param headers the additional request headers
	 * @param body the request body
	 * @param responseListener the success callback
	 * @param errorListener the failure callback
	 * */
	public static void request(Context context, String url, int method, Map<String, String> headers, JSONObject body,
							   Response.Listener<String> responseListener, RestErrorListener errorListener) {
		// A null path is treated as empty, which with a base not ending in "/" yields baseUrl +
		// "/".
		if (url == null)
			url = "";
		boolean urlEndsWithSlash = baseUrl.endsWith("/");
		boolean relativeUrlStartsWithSlash = url.startsWith("/");
		if (urlEndsWithSlash && relativeUrlStartsWithSlash) {
			url = url.substring(1);
		}
		else if (!urlEndsWithSlash && !relativeUrlStartsWithSlash) {
			url = "/" + url;
		}

		MultipartRequest request = new MultipartRequest(method, baseUrl + url, headers, body, responseListener, errorListener);
		VolleySingleton volleySingleton = VolleySingleton.getInstance(context);
		volleySingleton.addToRequestQueue(request);
	}




	/* Headers */
	public static Map<String, String> getHeaders(Context context) {
		Map<String, String> headers = new HashMap<>(1);
		SharedPreferences prefs = PreferenceManager.getDefaultSharedPreferences(context);
		// getString returns the null default until setApiKey has stored a key, so the header value
		// can be null.
		headers.put("api-key", prefs.getString("api_key", null));

		return headers;
	}

	public static void setApiKey(Context context, String key) {
		SharedPreferences.Editor prefs = PreferenceManager.getDefaultSharedPreferences(context).edit();
		prefs.putString("api_key", key);
		// apply() persists asynchronously, but the new key is visible to the next getHeaders call
		// in this process.
		prefs.apply();
	}



	/* App mode */
	public static boolean isMockMode() {
		// Always false in this code.
		return false;
	}
}
