/*
 * Callbacks BackOffice uses to return JSON results. Extending Volley's Response.Listener also
 * requires onResponse(Object).
 */
package pt.aldalor.thesam.socialNetworks.facebook;

import com.android.volley.Response;

import org.json.JSONObject;

public interface IFacebook extends Response.Listener<Object>
{
	void getFacebookProfilePicture(JSONObject response);
	void getFacebookFeed(boolean isUpdate, JSONObject response);
	void saveFacebookPostsPictures(int position, JSONObject response);
}
