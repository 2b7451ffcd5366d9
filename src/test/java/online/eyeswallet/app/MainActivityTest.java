/*
 * Checks that MainActivity starts under Robolectric and that both channels answer what they know
 * and refuse what they don't.
 */
package online.eyeswallet.app;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;

@RunWith(RobolectricTestRunner.class)
public class MainActivityTest {

    @Test
    public void startsAndBothChannelsAnswerStatus() {
        Robolectric.setupActivity(MainActivity.class);
        Answer ble = Answer.call(MainActivity.BLE_CHANNEL, "status");
        Answer nfc = Answer.call(MainActivity.NFC_CHANNEL, "status");
        // Nothing enables the adapter or sets the NFC feature here, so Bluetooth reports
        // enabled=false and NFC reports present=false.
        assertEquals("{present=true, enabled=false, advertise=true, readsBankCards=false}", ble.toString());
        assertEquals("{present=false, enabled=false, readsBankCards=false}", nfc.toString());
    }

    @Test
    public void otherMethodsAreNotImplemented() {
        Robolectric.setupActivity(MainActivity.class);
        // A method that neither handler knows gets notImplemented, not an error.
        assertTrue(Answer.call(MainActivity.BLE_CHANNEL, "pair").notImplemented);
        assertTrue(Answer.call(MainActivity.NFC_CHANNEL, "pair").notImplemented);
    }
}
