/*
 * Reports whether the device has a usable network and passes each connectivity change on to
 * registered listeners. init must be called first to supply the Context; until then isConnected
 * returns false. onConnectivityChanged checks the state once and gives that single result to every
 * listener.
 */
package com.evdenor.manager;

import android.content.Context;
import android.content.Intent;
import android.net.ConnectivityManager;
import android.net.Network;
import android.net.NetworkInfo;

import java.util.List;
import java.util.concurrent.CopyOnWriteArrayList;

import dl.ConnectivityListener;
import dl.Logger;

enum ConnectivityChecker {

    INSTANCE;

    private Context context;
    /**
     * A copy-on-write list, so a listener can be added while a change is being delivered without
     * breaking the loop.
     */
    private List<ConnectivityListener> listeners = new CopyOnWriteArrayList<>();

    public boolean isConnected() {

        if (context == null) {
            Logger.warn("PIOCM hIC Context missing.. call init");
            return false;
        }
        boolean isConnected = false;
        // Checks every network the system knows about, not only the default one.
        ConnectivityManager connectivityManager = (ConnectivityManager) context.getSystemService(Context.CONNECTIVITY_SERVICE);
        Network[] networks = connectivityManager.getAllNetworks();
        NetworkInfo networkInfo;
        if (networks != null) {
            for (Network network : networks) {
                networkInfo = connectivityManager.getNetworkInfo(network);

                if (networkInfo != null) {
                    Logger.debug("PIOCM hIC network: " + networkInfo.toString());
                    // A network that is still connecting also counts, and the first such network
                    // ends the search.
                    if (networkInfo.isConnectedOrConnecting()) {
                        isConnected = true;
                        break;
                    }
                }
            }
        }

        Logger.debug("PIOCM hIC " + isConnected);
        return isConnected;
    }

    public void init(Context context) {
        this.context = context;
    }

    /**
     * The intent is not read; the state comes from isConnected at the moment of the call.
     */
    public void onConnectivityChanged(Intent intent) {

        boolean isConnected = isConnected();

        if (listeners != null) {
            for (ConnectivityListener listener : listeners) {
                listener.onConnectivityChanged(isConnected);
            }
        }
    }

    void addListener(ConnectivityListener listener) {
        listeners.add(listener);
    }
}
