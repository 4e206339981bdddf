package pt.aldalor.thesam.services.listeners;

/******************************************************************************
 ** Listener to notify if a response token is ok and to get errors
 ******************************************************************************/
public interface OnTokenResponseListener {

    /**
     * Notify response is ok
     */
    void onTokenResponse();

    /**
     * Get errors
     */
    void getError();
}
