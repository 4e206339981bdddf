package pt.aldalor.thesam.services.listeners;

/******************************************************************************
 ** Listener to get errors
 ******************************************************************************/
public interface ErrorListener {

    /**
     * Get errors
     *
     * @param error Error string
     */
    void getError(String error);
}
