/*
 * Routes method calls from the platform channel either to the Bluetooth transfer object or to the
 * NFC controller held by the activity, chosen by the kind given at construction. Each method name
 * is matched inside the chosen branch, and names not listed there answer notImplemented. Calls
 * that start radio work (scan, deliver, NFC write and read) store the callback on the transfer or
 * controller and leave the answer to later work, such as a delayed task or a tap. Most other calls
 * answer at once. A field left unset on the activity makes the matching call throw instead of
 * answering.
 */
package app.bridge;

import android.bluetooth.BluetoothAdapter;
import android.bluetooth.BluetoothDevice;
import android.bluetooth.le.BluetoothLeScanner;
import android.bluetooth.le.ScanFilter;
import android.bluetooth.le.ScanSettings;
import android.content.Context;
import android.content.SharedPreferences;
import android.nfc.NfcAdapter;

import kotlin.jvm.internal.Intrinsics;

import kotlin.text.Charsets;
import kotlin.text.StringsKt;

import channel.MethodCall;
import channel.MethodCallHandler;
import channel.ResultCallback;

import java.util.LinkedHashMap;

import online.eyeswallet.app.MainActivity;

import kotlin.Pair;
import kotlin.collections.CollectionsKt;

import kotlin.collections.MapsKt;

/** Handles the Bluetooth channel (kind 0) and the NFC channel (any other kind). */
public final class ChannelHandler implements MethodCallHandler {
    /**
     * Fixed at construction: 0 sends every call to the Bluetooth cases and any other value to the
     * NFC cases, so one handler instance serves one channel.
     */
    public final int kind;
    /**
     * The bleTransfer and nfcController fields are read from here on every call rather than
     * cached, so a field set after construction is still seen.
     */
    public final MainActivity mainActivity;

    public ChannelHandler(MainActivity mainActivity, int kind) {
        this.kind = kind;
        this.mainActivity = mainActivity;
    }

