/*
 * Drives the Bluetooth channel through MainActivity under Robolectric, the way the Dart UI calls
 * it, and plays the peers by feeding scan results, GATT requests and connection changes into
 * BleTransfer's callbacks or Robolectric's shadows. Each test starts from a fresh activity with
 * the adapter on and no permissions granted, so tests that need permissions call grant first.
 * Answers and events posted to the main looper only show after idle, and timed steps such as the
 * scan window or the send timeout need wait.
 */
package online.eyeswallet.app;

import static java.nio.charset.StandardCharsets.UTF_8;
import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;
import static org.robolectric.util.reflector.Reflector.reflector;

import android.bluetooth.BluetoothAdapter;
import android.bluetooth.BluetoothDevice;
import android.bluetooth.BluetoothGatt;
import android.bluetooth.BluetoothGattCharacteristic;
import android.bluetooth.BluetoothGattService;
import android.bluetooth.BluetoothManager;
import android.bluetooth.BluetoothProfile;
import android.bluetooth.le.AdvertiseData;
import android.bluetooth.le.AdvertisingSetCallback;
import android.bluetooth.le.AdvertisingSetParameters;
import android.bluetooth.le.BluetoothLeAdvertiser;
import android.bluetooth.le.PeriodicAdvertisingParameters;
import android.bluetooth.le.ScanCallback;
import android.bluetooth.le.ScanRecord;
import android.bluetooth.le.ScanResult;
import android.content.pm.PackageManager;
import android.os.Looper;

import app.bridge.BleTransfer;

import channel.MethodCall;

import java.nio.ByteBuffer;
import java.nio.ByteOrder;
import java.time.Duration;
import java.util.List;
import java.util.Map;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.Config;
import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;
import org.robolectric.annotation.RealObject;
import org.robolectric.shadows.ShadowActivity;
import org.robolectric.shadows.ShadowBluetoothGattServer;
import org.robolectric.shadows.ShadowBluetoothLeAdvertiser;
import org.robolectric.util.reflector.Direct;
import org.robolectric.util.reflector.ForType;

/** The Bluetooth channel's jobs, from MainActivity as the Dart UI runs them; peers are played. */
@RunWith(RobolectricTestRunner.class)
@Config(shadows = BluetoothTest.Radio.class)
public class BluetoothTest {
    /**
     * A valid code: 12 characters, all from the code alphabet.
     */
    private static final String CODE = "ABCDEFGHJKLM";
    private static final String PEER = "AA:BB:CC:DD:EE:01";

    /** Plays the radio's advertiser, keeping the scan response of the last advertisement it took. */
    @Implements(BluetoothLeAdvertiser.class)
    public static class Radio extends ShadowBluetoothLeAdvertiser {
        /**
         * Static and never reset in start, so read it only after an arm in the same test.
         */
        static AdvertiseData scanResponse;
        @RealObject BluetoothLeAdvertiser advertiser;

        @Implementation
        protected void startAdvertisingSet(AdvertisingSetParameters parameters, AdvertiseData data, AdvertiseData scanResponse,
                PeriodicAdvertisingParameters periodicParameters, AdvertiseData periodicData, int duration, int maxEvents,
                AdvertisingSetCallback callback) {
            Radio.scanResponse = scanResponse;
            // The Direct reflector call reaches the framework method itself rather than this
            // shadow again, so the call does not recurse.
            reflector(Advertiser.class, advertiser).startAdvertisingSet(parameters, data, scanResponse, periodicParameters, periodicData,
                    duration, maxEvents, callback);
        }
    }

    @ForType(BluetoothLeAdvertiser.class)
    interface Advertiser {
        @Direct
        void startAdvertisingSet(AdvertisingSetParameters parameters, AdvertiseData data, AdvertiseData scanResponse,
                PeriodicAdvertisingParameters periodicParameters, AdvertiseData periodicData, int duration, int maxEvents,
                AdvertisingSetCallback callback);
    }

    private MainActivity activity;
    private BleTransfer ble;
    private BluetoothAdapter adapter;

    @Before
    public void start() {
        // setupActivity runs onCreate, so both channels have handlers before any call.
        activity = Robolectric.setupActivity(MainActivity.class);
        ble = activity.bleTransfer;
        adapter = activity.getSystemService(BluetoothManager.class).getAdapter();
        // Without this the adapter reports disabled, as the status in MainActivityTest shows.
        shadowOf(adapter).setEnabled(true);
    }

