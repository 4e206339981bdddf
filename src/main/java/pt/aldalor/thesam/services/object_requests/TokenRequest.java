package pt.aldalor.thesam.services.object_requests;

import com.android.volley.Response;

/**
 * Asks the back office's token service for a bearer token. The grant goes as a form body and the
 * raw JSON answer (with access_token) is handed to the listener as text.
 */
public class TokenRequest extends StringRequest {

    public TokenRequest(int method, String url, Response.Listener<String> listener, Response.ErrorListener errorListener) {
        super(method, url, listener, errorListener, null);
    }

    @Override
    public String getBodyContentType() {
        return "application/x-www-form-urlencoded; charset=UTF-8";
    }

    @Override
    public byte[] getBody() {
        return "grant_type=client_credentials".getBytes();
    }
}
