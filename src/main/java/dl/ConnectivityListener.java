/*
 * One callback that receives the new connectivity state as a flag.
 */
package dl;

public interface ConnectivityListener {
    void onConnectivityChanged(boolean isConnected);
}
