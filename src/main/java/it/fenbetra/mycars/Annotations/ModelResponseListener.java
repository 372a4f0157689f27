package it.fenbetra.mycars.Annotations;

import com.android.volley.Response;

import it.fenbetra.mycars.Models.BaseModel;

import org.json.JSONException;
import org.json.JSONObject;

/**
 * Short-cut for handling REST responses that refer to a single model object.
 * @param <M> type of the model object, inheriting from @BaseModel
 */
public class ModelResponseListener<M extends BaseModel> implements Response.Listener<String> {
	private M model;

	public ModelResponseListener(M model) {
		this.model = model;
	}

	@Override
	public void onResponse(String response) {
		// With a null model the response is ignored and onCompleted is never called.
		if (model != null) {
			try {
				JSONObject obj = new JSONObject(response);
				model.parseJSON(obj);

				// Reached only if parsing succeeded; a JSONException is printed and skips
				// onCompleted without reaching any error listener.
				onCompleted();
			}
			catch (JSONException e) {
				e.printStackTrace();
			}
		}
	}

	protected void onCompleted() {

	}

	public M getModel() {
		return model;
	}
}
