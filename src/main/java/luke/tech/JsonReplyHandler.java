package luke.tech;

import com.loopj.android.http.JsonHttpResponseHandler;

import cz.msebera.android.httpclient.Header;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

/**
 * The screens' reply handler. Each screen overrides onSuccess for the JSON it expects; the other
 * JSON shape and a body that is no JSON go to its JSONArray or JSONObject onFailure, so every
 * reply ends the screen's wait.
 */
class JsonReplyHandler extends JsonHttpResponseHandler {
    @Override
    public void onSuccess(int statusCode, Header[] headers, JSONObject response) {
        onFailure(statusCode, headers, new JSONException("Unexpected reply"), response);
    }

    @Override
    public void onSuccess(int statusCode, Header[] headers, JSONArray response) {
        onFailure(statusCode, headers, new JSONException("Unexpected reply"), response);
    }

    @Override
    public void onFailure(int statusCode, Header[] headers, String responseString, Throwable throwable) {
        onFailure(statusCode, headers, throwable, (JSONObject) null);
    }
}
