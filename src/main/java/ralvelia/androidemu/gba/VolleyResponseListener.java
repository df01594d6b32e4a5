package ralvelia.androidemu.gba;

import com.android.volley.VolleyError;

import org.json.JSONObject;

/**
 * Callbacks of one Volley JSON request, as ADActivity.getADByVolley reports them.
 */
public interface VolleyResponseListener
{
	void requestStarted();

	void requestCompleted(JSONObject response);

	void requestEndedWithError(VolleyError error);
}
