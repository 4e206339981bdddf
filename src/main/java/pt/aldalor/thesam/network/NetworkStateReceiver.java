package pt.aldalor.thesam.network;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;

import java.util.ArrayList;
import java.util.List;

import timber.log.Timber;

/**
 * Registered for CONNECTIVITY_ACTION by its owner. Tells the listeners when the connection comes
 * or goes; a broadcast that leaves the state as it was (the sticky one sent on registering, for
 * example) tells nobody.
 */
public class NetworkStateReceiver extends BroadcastReceiver {
    private final List<NetworkStateReceiverListener> listeners = new ArrayList<>();
    private boolean connected;

    public NetworkStateReceiver(Context context) {
        connected = NetworkUtil.isConnectedToInternet(context);
    }

    @Override
    public void onReceive(Context context, Intent intent) {
        boolean now = NetworkUtil.isConnectedToInternet(context);
        Timber.w("NetworkStateReceiver connected " + now);
        if (now == connected)
            return;

        connected = now;
        for (NetworkStateReceiverListener listener : listeners) {
            if (connected)
                listener.onNetworkAvailable();
            else
                listener.onNetworkUnavailable();
        }
    }

    public void addListener(NetworkStateReceiverListener listener) {
        listeners.add(listener);
    }

    public void removeListener(NetworkStateReceiverListener listener) {
        listeners.remove(listener);
    }

    public interface NetworkStateReceiverListener {
        void onNetworkAvailable();

        void onNetworkUnavailable();
    }
}
