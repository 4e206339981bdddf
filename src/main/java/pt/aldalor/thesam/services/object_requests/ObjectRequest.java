package pt.aldalor.thesam.services.object_requests;

import com.android.volley.AuthFailureError;
import com.android.volley.NetworkResponse;
import com.android.volley.Response;
import com.android.volley.toolbox.HttpHeaderParser;
import com.android.volley.toolbox.JsonObjectRequest;

import org.json.JSONObject;

import java.util.HashMap;
import java.util.Map;

/**
 * Sends a JSON body (or none when it is null) with the bearer token when it is not null, and reads
 * a JSON object answer. With emptyAnswer set, an answer that holds no JSON object (an empty body,
 * as writes may give) counts as success and the listener gets null.
 */
public class ObjectRequest extends JsonObjectRequest {

    private final String token;
    private final boolean emptyAnswer;

    public ObjectRequest(int method, String url, JSONObject body, Response.Listener<JSONObject> listener, Response.ErrorListener errorListener, String token) {
        this(method, url, body, listener, errorListener, token, false);
    }

    public ObjectRequest(int method, String url, JSONObject body, Response.Listener<JSONObject> listener, Response.ErrorListener errorListener, String token, boolean emptyAnswer) {
        super(method, url, body, listener, errorListener);
        this.token = token;
        this.emptyAnswer = emptyAnswer;
    }

    @Override
    public Map<String, String> getHeaders() throws AuthFailureError {
        return bearer(super.getHeaders(), token);
    }

    @Override
    protected Response<JSONObject> parseNetworkResponse(NetworkResponse response) {
        Response<JSONObject> parsed = super.parseNetworkResponse(response);
        if (!parsed.isSuccess() && emptyAnswer) {
            return Response.success(null, HttpHeaderParser.parseCacheHeaders(response));
        }
        return parsed;
    }

    static Map<String, String> bearer(Map<String, String> headers, String token) {
        if (token == null) {
            return headers;
        }
        Map<String, String> withToken = new HashMap<>(headers);
        withToken.put("Authorization", "Bearer " + token);
        return withToken;
    }
}
