package it.fenbetra.mycars.Annotations;

import android.content.Context;
import android.widget.Toast;

import androidx.coordinatorlayout.widget.CoordinatorLayout;

import com.android.volley.NetworkResponse;
import com.android.volley.Response;
import com.android.volley.VolleyError;
import com.google.android.material.snackbar.Snackbar;

import it.fenbetra.mycars.R;
import it.fenbetra.mycars.Utils.Logger;

import java.lang.ref.WeakReference;

import javax.net.ssl.HttpsURLConnection;

/**
 * Provides a default implementation for handling responses with errors in REST services.
 * It shows an error message that depends on the status code.
 *
 * Error messages are shown through a Toast, or through a Snackbar if a CoordinatorLayout is specified.
 * */
public class RestErrorListener implements Response.ErrorListener {
	private static final String TAG = "REST error listener";

	/**
	 * Weak references keep a pending request from holding the context or layout alive; once they
	 * are cleared, messages are silently skipped.
	 */
	private WeakReference<Context> context;
	private WeakReference<CoordinatorLayout> coordinatorLayout;



	/*
	 * Constructors
	 * */
	/**
	 * Constructs an error listener for the specified context to which the error response is bound to
	 *
	 * @param context the error listener context
	 * */
	public RestErrorListener(Context context) {
		this(context, null);
	}

	/**
	 * Constructs an error listener for the specified context to which the error response is bound to
	 *
	 * @param context the error listener context
	 * @param coordinatorLayout the coordinator layout within which the Snackbar must appear
	 * */
	public RestErrorListener(Context context, CoordinatorLayout coordinatorLayout) {
		this.context = new WeakReference<>(context);
		this.coordinatorLayout = new WeakReference<>(coordinatorLayout);
	}




	/*
	 * Error callback
	 */
	@Override
	public void onErrorResponse(VolleyError volleyError) {
		// networkResponse is null when no HTTP response arrived, in which case only
		// commonErrorAction runs.
		NetworkResponse response = volleyError.networkResponse;

		if (response != null)
			Logger.logError(TAG, "Response status code: " + response.statusCode);

		// Runs for every error, before any status-specific handler.
		commonErrorAction();

		if (response != null) {
			// Status codes not listed here show no message.
			switch (response.statusCode) {
			case HttpsURLConnection.HTTP_BAD_REQUEST:
				badRequest();
				break;

			case HttpsURLConnection.HTTP_UNAUTHORIZED:
				unauthorized();
				break;

			case HttpsURLConnection.HTTP_FORBIDDEN:
				forbidden();
				break;

			case HttpsURLConnection.HTTP_NOT_FOUND:
				notFound();
				break;

			case HttpsURLConnection.HTTP_INTERNAL_ERROR:
				internalServerError();
				break;

			case HttpsURLConnection.HTTP_UNAVAILABLE:
				serviceUnavailable();
				break;
			}
		}
	}



	/*
	 * Getters (they manage the weak references)
	 * */
	private Context getContext() {
		return context.get();
	}

	private CoordinatorLayout getCoordinatorLayout() {
		return coordinatorLayout.get();
	}



	/*
	 * Actions
	 * */
	/**
	 * Shows a message to the user using the coordinator layout Snackbar if present, otherwise creates a Toast
	 * @param message custom string for message
	 */
	protected void showMessage(String message) {
		if (getContext() != null) {
			// A Snackbar is used only while the layout is still reachable; otherwise the message
			// falls back to a Toast.
			if (getCoordinatorLayout() == null) {
				Toast.makeText(getContext(), message, Toast.LENGTH_LONG).show();
			}
			else {
				Snackbar.make(getCoordinatorLayout(), message, Snackbar.LENGTH_LONG).show();
			}
		}
	}

	/**
	 * Call @showMessage with an error string from resources
	 * @param res resource int id
	 */
	protected void showMessage(int res) {
		// The resource lookup needs a live context, so nothing happens once it is gone.
		if (getContext() != null) {
			showMessage(getContext().getString(res));
		}
	}

	/**
	 * Called for any type of error.
	 * 
	 * Subclasses can override this method to implement custom actions
	 */
	protected void commonErrorAction() {}

	/**
	 * Shows an error message in reply to response status 400
	 */
	protected void badRequest() {
		showMessage(R.string.missingOrInvalidField);
	}

	/**
	 * Shows an error message in reply to response status 401
	 */
	protected void unauthorized() {
		showMessage(R.string.wrongCredentials);
	}

	/**
	 * Shows an error message in reply to response status 403
	 */
	protected void forbidden() {
		showMessage(R.string.accessForbidden);
	}

	/**
	 * Shows an error message in reply to response status 404
	 */
	protected void notFound() {
		showMessage(R.string.resourceNotFound);
	}

	/**
	 * Shows an error message in reply to response status 500
	 */
	protected void internalServerError() {
		// 500 and 503 deliberately share the same message.
		showMessage(R.string.serverUnavailable);
	}

	/**
	 * Shows an error message in reply to response status 503
	 */
	protected void serviceUnavailable() {
		showMessage(R.string.serverUnavailable);
	}
}
