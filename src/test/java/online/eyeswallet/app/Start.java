/*
 * Prints each channel's status reply through Answer's toString and asserts nothing, so it passes
 * whatever the status says.
 */
package online.eyeswallet.app;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;

/**
 * The start (README): launches MainActivity under Robolectric and calls status on both channels, as
 * the Dart UI does at launch. The plain test run leaves it out; run it with -Dtest=Start.
 */
@RunWith(RobolectricTestRunner.class)
public class Start {

    @Test
    public void start() {
        Robolectric.setupActivity(MainActivity.class);
        // Answer's toString shows the status map, or code: message if the call fails.
        System.out.println("Bluetooth status: " + Answer.call(MainActivity.BLE_CHANNEL, "status"));
        System.out.println("NFC status: " + Answer.call(MainActivity.NFC_CHANNEL, "status"));
    }
}
