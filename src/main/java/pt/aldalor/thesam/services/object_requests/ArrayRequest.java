package pt.aldalor.thesam.services.object_requests;

import com.android.volley.AuthFailureError;
import com.android.volley.Response;
import com.android.volley.toolbox.JsonArrayRequest;

import org.json.JSONArray;

import java.util.Map;

/**
 * A GET whose answer is a JSON array, sent with the bearer token when it is not null.
 */
public class ArrayRequest extends JsonArrayRequest {

    private final String token;

    public ArrayRequest(String url, Response.Listener<JSONArray> listener, Response.ErrorListener errorListener, String token) {
        super(url, listener, errorListener);
        this.token = token;
    }

    @Override
    public Map<String, String> getHeaders() throws AuthFailureError {
        return ObjectRequest.bearer(super.getHeaders(), token);
    }
}
