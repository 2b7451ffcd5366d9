/*
 * Builds the Bluetooth and NFC handlers in onCreate and wires each channel to a ChannelHandler, 0
 * for Bluetooth and 1 for NFC. The Bluetooth channel is kept in bleChannel because events are sent
 * on it later. It also finishes the Bluetooth permission request and arms once the user allows it.
 */
package online.eyeswallet.app;

import android.app.Activity;
import android.os.Bundle;

import app.bridge.BleTransfer;
import app.bridge.ChannelHandler;
import app.bridge.NfcController;
import app.bridge.Notices;
import app.bridge.SessionReset;

import channel.MethodChannel;

/** Starts the app and joins the Bluetooth and NFC handlers to the Dart UI's two channels. */
public class MainActivity extends Activity {

    public static final String BLE_CHANNEL = "online.eyeswallet.app/ble";
    public static final String NFC_CHANNEL = "online.eyeswallet.app/nfc";

    public BleTransfer bleTransfer;
    public NfcController nfcController;
    /** Carries Bluetooth events (peers found, slips received) to the Dart side. */
    public MethodChannel bleChannel;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        bleTransfer = new BleTransfer(this);
        nfcController = new NfcController(this);
        // Set in onCreate before the handlers are registered, so toasts shown from channel calls
        // have a context.
        Notices.context = getApplicationContext();
        bleChannel = new MethodChannel(BLE_CHANNEL);
        bleChannel.setMethodCallHandler(new ChannelHandler(this, 0));
        new MethodChannel(NFC_CHANNEL).setMethodCallHandler(new ChannelHandler(this, 1));
    }

    @Override
    public void onRequestPermissionsResult(int requestCode, String[] permissions, int[] grantResults) {
        super.onRequestPermissionsResult(requestCode, permissions, grantResults);
        // 4401 is the request code the Bluetooth arm asks with, as BluetoothTest shows. Other
        // results are ignored.
        if (requestCode != 4401) {
            return;
        }
        // Lets a later arm ask again, and arms now when the user allowed Bluetooth.
        bleTransfer.busy = false;
        // Arms only when the permissions are now held and the kept code is valid. A denial just
        // clears busy.
        if (bleTransfer.hasPermissions() && BleTransfer.isValidCode(bleTransfer.code)) {
            bleTransfer.handler.post(new SessionReset(bleTransfer, 1));
        }
    }
}
