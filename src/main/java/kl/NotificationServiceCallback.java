/*
 * On failure the bundle holds per-service entries; Calls reads them as ints under "GCM" and "ADM".
 */
package kl;

import android.os.Bundle;

/**
 * Tells which push service was detected ("GCM" or "ADM"), or why none is usable.
 */
public interface NotificationServiceCallback {
    void onServiceDetected(String service);

    void onServiceUnavailable(Bundle errors);
}
