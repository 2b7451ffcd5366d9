/*
 * Holds the shared state of a Bluetooth LE exchange between two phones, and the steps that drive
 * it. This phone advertises its service UUID with its code in the scan response, and serves a GATT
 * service with a read and a write characteristic; as a client it writes payload to a peer. The
 * callback objects made in the constructor keep a reference back here and change its public fields
 * directly. Results reach callers through tasks posted to the main-thread Handler.
 * startAdvertising must run before peers can read or write, because it opens the GATT server, and
 * complete settles a send at most once.
 */
package app.bridge;

import android.Manifest;
import android.app.Activity;
import android.bluetooth.BluetoothAdapter;
import android.bluetooth.BluetoothGatt;
import android.bluetooth.BluetoothGattCharacteristic;
import android.bluetooth.BluetoothGattServer;
import android.bluetooth.BluetoothGattService;
import android.bluetooth.BluetoothManager;
import android.bluetooth.le.AdvertiseData;
import android.bluetooth.le.AdvertiseSettings;
import android.bluetooth.le.BluetoothLeAdvertiser;
import android.bluetooth.le.BluetoothLeScanner;
import android.content.pm.PackageManager;
import android.os.Build;
import android.os.Handler;
import android.os.Looper;
import android.os.ParcelUuid;

import bluetooth.BleConfig;
import channel.ResultCallback;

import java.util.HashMap;
import java.util.Map;
import java.util.UUID;

import kotlin.Pair;
import kotlin.collections.MapsKt;
import kotlin.jvm.internal.Intrinsics;
import kotlin.text.Charsets;

import online.eyeswallet.app.MainActivity;

public final class BleTransfer {

    public BleConfig config;

    // GATT service and characteristic UUIDs; the service UUID is also advertised.
    public final UUID serviceUuid = UUID.fromString("45594557-0001-4000-8000-455945574c01");
    public final UUID readCharacteristicUuid = UUID.fromString("45594557-0002-4000-8000-455945574c01");
    public final UUID writeCharacteristicUuid = UUID.fromString("45594557-0003-4000-8000-455945574c01");
    public final ParcelUuid serviceParcelUuid = new ParcelUuid(serviceUuid);

    public final Activity activity;
    /**
     * Runs on the main looper; GATT and scan callbacks post their results through it, so callers
     * are resolved on the main thread.
     */
    public final Handler handler = new Handler(Looper.getMainLooper());

    public String code = "";
    public String name = "";
    /**
     * Holds the code now in the scan response; it is compared with code so advertising restarts
     * only when the code changes.
     */
    public String advertisedCode = "";
    public byte[] payload = new byte[0];

    public boolean advertising;
    public BluetoothLeAdvertiser advertiser;
    public BluetoothGattServer gattServer;
    /**
     * Holds partial incoming writes, keyed by the writing device's address, so two peers writing
     * at once do not mix their bytes.
     */
    public final HashMap<String, byte[]> writeBuffers = new HashMap<>();

    public final AdvertiseListener advertiseCallback;
    public final GattServerCallback serverCallback;
    public final GattClientCallback clientCallback;

    // Guards the scan results map, written by scan callbacks and read when the scan ends.
    public final Object lock = new Object();

    public boolean busy;
    /**
     * Holds the result of the running scan; ResultTask resolves it when the scan ends, and
     * SessionReset cancels it.
     */
    public ResultCallback pendingResult;
    public ScanListener scanCallback;
    /**
     * Holds the result of the running send; complete nulls it, so only the first call resolves the
     * caller.
     */
    public ResultCallback clientResult;
    public BluetoothGatt gatt;

    public BleTransfer(MainActivity activity) {
        this.activity = activity;
        this.advertiseCallback = new AdvertiseListener(this);
        this.serverCallback = new GattServerCallback(this);
        this.clientCallback = new GattClientCallback(this);
    }