    @Override // channel.MethodCallHandler
    public final void onMethodCall(MethodCall methodCall, ResultCallback resultCallback) {
        // Empty-string fallback shared by the branches; it stands in for missing string arguments
        // and, in deliver and write, is overwritten with the argument itself.
        String value = "";
        switch (kind) {
            case 0: {
                switch (methodCall.method) {
                    case "clear": {
                        BleTransfer bleTransfer = mainActivity.bleTransfer;
                        if (bleTransfer == null) {
                            // This call always throws, so the throw null below is never reached;
                            // it only satisfies the compiler's flow check.
                            Intrinsics.throwUninitializedPropertyAccessException("ble");
                            throw null;
                        }
                        // Code and name are emptied before the reset is posted, and the call
                        // answers true without waiting for the posted SessionReset to run.
                        bleTransfer.code = "";
                        bleTransfer.name = "";
                        bleTransfer.handler.post(new SessionReset(bleTransfer, 0));
                        resultCallback.success(Boolean.TRUE);
                        return;
                    }
                    case "scan": {
                        final BleTransfer bleTransfer = mainActivity.bleTransfer;
                        if (bleTransfer == null) {
                            Intrinsics.throwUninitializedPropertyAccessException("ble");
                            throw null;
                        }
                        // Checks run in a fixed order: no adapter, then radio off, then missing
                        // permissions, then no LE scanner. Each failure answers with its own error
                        // code and ends the call.
                        BluetoothAdapter bluetoothAdapter = bleTransfer.getBluetoothAdapter();
                        if (bluetoothAdapter == null) {
                            resultCallback.error("bt_absent", "This phone has no Bluetooth radio.", null);
                            return;
                        } else if (bluetoothAdapter.isEnabled()) {
                            if (!bleTransfer.hasPermissions()) {
                                // Asks for permissions but still fails this call, so the caller
                                // must scan again once they are granted; 4401 is the request code
                                // the activity's permission result will carry.
                                bleTransfer.activity.requestPermissions(BleTransfer.requiredPermissions(), 4401);
                                resultCallback.error("bt_permission", "Allow Bluetooth so the phones can find each other.", null);
                                return;
                            }
                            BluetoothLeScanner bluetoothLeScanner = bluetoothAdapter.getBluetoothLeScanner();
                            if (bluetoothLeScanner == null) {
                                resultCallback.error("bt_absent", "This phone cannot scan for a nearby wallet.", null);
                                return;
                            }
                            // The caller of an earlier scan is answered with bt_replaced so it
                            // does not wait forever; the field is overwritten with the new
                            // callback just below.
                            if (bleTransfer.pendingResult != null) {
                                bleTransfer.pendingResult.error("bt_replaced", "A newer search replaced this one.", null);
                            }
                            bleTransfer.stopScan();
                            // Insertion-ordered map handed to both the listener and the delayed
                            // ResultTask, so both work on the same collection of found devices.
                            final LinkedHashMap results = new LinkedHashMap();
                            final ScanListener scanListener = new ScanListener(bleTransfer, results);
                            bleTransfer.scanCallback = scanListener;
                            bleTransfer.pendingResult = resultCallback;
                            // Only advertisers of the service UUID are reported.
                            bluetoothLeScanner.startScan(CollectionsKt.listOf(new ScanFilter.Builder().setServiceUuid(bleTransfer.serviceParcelUuid).build()), new ScanSettings.Builder().setScanMode(ScanSettings.SCAN_MODE_LOW_LATENCY).build(), scanListener);
                            // Ends the search after eight seconds with whatever was found.
                            bleTransfer.handler.postDelayed(new ResultTask(bleTransfer, resultCallback, results, 0), 8000L);
                            // Returns without answering; the callback now sits in pendingResult
                            // and is passed to the delayed task.
                            return;
                        } else {
                            resultCallback.error("bt_off", "Switch Bluetooth on to find a nearby wallet.", null);
                            return;
                        }
                    }
                    case "arm": {
                        BleTransfer bleTransfer = mainActivity.bleTransfer;
                        if (bleTransfer == null) {
                            Intrinsics.throwUninitializedPropertyAccessException("ble");
                            throw null;
                        }
                        // Missing arguments become empty strings before trimming, so code and name
                        // are never null afterwards.
                        String code = (String) methodCall.argument("code");
                        String name = (String) methodCall.argument("name");
                        bleTransfer.code = StringsKt.trim(code == null ? "" : code).toString();
                        String trimmedName = StringsKt.trim(name != null ? name : value).toString();
                        // Cuts the trimmed name to at most 24 characters: a 30-character name
                        // keeps its first 24, and a 5-character name stays whole.
                        bleTransfer.name = trimmedName.substring(0, 24 <= trimmedName.length() ? 24 : trimmedName.length());
                        if (BleTransfer.isValidCode(bleTransfer.code)) {
                            if (!bleTransfer.hasPermissions()) {
                                // The busy flag keeps repeated arm calls from asking for
                                // permissions again while it is set.
                                if (!bleTransfer.busy) {
                                    bleTransfer.busy = true;
                                    bleTransfer.activity.requestPermissions(BleTransfer.requiredPermissions(), 4401);
                                }
                            } else {
                                // With permissions in place, the session reset is posted through
                                // the transfer's handler rather than run inline.
                                bleTransfer.handler.post(new SessionReset(bleTransfer, 1));
                            }
                        }
                        // Answers true whichever path ran above, including when the code is
                        // invalid and nothing was started, or when permissions were only
                        // requested.
                        resultCallback.success(Boolean.TRUE);
                        return;
                    }
                    case "deliver": {
                        String address = (String) methodCall.argument("address");
                        if (address == null) {
                            address = "";
                        }
                        String slip = (String) methodCall.argument("slip");
                        if (slip != null) {
                            value = slip;
                        }
                        // The argument checks come before the transfer is read, so a call without
                        // address or slip fails with bt_peer even when the transfer is unset.
                        if (address.length() == 0 || value.length() == 0) {
                            resultCallback.error("bt_peer", "The nearby send needs the other phone.", null);
                            return;
                        }
                        BleTransfer bleTransfer = mainActivity.bleTransfer;
                        if (bleTransfer == null) {
                            Intrinsics.throwUninitializedPropertyAccessException("ble");
                            throw null;
                        }
                        BluetoothAdapter bluetoothAdapter = bleTransfer.getBluetoothAdapter();
                        if (bluetoothAdapter == null || !bluetoothAdapter.isEnabled()) {
                            resultCallback.error("bt_off", "Switch Bluetooth on to hand the send to the other phone.", null);
                            return;
                        } else if (!bleTransfer.hasPermissions()) {
                            resultCallback.error("bt_permission", "Allow Bluetooth so the phones can exchange the send.", null);
                            return;
                        } else {
                            BluetoothDevice bluetoothDevice = null;
                            try {
                                // getRemoteDevice throws IllegalArgumentException for a malformed
                                // address; that case is treated the same as a device out of range.
                                bluetoothDevice = bluetoothAdapter.getRemoteDevice(address);
                            } catch (Exception ignored) {
                            }
                            if (bluetoothDevice == null) {
                                resultCallback.error("bt_peer", "That nearby wallet is no longer in range.", null);
                                return;
                            }
                            // A send still waiting is answered with bt_replaced and its connection
                            // is closed, because clientResult, payload and gatt hold a single send
                            // at a time.
                            if (bleTransfer.clientResult != null) {
                                bleTransfer.clientResult.error("bt_replaced", "A newer nearby send replaced this one.", null);
                            }
                            if (bleTransfer.gatt != null) {
                                bleTransfer.gatt.close();
                            }
                            bleTransfer.clientResult = resultCallback;
                            // The slip's UTF-8 bytes are stored before connectGatt opens the
                            // connection.
                            bleTransfer.payload = value.getBytes(Charsets.UTF_8);
                            // autoConnect false asks for a direct connection.
                            bleTransfer.gatt = bluetoothDevice.connectGatt(bleTransfer.activity, false, bleTransfer.clientCallback, BluetoothDevice.TRANSPORT_LE);
                            // Schedules a task carrying this call's callback 12 seconds later; the
                            // call itself returns unanswered.
                            bleTransfer.handler.postDelayed(new MessageTask(1, bleTransfer, resultCallback), 12000L);
                            return;
                        }
                    }
                    case "status": {
                        BleTransfer bleTransfer = mainActivity.bleTransfer;
                        if (bleTransfer == null) {
                            Intrinsics.throwUninitializedPropertyAccessException("ble");
                            throw null;
                        }
                        BluetoothAdapter bluetoothAdapter = bleTransfer.getBluetoothAdapter();
                        // advertise is true when the adapter offers an LE advertiser, and
                        // readsBankCards is always false. A missing adapter gives false for every
                        // key.
                        resultCallback.success(MapsKt.mapOf(new Pair("present", Boolean.valueOf(bluetoothAdapter != null)), new Pair("enabled", Boolean.valueOf(bluetoothAdapter != null && bluetoothAdapter.isEnabled())), new Pair("advertise", Boolean.valueOf((bluetoothAdapter != null ? bluetoothAdapter.getBluetoothLeAdvertiser() : null) != null)), new Pair("readsBankCards", Boolean.FALSE)));
                        return;
                    }
                    default:
                        break;
                }
                // Reached only for method names with no case above.
                resultCallback.notImplemented();
                return;
            }
            default: {
                switch (methodCall.method) {
                    case "write": {
                        String url = (String) methodCall.argument("url");
                        if (url != null) {
                            value = url;
                        }
                        // Rejects any url not beginning with NdefParser.CARD_LINK before the
                        // controller is touched; a missing url fails the same way, because it
                        // stays empty.
                        if (!value.startsWith(NdefParser.CARD_LINK)) {
                            resultCallback.error("nfc_url", "The sticker needs an Acme card link.", null);
                            return;
                        }
                        NfcController nfcController = mainActivity.nfcController;
                        if (nfcController == null) {
                            Intrinsics.throwUninitializedPropertyAccessException("nfc");
                            throw null;
                        }
                        // A non-null url puts the controller into write mode, so the next tap
                        // writes this link to the sticker instead of reading it.
                        nfcController.startReading(resultCallback, value);
                        return;
                    }
                    case "arm": {
                        NfcController nfcController = mainActivity.nfcController;
                        if (nfcController == null) {
                            Intrinsics.throwUninitializedPropertyAccessException("nfc");
                            throw null;
                        }
                        String code = (String) methodCall.argument("code");
                        String url = (String) methodCall.argument("url");
                        // apply() writes asynchronously, so the call answers before the data
                        // reaches disk.
                        SharedPreferences.Editor editor = nfcController.activity.getSharedPreferences("eyeswallet_card", Context.MODE_PRIVATE).edit();
                        if (code == null) {
                            code = "";
                        }
                        // A null code or url is stored as an empty string.
                        editor.putString("code", code).putString("url", url != null ? url : value).apply();
                        resultCallback.success(Boolean.TRUE);
                        return;
                    }
                    case "read": {
                        NfcController nfcController = mainActivity.nfcController;
                        if (nfcController != null) {
                            // A null url means the next tap is read, not written.
                            nfcController.startReading(resultCallback, null);
                            return;
                        } else {
                            Intrinsics.throwUninitializedPropertyAccessException("nfc");
                            throw null;
                        }
                    }
                    case "clear": {
                        NfcController nfcController = mainActivity.nfcController;
                        if (nfcController == null) {
                            Intrinsics.throwUninitializedPropertyAccessException("nfc");
                            throw null;
                        }
                        // Any tap still pending is ended with the sign-out message before the
                        // stored code and link are wiped.
                        nfcController.stopWith("Signed out.");
                        nfcController.activity.getSharedPreferences("eyeswallet_card", Context.MODE_PRIVATE).edit().clear().apply();
                        resultCallback.success(Boolean.TRUE);
                        return;
                    }
                    case "status": {
                        NfcAdapter defaultAdapter = NfcAdapter.getDefaultAdapter(mainActivity);
                        // Same shape as the Bluetooth status map, but without an advertise key.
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
