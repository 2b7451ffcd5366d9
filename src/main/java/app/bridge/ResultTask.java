package app.bridge;

import channel.ResultCallback;

import java.io.Serializable;
import java.util.LinkedHashMap;
import java.util.List;

import kotlin.collections.CollectionsKt;

/**
 * Kind 0 ends a scan: if its result is still the pending one, the scan stops and the collected
 * peers are delivered. Any other kind reports an error code and message to a result.
 */
public final class ResultTask implements Runnable {

    public final int kind;
    public final Object first;
    public final Object second;
    public final Serializable third;

    public ResultTask(Object first, Object second, Serializable third, int kind) {
        this.kind = kind;
        this.first = first;
        this.second = second;
        this.third = third;
    }

    @Override
    public void run() {
        switch (kind) {
            case 0: {
                BleTransfer bridge = (BleTransfer) first;
                ResultCallback pendingResult = (ResultCallback) second;
                LinkedHashMap results = (LinkedHashMap) third;
                // Identity check: if the scan was cancelled or a newer scan replaced it, this late
                // task delivers nothing.
                if (bridge.pendingResult == pendingResult) {
                    bridge.stopScan();
                    bridge.pendingResult = null;
                    List peers;
                    // Copied under the lock because scan callbacks may still be adding results.
                    synchronized (bridge.lock) {
                        peers = CollectionsKt.toList(results.values());
                    }
                    pendingResult.success(peers);
                }
                return;
            }
            default:
                ((ResultCallback) first).error((String) second, (String) third, null);
        }
    }
}
