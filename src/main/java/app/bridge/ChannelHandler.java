package app.bridge;

import android.bluetooth.BluetoothAdapter;
import android.bluetooth.BluetoothDevice;
import android.bluetooth.BluetoothGatt;
import android.bluetooth.le.BluetoothLeScanner;
import android.bluetooth.le.ScanFilter;
import android.bluetooth.le.ScanSettings;
import android.content.SharedPreferences;
import android.nfc.NfcAdapter;

import kotlin.jvm.internal.Intrinsics;

import kotlin.text.Charsets;
import kotlin.text.StringsKt;

import channel.MethodCall;
import channel.MethodCallHandler;
import channel.ResultCallback;

import java.nio.charset.Charset;
import java.util.LinkedHashMap;

import online.eyeswallet.app.MainActivity;

import kotlin.Pair;
import kotlin.collections.CollectionsKt;

import kotlin.collections.MapsKt;

/** Handles the Bluetooth channel (kind 0) and the NFC channel (any other kind). */
public final class ChannelHandler implements MethodCallHandler {
    public final int kind;
    public final MainActivity mainActivity;

    public ChannelHandler(MainActivity mainActivity, int kind) {
        this.kind = kind;
        this.mainActivity = mainActivity;
    }

    /**
     * Answers each call through the callback, keyed by method name; unknown names get
     * notImplemented. A missing bleTransfer or nfcController ends the call in an exception instead
     * of a result.
     */
    @Override // channel.MethodCallHandler
    public final void onMethodCall(MethodCall methodCall, ResultCallback resultCallback) {
        // Shared fallback for null string arguments. Only "deliver" and "write" overwrite it, and
        // each call runs a single branch, so it is still empty wherever else it is read.
        String str = "";
        int kind = this.kind;
        MainActivity mainActivity = this.mainActivity;
        switch (kind) {
            case 0: {
                int channelId = MainActivity.channelId;
                switch (methodCall.method) {
                    case "clear": {
                        BleTransfer bleTransfer = mainActivity.bleTransfer;
                        if (bleTransfer == null) {
                            Intrinsics.throwUninitializedPropertyAccessException("ble");
                            throw null;
                        }
                        // Both fields are emptied here on the calling thread. The session reset
                        // runs later on the transfer's handler.
                        bleTransfer.code = "";
                        bleTransfer.name = "";
                        bleTransfer.handler.post(new SessionReset(bleTransfer, 0));
                        resultCallback.success(Boolean.TRUE);
                        return;
                    }
                    case "scan": {
                        final BleTransfer bleTransfer2 = mainActivity.bleTransfer;
                        if (bleTransfer2 == null) {
                            Intrinsics.throwUninitializedPropertyAccessException("ble");
                            throw null;
                        }
                        BluetoothAdapter bluetoothAdapter = bleTransfer2.getBluetoothAdapter();
                        // Checks run in this order: radio absent, then radio off, then permission,
                        // then scanner.
                        if (bluetoothAdapter == null) {
                            resultCallback.error("bt_absent", "This phone has no Bluetooth radio.", null);
                            return;
                        } else if (bluetoothAdapter.isEnabled()) {
                            if (!bleTransfer2.hasPermissions()) {
                                // The call fails at once instead of waiting for the grant, so scan
                                // has to be called again after the user allows it.
                                bleTransfer2.activity.requestPermissions(BleTransfer.requiredPermissions(), 4401);
                                resultCallback.error("bt_permission", "Allow Bluetooth so the phones can find each other.", null);
                                return;
                            }
                            BluetoothLeScanner bluetoothLeScanner = bluetoothAdapter.getBluetoothLeScanner();
                            if (bluetoothLeScanner == null) {
                                resultCallback.error("bt_absent", "This phone cannot scan for a nearby wallet.", null);
                                return;
                            }
                            // Only one search is live at a time. The earlier caller is told it was
                            // replaced, and the old scan is stopped while the old listener is
                            // still stored in the field.
                            ResultCallback resultCallback2 = bleTransfer2.pendingResult;
                            if (resultCallback2 != null) {
                                resultCallback2.error("bt_replaced", "A newer search replaced this one.", null);
                            }
                            bleTransfer2.stopScan();
                            // Shared by the listener and the result task. Insertion order keeps
                            // wallets in the order they were found.
                            final LinkedHashMap linkedHashMap = new LinkedHashMap();
                            final ScanListener scanListener = new ScanListener(bleTransfer2, linkedHashMap);
                            bleTransfer2.scanCallback = scanListener;
                            bleTransfer2.pendingResult = resultCallback;
                            // Only advertisers of the service UUID are reported. Scan mode 2 is
                            // SCAN_MODE_LOW_LATENCY.
                            bluetoothLeScanner.startScan(CollectionsKt.listOf(new ScanFilter.Builder().setServiceUuid(bleTransfer2.serviceParcelUuid).build()), new ScanSettings.Builder().setScanMode(2).build(), scanListener);
                            // Ends the search after eight seconds with whatever was found.
                            bleTransfer2.handler.postDelayed(new ResultTask(bleTransfer2, resultCallback, linkedHashMap, 0), 8000L);
                            return;
                        } else {
                            resultCallback.error("bt_off", "Switch Bluetooth on to find a nearby wallet.", null);
                            return;
                        }
                    }
                    case "arm": {
                        BleTransfer bleTransfer3 = mainActivity.bleTransfer;
                        if (bleTransfer3 == null) {
                            Intrinsics.throwUninitializedPropertyAccessException("ble");
                            throw null;
                        }
                        // Null arguments become empty strings before trimming.
                        String str2 = (String) methodCall.argument("code");
                        String str3 = (String) methodCall.argument("name");
                        String trim = StringsKt.trim(str2 == null ? "" : str2).toString();
                        bleTransfer3.code = trim;
                        String trim2 = StringsKt.trim(str3 != null ? str3 : str).toString();
                        // Keeps at most the first 24 characters. A 30-character name becomes its
                        // first 24, and a 10-character name stays whole.
                        bleTransfer3.name = trim2.substring(0, 24 <= trim2.length() ? 24 : trim2.length());
                        // An invalid code is still stored, but nothing is armed, and the call
                        // still answers true.
                        if (BleTransfer.isValidCode(bleTransfer3.code)) {
                            if (!bleTransfer3.hasPermissions()) {
                                // While busy is set, repeated arm calls do not reopen the
                                // permission request.
                                if (!bleTransfer3.busy) {
                                    bleTransfer3.busy = true;
                                    bleTransfer3.activity.requestPermissions(BleTransfer.requiredPermissions(), 4401);
                                }
                            } else {
                                bleTransfer3.handler.post(new SessionReset(bleTransfer3, 1));
                            }
                        }
                        // Always true, whether or not arming went ahead.
                        resultCallback.success(Boolean.TRUE);
                        return;
                    }
                    case "deliver": {
                        String str4 = (String) methodCall.argument("address");
                        if (str4 == null) {
                            str4 = "";
                        }
                        String str5 = (String) methodCall.argument("slip");
                        if (str5 != null) {
                            str = str5;
                        }
                        // Both the address and the slip are required. A null or empty value in
                        // either one fails before Bluetooth is touched.
                        if (str4.length() == 0 || str.length() == 0) {
                            resultCallback.error("bt_peer", "The nearby send needs the other phone.", null);
                            return;
                        }
                        BleTransfer bleTransfer4 = mainActivity.bleTransfer;
                        if (bleTransfer4 == null) {
                            Intrinsics.throwUninitializedPropertyAccessException("ble");
                            throw null;
                        }
                        BluetoothAdapter bluetoothAdapter2 = bleTransfer4.getBluetoothAdapter();
                        if (bluetoothAdapter2 == null || !bluetoothAdapter2.isEnabled()) {
                            resultCallback.error("bt_off", "Switch Bluetooth on to hand the send to the other phone.", null);
                            return;
                        } else if (!bleTransfer4.hasPermissions()) {
                            resultCallback.error("bt_permission", "Allow Bluetooth so the phones can exchange the send.", null);
                            return;
                        } else {
                            BluetoothDevice bluetoothDevice = null;
                            // getRemoteDevice throws on a malformed address. That case is reported
                            // as out of range, like a null device.
                            try {
                                bluetoothDevice = bluetoothAdapter2.getRemoteDevice(str4);
                            } catch (Exception unused) {
                            }
                            if (bluetoothDevice == null) {
                                resultCallback.error("bt_peer", "That nearby wallet is no longer in range.", null);
                                return;
                            }
                            // One outgoing send at a time. The earlier caller is answered as
                            // replaced, and its GATT connection is closed before the new one
                            // opens.
                            ResultCallback resultCallback3 = bleTransfer4.clientResult;
                            if (resultCallback3 != null) {
                                resultCallback3.error("bt_replaced", "A newer nearby send replaced this one.", null);
                            }
                            BluetoothGatt bluetoothGatt = bleTransfer4.gatt;
                            if (bluetoothGatt != null) {
                                bluetoothGatt.close();
                            }
                            bleTransfer4.clientResult = resultCallback;
                            Charset charset = Charsets.UTF_8;
                            // The slip travels as its UTF-8 bytes.
                            byte[] bytes = str.getBytes(charset);
                            bleTransfer4.payload = bytes;
                            // autoConnect false asks for a direct connection. Transport 2 is
                            // TRANSPORT_LE.
                            bleTransfer4.gatt = bluetoothDevice.connectGatt(bleTransfer4.activity, false, bleTransfer4.clientCallback, 2);
                            // Posted with this same callback after 12 seconds.
                            bleTransfer4.handler.postDelayed(new MessageTask(1, bleTransfer4, resultCallback), 12000L);
                            return;
                        }
                    }
                    case "status": {
                        BleTransfer bleTransfer5 = mainActivity.bleTransfer;
                        if (bleTransfer5 == null) {
                            Intrinsics.throwUninitializedPropertyAccessException("ble");
                            throw null;
                        }
                        BluetoothAdapter bluetoothAdapter3 = bleTransfer5.getBluetoothAdapter();
                        // advertise is true only when the adapter offers an LE advertiser.
                        // readsBankCards is always false.
                        resultCallback.success(MapsKt.mapOf(new Pair("present", Boolean.valueOf(bluetoothAdapter3 != null)), new Pair("enabled", Boolean.valueOf(bluetoothAdapter3 != null && bluetoothAdapter3.isEnabled())), new Pair("advertise", Boolean.valueOf((bluetoothAdapter3 != null ? bluetoothAdapter3.getBluetoothLeAdvertiser() : null) != null)), new Pair("readsBankCards", Boolean.FALSE)));
                        return;
                    }
                    default:
                        break;
                }
                resultCallback.notImplemented();
                return;
            }
            default: {
                int channelId2 = MainActivity.channelId;
                switch (methodCall.method) {
                    case "write": {
                        String str6 = (String) methodCall.argument("url");
                        if (str6 != null) {
                            str = str6;
                        }
                        // A null url becomes empty and fails this prefix check.
                        if (!str.startsWith("https://acme.example/acme/c/")) {
                            resultCallback.error("nfc_url", "The sticker needs an Acme card link.", null);
                            return;
                        }
                        NfcController nfcController = mainActivity.nfcController;
                        if (nfcController == null) {
                            Intrinsics.throwUninitializedPropertyAccessException("nfc");
                            throw null;
                        }
                        // A non-null link puts the next tap in write mode.
                        nfcController.startReading(resultCallback, str);
                        return;
                    }
                    case "arm": {
                        NfcController nfcController2 = mainActivity.nfcController;
                        if (nfcController2 == null) {
                            Intrinsics.throwUninitializedPropertyAccessException("nfc");
                            throw null;
                        }
                        String str7 = (String) methodCall.argument("code");
                        String str8 = (String) methodCall.argument("url");
                        // Mode 0 is MODE_PRIVATE. apply() writes asynchronously, so the call
                        // answers before the data reaches disk.
                        SharedPreferences.Editor edit = nfcController2.activity.getSharedPreferences("eyeswallet_card", 0).edit();
                        if (str7 == null) {
                            str7 = "";
                        }
                        // No check is made on the code or url here. Nulls are stored as empty
                        // strings.
                        edit.putString("code", str7).putString("url", str8 != null ? str8 : str).apply();
                        resultCallback.success(Boolean.TRUE);
                        return;
                    }
                    case "read": {
                        NfcController nfcController3 = mainActivity.nfcController;
                        if (nfcController3 != null) {
                            // A null link means the next tap is read, not written.
                            nfcController3.startReading(resultCallback, null);
                            return;
                        } else {
                            Intrinsics.throwUninitializedPropertyAccessException("nfc");
                            throw null;
                        }
                    }
                    case "clear": {
                        NfcController nfcController4 = mainActivity.nfcController;
                        if (nfcController4 == null) {
                            Intrinsics.throwUninitializedPropertyAccessException("nfc");
                            throw null;
                        }
                        // Any tap still waiting is answered with this message before the stored
                        // card data is wiped.
                        nfcController4.stopWith("Signed out.");
                        nfcController4.activity.getSharedPreferences("eyeswallet_card", 0).edit().clear().apply();
                        resultCallback.success(Boolean.TRUE);
                        return;
                    }
                    case "status": {
                        NfcAdapter defaultAdapter = NfcAdapter.getDefaultAdapter(mainActivity);
                        resultCallback.success(MapsKt.mapOf(new Pair("present", Boolean.valueOf(defaultAdapter != null)), new Pair("enabled", Boolean.valueOf(defaultAdapter != null && defaultAdapter.isEnabled())), new Pair("readsBankCards", Boolean.FALSE)));
                        return;
                    }
                    default:
                        break;
                }
                resultCallback.notImplemented();
                return;
            }
        }
    }
}
