/*
 * Serves the peripheral side. Each read request is answered from the code and name on BleTransfer,
 * and each write to the write characteristic is merged into a per-device buffer in writeBuffers. A
 * plain write is delivered at once. A prepared write stays buffered until onExecuteWrite delivers
 * or drops it. Delivery goes through BleTransfer.deliverSlip.
 */
package app.bridge;

import android.bluetooth.BluetoothDevice;
import android.bluetooth.BluetoothGatt;
import android.bluetooth.BluetoothGattCharacteristic;
import android.bluetooth.BluetoothGattServerCallback;

import kotlin.collections.ArraysKt;
import kotlin.jvm.internal.Intrinsics;
import kotlin.text.Charsets;

import org.json.JSONObject;

/**
 * Peripheral role: reads return this phone's code and name as JSON, writes are reassembled by
 * offset until the long write is executed (or the single write completes) and then delivered as a
 * slip.
 */
public final class GattServerCallback extends BluetoothGattServerCallback {

    /** Largest value a GATT attribute may hold (ATT maximum attribute length). */
    private static final int MAX_ATTRIBUTE_LENGTH = 512;

    public final BleTransfer bridge;

    public GattServerCallback(BleTransfer bridge) {
        this.bridge = bridge;
    }

    @Override
    public void onCharacteristicReadRequest(
            BluetoothDevice device, int requestId, int offset, BluetoothGattCharacteristic characteristic) {
        try {
            JSONObject intro = new JSONObject();
            intro.put("code", bridge.code);
            intro.put("name", bridge.name.length() == 0 ? "Member" : bridge.name);
            byte[] full = intro.toString().getBytes(Charsets.UTF_8);
            // The JSON is rebuilt for each request and sliced from offset, so a long read is
            // served in pieces, and an offset at or past the end gets an empty value. Example: 90
            // bytes at offset 40 returns bytes 40 to 89.
            byte[] response = offset >= full.length ? new byte[0] : ArraysKt.copyOfRange(full, offset, full.length);
            if (bridge.gattServer != null) {
                bridge.gattServer.sendResponse(device, requestId, BluetoothGatt.GATT_SUCCESS, offset, response);
            }
        } catch (Throwable thrown) {
            // The JSONException that put declares is rethrown without wrapping.
            throw sneakyThrow(thrown);
        }
    }

    @Override
    public void onCharacteristicWriteRequest(BluetoothDevice device, int requestId,
            BluetoothGattCharacteristic characteristic, boolean preparedWrite, boolean responseNeeded,
            int offset, byte[] value) {
        // Writes to any other characteristic skip reassembly but still get a success response
        // below when one is requested.
        if (Intrinsics.areEqual(characteristic.getUuid(), bridge.writeCharacteristicUuid)) {
            // Offset 0 starts a new value and ignores any leftover buffer from this device.
            byte[] base = offset == 0 ? null : bridge.writeBuffers.get(device.getAddress());
            if (base == null) {
                base = new byte[0];
            }
            int status = BluetoothGatt.GATT_SUCCESS;
            // An offset may not leave a gap: it must lie within the bytes already buffered.
            if (offset < 0 || offset > base.length) {
                status = BluetoothGatt.GATT_INVALID_OFFSET;
            } else if (value.length > MAX_ATTRIBUTE_LENGTH - offset) {
                status = BluetoothGatt.GATT_INVALID_ATTRIBUTE_LENGTH;
            }
            if (status != BluetoothGatt.GATT_SUCCESS) {
                // A rejected chunk discards the device's buffer, so the whole value must be resent
                // from offset 0.
                bridge.writeBuffers.remove(device.getAddress());
                if (responseNeeded && bridge.gattServer != null) {
                    bridge.gattServer.sendResponse(device, requestId, status, offset, null);
                }
                return;
            }
            byte[] assembled = new byte[offset + value.length];
            // Because offset never exceeds base.length, the first offset bytes of the buffer are
            // kept and anything past them is replaced. Example: 200 buffered bytes plus 180 at
            // offset 200 give 380.
            System.arraycopy(base, 0, assembled, 0, Math.min(base.length, offset));
            System.arraycopy(value, 0, assembled, offset, value.length);
            bridge.writeBuffers.put(device.getAddress(), assembled);
            // A prepared write keeps its buffer until onExecuteWrite.
            if (!preparedWrite) {
                BleTransfer.deliverSlip(bridge, assembled);
                bridge.writeBuffers.remove(device.getAddress());
            }
        }
        // The response echoes the received offset and value.
        if (responseNeeded && bridge.gattServer != null) {
            bridge.gattServer.sendResponse(device, requestId, BluetoothGatt.GATT_SUCCESS, offset, value);
        }
    }

    @Override
    public void onExecuteWrite(BluetoothDevice device, int requestId, boolean execute) {
        // The buffer is removed whether the write is executed or cancelled; with no buffer nothing
        // is delivered.
        byte[] assembled = bridge.writeBuffers.remove(device.getAddress());
        if (execute && assembled != null) {
            BleTransfer.deliverSlip(bridge, assembled);
        }
        if (bridge.gattServer != null) {
            bridge.gattServer.sendResponse(device, requestId, BluetoothGatt.GATT_SUCCESS, 0, null);
        }
    }

    /** Rethrows any throwable unchanged, checked or not. */
    @SuppressWarnings("unchecked")
    private static <T extends Throwable> RuntimeException sneakyThrow(Throwable thrown) throws T {
        throw (T) thrown;
    }
}
