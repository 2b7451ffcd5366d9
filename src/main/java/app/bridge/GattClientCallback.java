/*
 * Drives one send as a chain of callbacks: connect, MTU request, service discovery, then a single
 * write, each step started from the callback of the one before. Every ending, good or bad, goes
 * through bridge.complete, which resolves the caller only once.
 */
package app.bridge;

import android.bluetooth.BluetoothGatt;
import android.bluetooth.BluetoothGattCallback;
import android.bluetooth.BluetoothGattCharacteristic;
import android.bluetooth.BluetoothGattService;
import android.bluetooth.BluetoothProfile;
import android.os.Build;

/**
 * Client side of the send: requests a larger MTU once connected, discovers the service and writes
 * the payload to the write characteristic. Sending never reads.
 */
public final class GattClientCallback extends BluetoothGattCallback {

    public final BleTransfer bridge;

    public GattClientCallback(BleTransfer bridge) {
        this.bridge = bridge;
    }

    @Override
    public void onConnectionStateChange(BluetoothGatt gatt, int status, int newState) {
        if (newState == BluetoothProfile.STATE_CONNECTED) {
            // Asks for a 256-byte MTU before discovery; the write starts only after onMtuChanged.
            gatt.requestMtu(256);
        } else if (newState == BluetoothProfile.STATE_DISCONNECTED) {
            if (bridge.clientResult != null) {
                // Any disconnect while the send is still open fails it; the status code is not
                // consulted.
                bridge.complete("The other phone moved out of range.", false);
            }
        }
    }

    @Override
    public void onMtuChanged(BluetoothGatt gatt, int mtu, int status) {
        // Discovery runs whatever the MTU status is, so a refused MTU still leads to the write.
        gatt.discoverServices();
    }

    @Override
    public void onServicesDiscovered(BluetoothGatt gatt, int status) {
        BluetoothGattService service = gatt.getService(bridge.serviceUuid);
        BluetoothGattCharacteristic write =
                service == null ? null : service.getCharacteristic(bridge.writeCharacteristicUuid);
        if (write == null) {
            bridge.complete("That phone is not showing a Cardly card.", false);
            return;
        }
        boolean ok;
        // From Android 13, writeCharacteristic takes the value and returns a status code. Earlier
        // versions write the value stored on the characteristic and return a boolean.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.TIRAMISU) {
            ok = gatt.writeCharacteristic(
                            write, bridge.payload, BluetoothGattCharacteristic.WRITE_TYPE_DEFAULT)
                    == BluetoothGatt.GATT_SUCCESS;
        } else {
            write.setValue(bridge.payload);
            write.setWriteType(BluetoothGattCharacteristic.WRITE_TYPE_DEFAULT);
            ok = gatt.writeCharacteristic(write);
        }
        // A write that was never queued gets no onCharacteristicWrite, so the send is failed here.
        if (!ok) {
            bridge.complete("The other phone did not take the send.", false);
        }
    }

    @Override
    public void onCharacteristicWrite(BluetoothGatt gatt, BluetoothGattCharacteristic characteristic, int status) {
        // The message is used only when status is not success.
        bridge.complete("The other phone did not take the send.", status == BluetoothGatt.GATT_SUCCESS);
    }
}
