/*
 * Receives the outcome of each advertising start and stores it on the shared BleTransfer, where
 * startAdvertising and stopAdvertising read the advertising flag.
 */
package app.bridge;

import android.bluetooth.le.AdvertiseCallback;
import android.bluetooth.le.AdvertiseSettings;

/** Records whether the advertisement actually went up. */
public final class AdvertiseListener extends AdvertiseCallback {

    public final BleTransfer bridge;

    public AdvertiseListener(BleTransfer bridge) {
        this.bridge = bridge;
    }

    @Override
    public void onStartSuccess(AdvertiseSettings settings) {
        bridge.advertising = true;
    }

    @Override
    public void onStartFailure(int errorCode) {
        // A failure leaves advertising false, so the next startAdvertising call tries again.
        bridge.advertising = false;
    }
}
