/*
 * Runs on the main-thread Handler after complete: it closes the captured GATT link, then resolves
 * the send result with true or a bt_deliver error.
 */
package app.bridge;

import android.bluetooth.BluetoothGatt;

import channel.ResultCallback;

/** Tears the GATT link down and resolves the caller, on the Handler thread. */
public final class GattCloseTask implements Runnable {

    public final BluetoothGatt gatt;
    public final boolean success;
    public final ResultCallback callback;
    public final String message;

    public GattCloseTask(BluetoothGatt gatt, boolean success, ResultCallback callback, String message) {
        this.gatt = gatt;
        this.success = success;
        this.callback = callback;
        this.message = message;
    }

    @Override
    public void run() {
        // Errors from disconnect or close are dropped, so the callback below is still reached.
        try {
            if (gatt != null) {
                gatt.disconnect();
            }
            if (gatt != null) {
                gatt.close();
            }
        } catch (Exception ignored) {
        }
        if (success) {
            callback.success(true);
        } else {
            callback.error("bt_deliver", message, null);
        }
    }
}