    private void grant() {
        // Grants the runtime permissions BleTransfer asks for. Tests that skip this take the
        // permission paths.
        shadowOf(activity.getApplication()).grantPermissions(BleTransfer.requiredPermissions());
    }

    private static Answer call(String method, Object... keysAndValues) {
        Answer answer = Answer.call(MainActivity.BLE_CHANNEL, method, keysAndValues);
        // Runs the main looper's queue, so answers and events posted there arrive before the
        // asserts.
        idle();
        return answer;
    }

    private static void idle() {
        shadowOf(Looper.getMainLooper()).idle();
    }

    private static void wait(int seconds) {
        // Moves the main looper's clock forward, which fires delayed tasks such as the end of a
        // scan or a send's timeout.
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(seconds));
    }

    private List<MethodCall> events() {
        // The calls the Bluetooth channel has sent to the Dart side, in order.
        return activity.bleChannel.sent;
    }

    @Test
    public void statusTellsWhatTheRadioCan() {
        assertEquals("{present=true, enabled=true, advertise=true, readsBankCards=false}", call("status").toString());
    }

    @Test
    public void armWithPermissionsAdvertisesTheTrimmedCode() {
        grant();
        // The name is trimmed to 28 characters and then cut to its first 24, as the next assert
        // shows.
        Answer answer = call("arm", "code", " " + CODE + " ", "name", " Ada Lovelace Byron King-Noel ");
        assertEquals(Boolean.TRUE, answer.value);
        assertEquals("Ada Lovelace Byron King-", ble.name);
        // Arming opens a GATT server that holds the service, and starts advertising the code.
        assertNotNull(ble.gattServer);
        assertNotNull(ble.gattServer.getService(ble.serviceUuid));
        assertTrue(ble.advertising);
        assertEquals(CODE, ble.advertisedCode);

        // A new code armed before the radio confirms the previous start still goes on air.
        Answer.call(MainActivity.BLE_CHANNEL, "arm", "code", "ZYXWVUTSRQPN", "name", "Ada");
        // Runs only one queued task, so the next arm arrives while the previous start is still
        // under way.
        shadowOf(Looper.getMainLooper()).runOneTask();
        call("arm", "code", "ZYXWVUTSRQPM", "name", "Ada");
        assertTrue(ble.advertising);
        // The code goes on air as UTF-8 bytes in the scan response's service data, under
        // serviceParcelUuid.
        assertArrayEquals("ZYXWVUTSRQPM".getBytes(UTF_8), Radio.scanResponse.getServiceData().get(ble.serviceParcelUuid));
    }

    @Test
    public void armWithoutPermissionsAsksOnceAndArmsWhenGranted() {
        call("arm", "code", CODE, "name", "Ada");
        ShadowActivity.PermissionsRequest request = shadowOf(activity).getLastRequestedPermission();
        // The first arm without permission asks for them under 4401.
        assertEquals(4401, request.requestCode);
        assertEquals(Boolean.TRUE, call("arm", "code", CODE, "name", "Ada").value);
        // A second arm while the request is open answers true but asks no more, so the last
        // request is still the same object.
        assertSame(request, shadowOf(activity).getLastRequestedPermission());
        // No server is opened before the grant.
        assertNull(ble.gattServer);

        grant();
        // Calls the result hook directly. MainActivity then clears busy and, because a valid code
        // is kept, posts the arm.
        activity.onRequestPermissionsResult(4401, request.requestedPermissions,
                new int[] {PackageManager.PERMISSION_GRANTED, PackageManager.PERMISSION_GRANTED, PackageManager.PERMISSION_GRANTED});
        idle();
        assertFalse(ble.busy);
        assertTrue(ble.advertising);
    }

    @Test
    public void armWithAnInvalidCodeArmsNothing() {
        grant();
        // The trailing 0 is outside the code alphabet, so the call still answers true but nothing
        // goes on air.
        assertEquals(Boolean.TRUE, call("arm", "code", "ABCDEFGHJKL0", "name", "Ada").value);
        assertNull(ble.gattServer);
        assertFalse(ble.advertising);
    }

    @Test
    public void aPeerReadsTheCodeAndNameInChunks() {
        grant();
        // An empty name is read out as Member, as the expected JSON shows.
        call("arm", "code", CODE, "name", "");
        BluetoothDevice peer = adapter.getRemoteDevice(PEER);
        BluetoothGattCharacteristic read = ble.gattServer.getService(ble.serviceUuid).getCharacteristic(ble.readCharacteristicUuid);
        // Reads at offsets 0, 10 and 100 of the 39-byte JSON. They give the whole text, its tail
        // from byte 10, and nothing past the end.
        ble.serverCallback.onCharacteristicReadRequest(peer, 1, 0, read);
        ble.serverCallback.onCharacteristicReadRequest(peer, 2, 10, read);
        ble.serverCallback.onCharacteristicReadRequest(peer, 3, 100, read);
        // The shadow keeps each sendResponse value in order.
        List<byte[]> responses = shadowOf(ble.gattServer).getResponses();
        String json = "{\"code\":\"" + CODE + "\",\"name\":\"Member\"}";
        assertEquals(json, new String(responses.get(0), UTF_8));
        assertEquals(json.substring(10), new String(responses.get(1), UTF_8));
        assertEquals(0, responses.get(2).length);
    }

    /** A sighting of a peer that advertises code in its scan response. */
    private ScanResult sighting(String address, String code) {
        byte[] data = code.getBytes(UTF_8);
        // For a 12-character code this is 30 bytes: the length, the type, 16 UUID bytes and the
        // code.
        ByteBuffer record = ByteBuffer.allocate(18 + data.length).order(ByteOrder.LITTLE_ENDIAN);
        // Length, then AD type 0x21: service data under a 128-bit UUID, least significant byte first.
        record.put((byte) (17 + data.length)).put((byte) 0x21);
        // Because the buffer is little-endian, writing the low half and then the high half lays
        // out the whole UUID reversed.
        record.putLong(ble.serviceUuid.getLeastSignificantBits()).putLong(ble.serviceUuid.getMostSignificantBits());
        record.put(data);
        return new ScanResult(adapter.getRemoteDevice(address), ScanRecord.parseFromBytes(record.array()), -60, 0L);
    }

    @Test
    public void scanPostsEachSightingAndAnswersOnePeerPerAddress() {
        grant();
        Answer answer = call("scan");
        ScanCallback scanner = shadowOf(adapter.getBluetoothLeScanner()).getScanCallbacks().iterator().next();
        // Four sightings: PEER twice, a second valid peer, and one whose data is not a code.
        scanner.onScanResult(1, sighting(PEER, CODE));
        scanner.onScanResult(1, sighting("AA:BB:CC:DD:EE:02", "ZYXWVUTSRQPN"));
        scanner.onScanResult(1, sighting("AA:BB:CC:DD:EE:03", "not a code"));
        scanner.onScanResult(1, sighting(PEER, CODE));
        idle();
        // Three events go out at once while the scan answer is still open.
        assertEquals(3, events().size());
        assertEquals("event", events().get(0).method);
        assertEquals("{type=peer, address=" + PEER + ", code=" + CODE + ", rssi=-60}", events().get(0).arguments.toString());
        assertNull(answer.value);

        // The scan answers only when its window closes, which has happened by 8 s. The answer
        // holds one entry per address, in order of first sighting, and the scanner is stopped.
        wait(8);
        List<?> peers = (List<?>) answer.value;
        assertEquals(2, peers.size());
        assertEquals(PEER, ((Map<?, ?>) peers.get(0)).get("address"));
        assertEquals("ZYXWVUTSRQPN", ((Map<?, ?>) peers.get(1)).get("code"));
        assertTrue(shadowOf(adapter.getBluetoothLeScanner()).getScanCallbacks().isEmpty());
    }

    @Test
    public void scanErrors() {
        // Without permissions the scan fails at once.
        assertEquals("bt_permission", call("scan").code);
        grant();
        Answer first = call("scan");
        // A second scan replaces the first, which fails with bt_replaced, and only one scanner
        // stays registered.
        Answer second = call("scan");
        assertEquals("bt_replaced", first.code);
        assertEquals(1, shadowOf(adapter.getBluetoothLeScanner()).getScanCallbacks().size());
        wait(8);
        // The first call is not answered again when the window closes, and the second gets an
        // empty list.
        assertEquals(1, first.count);
        assertEquals(List.of(), second.value);
        shadowOf(adapter).setEnabled(false);
        // With the adapter off, scan answers bt_off.
        assertEquals("bt_off", call("scan").code);
    }

    /** Starts a send to a played peer that shows the service, and connects it. */
    private Answer deliver(String slip) {
        Answer answer = call("deliver", "address", PEER, "slip", slip);
        // Adds the service with its write characteristic, so discovery on ble.gatt finds where to
        // write.
        BluetoothGattService service = new BluetoothGattService(ble.serviceUuid, BluetoothGattService.SERVICE_TYPE_PRIMARY);
        service.addCharacteristic(new BluetoothGattCharacteristic(ble.writeCharacteristicUuid,
                BluetoothGattCharacteristic.PROPERTY_WRITE, BluetoothGattCharacteristic.PERMISSION_WRITE));
        shadowOf(ble.gatt).addDiscoverableService(service);
        return answer;
    }

    @Test
    public void deliverWritesTheSlipToThePeer() {
        grant();
        Answer answer = deliver("Slip №1");
        BluetoothGatt gatt = ble.gatt;
        // The played connection lets the send discover the service, write the slip and close, and
        // its answer is true.
        shadowOf(adapter.getRemoteDevice(PEER)).simulateGattConnectionChange(BluetoothGatt.GATT_SUCCESS, BluetoothProfile.STATE_CONNECTED);
        idle();
        assertEquals(Boolean.TRUE, answer.value);
        // The slip goes over as UTF-8, so № takes three bytes.
        assertArrayEquals("Slip №1".getBytes(UTF_8), shadowOf(gatt).getLatestWrittenBytes());
        assertTrue(shadowOf(gatt).isClosed());
    }

    @Test
    public void deliverErrors() {
        grant();
        // An empty address and a missing slip both fail as bt_peer.
        assertEquals("bt_peer", call("deliver", "address", "", "slip", "x").code);
        assertEquals("bt_peer", call("deliver", "address", PEER).code);

        Answer dropped = deliver("x");
        // A disconnect before any write fails the send with bt_deliver.
        shadowOf(adapter.getRemoteDevice(PEER)).simulateGattConnectionChange(BluetoothGatt.GATT_SUCCESS, BluetoothProfile.STATE_DISCONNECTED);
        idle();
        assertEquals("bt_deliver", dropped.code);
        assertEquals("The other phone moved out of range.", dropped.message);

        Answer silent = deliver("x");
        // Nothing comes back within 11 s. The twelfth second brings the timeout, whose message
        // matches MessageTask kind 1.
        wait(11);
        assertEquals(0, silent.count);
        wait(1);
        assertEquals("bt_deliver", silent.code);
        assertEquals("The other phone did not answer in time.", silent.message);
    }

    @Test
    public void aPeerWriteArrivesAsASlipEvent() {
        grant();
        call("arm", "code", CODE, "name", "Ada");
        BluetoothDevice peer = adapter.getRemoteDevice(PEER);
        BluetoothGattCharacteristic write = ble.gattServer.getService(ble.serviceUuid).getCharacteristic(ble.writeCharacteristicUuid);
        ShadowBluetoothGattServer server = shadowOf(ble.gattServer);
        // A plain write becomes a slip event at once.
        server.notifyOnCharacteristicWriteRequest(peer, 1, write, false, true, 0, "plain".getBytes(UTF_8));
        // Prepared writes at offsets 0 and 5 are held until execute, then joined: long plus write.
        server.notifyOnCharacteristicWriteRequest(peer, 2, write, true, true, 0, "long ".getBytes(UTF_8));
        server.notifyOnCharacteristicWriteRequest(peer, 3, write, true, true, 5, "write".getBytes(UTF_8));
        ble.serverCallback.onExecuteWrite(peer, 4, true);
        idle();
        assertEquals(2, events().size());
        assertEquals("{type=slip, slip=plain}", events().get(0).arguments.toString());
        assertEquals("{type=slip, slip=long write}", events().get(1).arguments.toString());

        // A lone prepared write at offset 3 followed by execute posts nothing, so the event count
        // stays at 2.
        server.notifyOnCharacteristicWriteRequest(peer, 5, write, true, true, 3, "late".getBytes(UTF_8));
        ble.serverCallback.onExecuteWrite(peer, 6, true);
        idle();
        assertEquals(2, events().size());
    }

    @Test
    public void clearFailsAWaitingScanAndStopsAdvertising() {
        grant();
        call("arm", "code", CODE, "name", "Ada");
        Answer scan = call("scan");
        // Clear answers true, fails the waiting scan with Signed out., empties the code and tears
        // down the advertiser, the server and the scanner.
        assertEquals(Boolean.TRUE, call("clear").value);
        assertEquals("bt_cancelled", scan.code);
        assertEquals("Signed out.", scan.message);
        assertEquals("", ble.code);
        assertFalse(ble.advertising);
        assertNull(ble.gattServer);
        assertTrue(shadowOf(adapter.getBluetoothLeScanner()).getScanCallbacks().isEmpty());
    }
}
