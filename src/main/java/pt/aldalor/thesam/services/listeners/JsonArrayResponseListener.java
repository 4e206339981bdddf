package pt.aldalor.thesam.services.listeners;

import org.json.JSONArray;

/******************************************************************************
 ** Listener to get errors and the response object in a JsonArray format
 ******************************************************************************/
public interface JsonArrayResponseListener extends ErrorListener {

    /**
     * Get response
     *
     * @param response Response object
     */
    void JsonArrayResponseListener(JSONArray response);
}