    /**
     * Android 12 (API 31) and later need the three Bluetooth runtime permissions; earlier versions
     * ask only for fine location.
     */
    public static String[] requiredPermissions() {
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.S) {
            return new String[] {
                Manifest.permission.BLUETOOTH_SCAN, Manifest.permission.BLUETOOTH_CONNECT, Manifest.permission.BLUETOOTH_ADVERTISE
            };
        }
        return new String[] {Manifest.permission.ACCESS_FINE_LOCATION};
    }

    public boolean hasPermissions() {
        for (String permission : requiredPermissions()) {
            if (activity.checkSelfPermission(permission) != PackageManager.PERMISSION_GRANTED) {
                return false;
            }
        }
        return true;
    }

    public BluetoothAdapter getBluetoothAdapter() {
        BluetoothManager manager = activity.getSystemService(BluetoothManager.class);
        return manager == null ? null : manager.getAdapter();
    }

    public void stopScan() {
        if (scanCallback == null) {
            return;
        }
        ScanListener callback = scanCallback;
        // The field is cleared before stopping, so a repeat call returns early.
        scanCallback = null;
        // Any exception from the scanner is dropped, so callers tearing down go on to their next
        // step.
        try {
            BluetoothAdapter adapter = getBluetoothAdapter();
            BluetoothLeScanner scanner = adapter == null ? null : adapter.getBluetoothLeScanner();
            if (scanner != null) {
                scanner.stopScan(callback);
            }
        } catch (Exception ignored) {
        }
    }

    /**
     * Opens the GATT server once and (re)starts advertising the service, with this phone's code in
     * the scan response, unless that advertisement is already up.
     */
    public void startAdvertising() {
        BluetoothManager manager = activity.getSystemService(BluetoothManager.class);
        if (manager == null) {
            return;
        }
        // The server is opened only once. If openGattServer returns null, the service is not added
        // and the field stays null, so the next call tries again.
        if (gattServer == null) {
            gattServer = manager.openGattServer(activity, serverCallback);
            BluetoothGattService service = new BluetoothGattService(serviceUuid, BluetoothGattService.SERVICE_TYPE_PRIMARY);
            service.addCharacteristic(new BluetoothGattCharacteristic(
                    readCharacteristicUuid,
                    BluetoothGattCharacteristic.PROPERTY_READ,
                    BluetoothGattCharacteristic.PERMISSION_READ));
            service.addCharacteristic(new BluetoothGattCharacteristic(
                    writeCharacteristicUuid,
                    BluetoothGattCharacteristic.PROPERTY_WRITE,
                    BluetoothGattCharacteristic.PERMISSION_WRITE));
            if (gattServer != null) {
                gattServer.addService(service);
            }
        }
        BluetoothAdapter adapter = getBluetoothAdapter();
        BluetoothLeAdvertiser next = adapter == null ? null : adapter.getBluetoothLeAdvertiser();
        if (next == null) {
            return;
        }
        // When the same advertiser is already advertising the same code there is nothing to
        // change; a different code forces a restart.
        if (advertising && advertiser == next && Intrinsics.areEqual(advertisedCode, code)) {
            return;
        }
        // The old advertisement is stopped first because advertiseCallback is shared by every
        // start.
        stopAdvertising();
        advertiser = next;
        // This is recorded before the outcome is known. If the start fails, advertising stays
        // false and the next call still restarts.
        advertisedCode = code;
        AdvertiseSettings settings = new AdvertiseSettings.Builder()
                .setAdvertiseMode(AdvertiseSettings.ADVERTISE_MODE_LOW_LATENCY)
                .setTxPowerLevel(AdvertiseSettings.ADVERTISE_TX_POWER_MEDIUM)
                .setConnectable(true)
                .build();
        AdvertiseData data = new AdvertiseData.Builder()
                .setIncludeDeviceName(false)
                .addServiceUuid(serviceParcelUuid)
                .build();
        AdvertiseData scanResponse = new AdvertiseData.Builder()
                .setIncludeDeviceName(false)
                .addServiceData(serviceParcelUuid, code.getBytes(Charsets.UTF_8))
                .build();
        next.startAdvertising(settings, data, scanResponse, advertiseCallback);
    }

    /** Stops the current advertisement, if any, and forgets the advertised code. */
    public void stopAdvertising() {
        // This is cleared even when nothing is running, so a following startAdvertising never
        // skips because of a stale code.
        advertisedCode = "";
        // With no start made there is nothing to stop; a start not yet confirmed is stopped too, so
        // the shared callback can start again.
        if (!advertising && advertiser == null) {
            return;
        }
        try {
            BluetoothLeAdvertiser current = advertiser;
            if (current != null) {
                current.stopAdvertising(advertiseCallback);
            }
        } catch (Exception ignored) {
        }
        advertising = false;
        advertiser = null;
    }

    /**
     * Finishes the client connection once: resolves the pending result and closes the GATT link on
     * the Handler.
     */
    public void complete(String message, boolean success) {
        // A send ends at whichever comes first: a write result, a failed step or a disconnect.
        // Later calls find clientResult null and return.
        if (clientResult == null) {
            return;
        }
        ResultCallback result = clientResult;
        clientResult = null;
        BluetoothGatt toClose = gatt;
        // The field is cleared here and GattCloseTask closes the captured link on the main thread,
        // so a newer connection stored in gatt is not touched.
        gatt = null;
        handler.post(new GattCloseTask(toClose, success, result, message));
    }

    /** The characters a code is made of; PatternHolder builds the same rule from them. */
    public static final String CODE_ALPHABET = "ABCDEFGHJKLMNPQRSTUVWXYZ23456789abcdefghijkmnopqrstuvwxyz";

    /**
     * Example: "ABCDEFGH2345" passes, "ABCDEFGH2340" fails on the 0, which is not in the alphabet,
     * and an 11-character code fails on length.
     */
    public static boolean isValidCode(String code) {
        // Exactly 12 characters, each from CODE_ALPHABET; matching is case-sensitive and a null
        // code throws.
        if (code.length() != 12) {
            return false;
        }
        for (int i = 0; i < code.length(); i++) {
            if (CODE_ALPHABET.indexOf(code.charAt(i)) < 0) {
                return false;
            }
        }
        return true;
    }

    /** Posts a received slip to the Handler as a {@code slip} event. */
    public static void deliverSlip(BleTransfer bridge, byte[] data) {
        // Bytes are decoded only after reassembly, so a multibyte character split across write
        // chunks still decodes whole.
        String slip = new String(data, Charsets.UTF_8);
        Map map = MapsKt.mapOf(new Pair[] {new Pair("type", "slip"), new Pair("slip", slip)});
        // Posting moves delivery off the GATT server callback's thread; MessageTask kind 2
        // receives the event map.
        bridge.handler.post(new MessageTask(2, bridge, map));
    }
}
