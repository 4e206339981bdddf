package pt.aldalor.thesam.services.listeners;

/******************************************************************************
 ** Listener to get errors and the response in a String format
 ******************************************************************************/
public interface StringResponseListener extends ErrorListener {

    /**
     * Get response
     *
     * @param response Response string
     */
    void StringResponseListener(String response);
}
