package app.bridge;

/**
 * Kind 0 cancels a pending scan with "Signed out." and shuts the scan, the advertisement, the GATT
 * server and the GATT client down. Any other kind (re)starts advertising.
 */
public final class SessionReset implements Runnable {

    public final int kind;
    public final BleTransfer bridge;

    public SessionReset(BleTransfer bridge, int kind) {
        this.kind = kind;
        this.bridge = bridge;
    }

    @Override
    public void run() {
        switch (kind) {
            case 0: {
                // Fail the waiting scan before forgetting it, so its caller is never left
                // unresolved by sign-out.
                if (bridge.pendingResult != null) {
                    bridge.pendingResult.error("bt_cancelled", "Signed out.", null);
                }
                bridge.pendingResult = null;
                bridge.stopScan();
                bridge.stopAdvertising();
                if (bridge.gattServer != null) {
                    bridge.gattServer.close();
                }
                // Cleared even when already null, so the next startAdvertising opens a fresh GATT
                // server.
                bridge.gattServer = null;
                if (bridge.gatt != null) {
                    bridge.gatt.close();
                }
                bridge.gatt = null;
                return;
            }
            default:
                bridge.startAdvertising();
        }
    }
}
