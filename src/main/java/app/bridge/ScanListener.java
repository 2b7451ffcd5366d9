/*
 * Collects peers during a scan. Each advertisement carrying a valid code under the service UUID
 * becomes a map of address, code and signal strength. That map is stored in the results shared
 * with ResultTask under bridge.lock, and is also posted at once as a "peer" event.
 */
package app.bridge;

import android.bluetooth.le.ScanCallback;
import android.bluetooth.le.ScanRecord;
import android.bluetooth.le.ScanResult;

import java.util.Collections;
import java.util.LinkedHashMap;
import java.util.Map;

import kotlin.Pair;
import kotlin.collections.MapsKt;
import kotlin.text.Charsets;
import kotlin.text.StringsKt;

/** Reports every card in range, deduplicated by device address. */
public final class ScanListener extends ScanCallback {

    public final BleTransfer bridge;
    /**
     * Keyed by device address. A repeat sighting replaces the entry's code and RSSI, but as a
     * LinkedHashMap it keeps its first-seen position.
     */
    public final LinkedHashMap<String, Map<String, Object>> results;

    public ScanListener(BleTransfer bridge, LinkedHashMap<String, Map<String, Object>> results) {
        this.bridge = bridge;
        this.results = results;
    }

    @Override
    public void onScanResult(int callbackType, ScanResult result) {
        // A peer is an advertisement whose service data is a valid code.
        Map<String, Object> peer = null;
        ScanRecord record = result.getScanRecord();
        if (record != null) {
            byte[] data = record.getServiceData(bridge.serviceParcelUuid);
            if (data != null) {
                String code = StringsKt.trim(new String(data, Charsets.UTF_8)).toString();
                // Service data that does not trim to a valid 12-character code is ignored.
                if (BleTransfer.isValidCode(code)) {
                    peer = MapsKt.mapOf(new Pair[] {
                        new Pair("address", result.getDevice().getAddress()),
                        new Pair("code", code),
                        new Pair("rssi", result.getRssi())
                    });
                }
            }
        }
        if (peer == null) {
            return;
        }
        // ResultTask copies the values under the same lock when the scan ends.
        synchronized (bridge.lock) {
            results.put((String) peer.get("address"), peer);
        }
        // The event holds type first, then the peer fields, in insertion order.
        Map<String, Object> event = new LinkedHashMap<>(Collections.singletonMap("type", "peer"));
        event.putAll(peer);
        bridge.handler.post(new MessageTask(2, bridge, event));
    }
}
