/*
 * Runs one deferred step chosen by kind, casting first and second to the types that kind expects,
 * so a task built with a mismatched pair throws ClassCastException when it runs. Each case ends
 * the run, so one task sends at most one answer or event.
 */
package app.bridge;

import channel.ResultCallback;

import online.eyeswallet.app.MainActivity;

/**
 * Kind 1 ends a send that the other phone left unanswered, if its result is still the waiting one.
 * Kind 2 hands a Bluetooth event to the Dart side. Kind 3 answers a waiting tap as cancelled with a
 * message, and any other kind answers it with a map.
 */
public final class MessageTask implements Runnable {

    public final int kind;
    public final Object first;
    public final Object second;

    public MessageTask(int kind, Object first, Object second) {
        this.kind = kind;
        this.first = first;
        this.second = second;
    }

    @Override
    public void run() {
        switch (kind) {
            case 1: {
                BleTransfer bridge = (BleTransfer) first;
                // Identity check: a send already finished or replaced is left alone.
                if (bridge.clientResult == second) {
                    // Any other result, whether ended already or belonging to a newer send, is
                    // left as it is.
                    bridge.complete("The other phone did not answer in time.", false);
                }
                return;
            }
            // Sent under the method name event. second is the event map, such as type, address,
            // code and rssi for a found peer.
            case 2:
                ((MainActivity) ((BleTransfer) first).activity).bleChannel.invokeMethod("event", second);
                return;
            case 3:
                ((ResultCallback) first).error("nfc_cancelled", (String) second, null);
                return;
            default:
                ((ResultCallback) first).success(second);
        }
    }
}
