package pt.aldalor.thesam.services.listeners;

/******************************************************************************
 ** Listener to get errors and notify if response is ok
 ******************************************************************************/
public interface OnRequestResponseListener extends ErrorListener {

    /**
     * Notifies response is ok
     */
    void OnRequestResponseListener();
}
