package pt.aldalor.thesam.services.listeners;

import org.json.JSONObject;

/******************************************************************************
 ** Listener to get errors and the response object in a JsonObject format
 ******************************************************************************/
public interface JsonObjectResponseListener extends ErrorListener {

    /**
     * Get response
     *
     * @param response Response object
     */
    void JsonObjectResponseListener(JSONObject response);
}
