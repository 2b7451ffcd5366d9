/*
 * Deferred timeout step: kind 3 fails the waiting NFC tap with nfc_timeout, which NfcTest sees
 * after 30 seconds. Any other kind does nothing.
 */
package app.bridge;

/** Kind 3 fails the waiting tap once its time is up. */
public final class TimeoutTask implements Runnable {

    public final int kind;
    public final Object target;

    public TimeoutTask(int kind, Object target) {
        this.kind = kind;
        this.target = target;
    }

    @Override
    public void run() {
        switch (kind) {
            case 3:
                ((NfcController) target).fail("nfc_timeout", "No card was tapped in time.");
                return;
        }
    }
}
